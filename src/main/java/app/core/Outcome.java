package app.core;

/**
 * The outcome of a call as one value, in the form kotlin.Result uses: a success is the value
 * itself, a failure is the box made by kotlin.ResultKt.createFailure.
 */
public final class Outcome {

    public static final Companion companion = new Companion();

    /**
     * Wraps nothing: the value already is the outcome, so callers can pass either form on.
     */
    public static Object create(Object value) {
        return value;
    }

    public static final class Companion {
    }
}
