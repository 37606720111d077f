/*
 * Stand-in for the shrunk kotlinx-coroutines resumeCancellableWith, which no registry serves in this
 * form.
 */
package kotlinx.coroutines.internal;

import java.util.concurrent.CancellationException;

import app.callbacks.Function;
import app.coroutine.Continuation;

import kotlin.ResultKt;
import kotlinx.coroutines.Job;

/**
 * Stand-in for the shrunk kotlinx-coroutines resumeCancellableWith (of
 * DispatchedContinuationKt), taking the app's own Continuation and Function types, which the
 * served kotlinx-coroutines-core does not know.
 */
public final class CancellableResume {

    /**
     * Resumes continuation with result, unless the Job in its context is no longer active: then
     * onCancellation gets the cause and the continuation resumes with it as a failure.
     */
    public static void resumeCancellableWith(Continuation continuation, Object result, Function onCancellation) {
        Job job = continuation.getContext().get(Job.Key);
        if (job != null && !job.isActive()) {
            CancellationException cause = job.getCancellationException();
            if (onCancellation != null) {
                onCancellation.invoke(cause);
            }
            continuation.resumeWith(ResultKt.createFailure(cause));
            return;
        }
        continuation.resumeWith(result);
    }

    /**
     * resumeCancellableWith with defaults: bit 2 of mask drops onCancellation; marker is unused.
     */
    public static void resumeCancellableWithDefaults(Continuation continuation, Object result, Function onCancellation, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onCancellation = null;
        }
        resumeCancellableWith(continuation, result, onCancellation);
    }
}
