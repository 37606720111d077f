/*
 * Adds null-safe equality to the checks from Preconditions: two nulls are equal, one null is not.
 */
package app.util;

/**
 * static utilities
 */
@SuppressWarnings("unused")
public abstract class ObjectsUtil extends Preconditions {

    public static boolean equalsNullSafe(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

}
