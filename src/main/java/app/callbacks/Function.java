package app.callbacks;

import core.Callback;

/**
 * One-argument form; argument and result are both untyped Objects.
 */
public interface Function extends Callback {
    Object invoke(Object argument);
}
