/*
 * Immutable Flow that pairs a source flow with an optional collector, both held in public final
 * fields.
 */
package flow;

import kotlinx.coroutines.flow.FlowCollector;

public final class FlowWrapper implements Flow {

    public FlowWrapper(Flow flow, FlowCollector collector) {
        this.collector = collector;
        this.flow = flow;
    }

    public final FlowCollector collector;
    public final Flow flow;
}
