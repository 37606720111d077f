package app.callbacks;

import core.Callback;

/**
 * Two-argument form; arguments and result are all untyped Objects.
 */
public interface BiFunction extends Callback {
    Object invoke(Object argument1, Object argument2);
}
