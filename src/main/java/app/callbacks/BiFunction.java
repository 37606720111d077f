package app.callbacks;

import kotlin.Function;

/**
 * Two-argument form; arguments and result are all untyped Objects.
 */
public interface BiFunction extends Function {
    Object invoke(Object argument1, Object argument2);
}
