package flow;

import state.SentinelValues;
import state.SlotHolder;

/**
 * A state flow holding one current value; null is kept as SentinelValues.nullSentinel, so state
 * is never null.
 */
public final class StateFlowImpl extends SlotHolder implements MutableStateFlow {

    public volatile Object state;

    public StateFlowImpl(Object initialState) {
        this.state = initialState;
    }

    @Override
    public void setValue(Object value) {
        this.state = value == null ? SentinelValues.nullSentinel : value;
    }
}
