/*
 * Returns the given MutableStateFlow as a plain Flow by delegating to StateFlowBuilder.
 */
package flow;

public abstract class StateFlowKt {
   public static final Flow asFlow(MutableStateFlow stateFlow) {
      return StateFlowBuilder.createFlow(stateFlow);
   }
}
