package app.iter;

import app.coroutine.Continuation;
import coroutine2.CoroutineSupport;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.sequences.Sequence;

public abstract class IterableConsumer {
    public abstract Object transform(Object value, Continuation continuation);

    public abstract Object consume(Iterator iterator, Continuation continuation);

    public final Object consumeIterable(Sequence source, Continuation continuation) {
        Object result = this.consume(source.iterator(), continuation);
        Object coroutineSuspended = CoroutineSupport.coroutineSuspended();
        // The suspension marker is passed through so the caller can suspend; any other result
        // becomes Unit.INSTANCE.
        return result == coroutineSuspended ? result
                : Unit.INSTANCE;
    }
}
