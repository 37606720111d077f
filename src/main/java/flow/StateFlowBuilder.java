/*
 * Wraps a MutableStateFlow in a FlowWrapper that has no collector attached.
 */
package flow;

public abstract class StateFlowBuilder {
   public static final Flow createFlow(MutableStateFlow source) {
      return new FlowWrapper(source, null);
   }
}
