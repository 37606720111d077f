package app.callbacks;

import core.Callback;

/**
 * Four-argument form; arguments and result are all untyped Objects.
 */
public interface QuadFunction extends Callback {
    Object invoke(Object argument1, Object argument2, Object argument3, Object argument4);
}
