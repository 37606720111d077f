/*
 * Three shared Symbol markers named NULL, UNINITIALIZED and DONE, each one instance reused
 * wherever that state is meant.
 */
package state;

import kotlinx.coroutines.internal.Symbol;

public abstract class SentinelValues {
    public static final Symbol nullSentinel = new Symbol("NULL");
    public static final Symbol uninitializedSentinel = new Symbol("UNINITIALIZED");
    public static final Symbol doneSentinel = new Symbol("DONE");
}
