package app.callbacks;

import kotlin.Function;

/**
 * Four-argument form; arguments and result are all untyped Objects.
 */
public interface QuadFunction extends Function {
    Object invoke(Object argument1, Object argument2, Object argument3, Object argument4);
}
