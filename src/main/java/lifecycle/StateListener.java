/*
 * A callback that reports a source object's move between fixed lifecycle states.
 */
package lifecycle;

public interface StateListener {
    public enum State {
        NONE,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        UNBINDED;

        /**
         * Starts as the constant's own name.
         */
        public String label = name();
    }

    public void onStateChanged(Object source, State newState);
}
