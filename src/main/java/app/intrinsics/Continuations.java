package app.intrinsics;

import app.callbacks.BiFunction;
import app.coroutine.Continuation;

import kotlin.ResultKt;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * create binds a block to its receiver and completion without running it; intercept routes each
 * resumption through the dispatcher found in the continuation's context.
 */
public abstract class Continuations {

    public static Continuation intercept(final Continuation continuation) {
        final CoroutineContext context = continuation.getContext();
        ContinuationInterceptor interceptor = context.get(ContinuationInterceptor.Key);
        // Without a dispatcher the continuation resumes on the thread that resumes it.
        if (!(interceptor instanceof CoroutineDispatcher)) {
            return continuation;
        }
        final CoroutineDispatcher dispatcher = (CoroutineDispatcher) interceptor;
        return new Continuation() {
            @Override
            public void resumeWith(final Object result) {
                if (dispatcher.isDispatchNeeded(context)) {
                    dispatcher.dispatch(context, new Runnable() {
                        @Override
                        public void run() {
                            continuation.resumeWith(result);
                        }
                    });
                } else {
                    continuation.resumeWith(result);
                }
            }

            @Override
            public CoroutineContext getContext() {
                return context;
            }
        };
    }

    /**
     * Resuming the returned continuation runs block(receiver, completion) once; a value it returns
     * goes to completion, while the suspension marker leaves completion to the block.
     */
    public static Continuation create(final BiFunction block, final Object receiver, final Continuation completion) {
        return new Continuation() {
            @Override
            public void resumeWith(Object result) {
                Object value;
                try {
                    // A failure passed in never reaches the block.
                    ResultKt.throwOnFailure(result);
                    value = block.invoke(receiver, completion);
                } catch (Throwable e) {
                    completion.resumeWith(ResultKt.createFailure(e));
                    return;
                }
                if (value != CoroutineSingletons.COROUTINE_SUSPENDED) {
                    completion.resumeWith(value);
                }
            }

            @Override
            public CoroutineContext getContext() {
                return completion.getContext();
            }
        };
    }
}
