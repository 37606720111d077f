package app.callbacks;

import kotlin.Function;

/**
 * Takes no argument and returns its result as a plain Object.
 */
public interface Supplier extends Function {
    Object invoke();
}
