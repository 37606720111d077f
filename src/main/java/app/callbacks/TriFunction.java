package app.callbacks;

import core.Callback;

/**
 * Three-argument form; unlike its siblings, the method is named apply.
 */
public interface TriFunction extends Callback {
    Object apply(Object argument1, Object argument2, Object argument3);
}
