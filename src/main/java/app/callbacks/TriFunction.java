package app.callbacks;

import kotlin.Function;

/**
 * Three-argument form; unlike its siblings, the method is named apply.
 */
public interface TriFunction extends Function {
    Object apply(Object argument1, Object argument2, Object argument3);
}
