/*
 * Abstract state-flow base that adds nothing to the imported AbstractFlow.
 */
package flow;

import state.AbstractFlow;

public abstract class AbstractStateFlow extends AbstractFlow {
}
