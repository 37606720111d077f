/*
 * Creates state flows and defines two shared marker symbols, NONE and PENDING, built once in the
 * static initializer. A null initial state becomes SentinelValues.nullSentinel before
 * StateFlowImpl is constructed.
 */
package flow;

import kotlinx.coroutines.internal.Symbol;
import state.SentinelValues;

public abstract class StateFlowUtils {


    public static final Symbol NONE;
    public static final Symbol PENDING;

    public static final MutableStateFlow createStateFlow(Object initialState) {
        Object value = initialState;
        // null is stored as a sentinel value
        if (initialState == null) {
            value = SentinelValues.nullSentinel;
        }

        return new StateFlowImpl(value);
    }

    static {
        // Each symbol is created once at class load, so every reference points to the same
        // instance.
        NONE = new Symbol("NONE");
        PENDING = new Symbol("PENDING");
    }
}
