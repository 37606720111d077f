package app.callbacks;

import core.Callback;

/**
 * Takes no argument and returns its result as a plain Object.
 */
public interface Supplier extends Callback {
    Object invoke();
}
