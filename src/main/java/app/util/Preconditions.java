package app.util;

/**
 * static utilities
 */
@SuppressWarnings("unused")
public abstract class Preconditions {

    /**
     * checks arguments
     *
     * @param expression must be true ({@code true})
     * @throws IllegalArgumentException if {@code false}
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * checks arguments
     *
     * @param reference this value will be returned if not {@code null}
     * @param <T>       any object
     * @return reference if not {@code null}
     * @throws NullPointerException if {@code reference} is {@code null}
     * @see NullPointerException
     */
    public static <T> T checkNotNull(T reference) {
        // getClass throws NullPointerException on null, so this one call performs the check.
        reference.getClass();
        return reference;
    }

    /**
     * checks internal state
     *
     * @param expression internal state of object must be true
     * @param state {@code .toString()}d
     * @throws IllegalStateException if {@code expression == false}
     */
    public static void checkState(boolean expression, Object state) {
        if (!expression) {
            // String.valueOf turns a null state into the text null instead of failing while
            // building the message.
            throw new IllegalStateException(String.valueOf(state));
        }
    }
}
