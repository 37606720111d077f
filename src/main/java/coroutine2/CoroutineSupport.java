package coroutine2;

public abstract class CoroutineSupport extends CoroutineSupportBase {
    /**
     * Static accessor to the shared COROUTINE_SUSPENDED marker held in CoroutineMarkers.
     */
    public static Object coroutineSuspended() {
        return CoroutineMarkers.COROUTINE_SUSPENDED;
    }
}
