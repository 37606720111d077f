/*
 * Starts coroutines by intercepting a continuation and resuming it with Unit, sending any
 * throwable raised during the start to a completion continuation. The failure is delivered as a
 * failure outcome and is then rethrown, so the caller sees it too. The receiver variant builds its
 * continuation from block, receiver and completion first, and its defaults overload clears the
 * cancellation handler when bit 4 of the mask is set.
 */
package coroutine;

import app.core.Outcome;
import kotlin.ResultKt;
import kotlin.Unit;

import app.coroutine.Continuation;

import app.callbacks.Function;
import app.callbacks.BiFunction;

import app.intrinsics.Continuations;

public abstract class CoroutineUtils {

    /**
     * Resumes completion with a failure wrapping e, then throws e again, so this method never
     * returns normally.
     */
    public static final void resumeWithException(Continuation completion, Throwable e) {
        completion.resumeWith(Outcome.create(ResultKt.createFailure(e)));
        throw rethrow(e);
    }

    public static final void startCoroutineCatching(Continuation block, Continuation resultContinuation) {

        try {
            Continuation continuation = Continuations.intercept(block);
            kotlinx.coroutines.internal.CancellableResume.resumeCancellableWithDefaults(continuation, Outcome.create(Unit.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            // The failure goes to resultContinuation, not to block.
            resumeWithException(resultContinuation, e);
        }
    }

    public static void startCoroutineWithReceiverDefaults(BiFunction block,
                                                          Object receiver,
                                                          Continuation completion,
                                                          Function onCancellation,
                                                          int mask, Object marker) {
        // Bit 4 set means the handler argument is ignored: mask 4 with a non-null onCancellation
        // still passes null; marker is never read.
        if (((mask & 4) != 0)) {
            onCancellation = null;
        }
        startCoroutineWithReceiver(block, receiver, completion, onCancellation);
    }

    public static final void startCoroutineWithReceiver(BiFunction block,
                                                        Object receiver,
                                                        Continuation completion,
                                                        Function onCancellation) {

        try {
            // The continuation is created from block, receiver and completion, then intercepted,
            // then resumed once with Unit.
            Continuation continuation = Continuations.intercept(Continuations.create(block, receiver, completion));

            kotlinx.coroutines.internal.CancellableResume.resumeCancellableWith(continuation, Outcome.create(Unit.INSTANCE), onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged;
        // callers write "throw rethrow(e)" so the calling code is seen to end there.
        throw (T) thrown;
    }
}
