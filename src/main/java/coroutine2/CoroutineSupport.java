package coroutine2;

import app.intrinsics.Continuations;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class CoroutineSupport extends Continuations {
    /**
     * Static accessor to the shared COROUTINE_SUSPENDED marker held in CoroutineSingletons.
     */
    public static Object coroutineSuspended() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
