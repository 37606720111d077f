package app.callbacks;

import kotlin.Function;

/**
 * Declares no methods of its own; only those inherited from Function apply.
 */
public interface Notifier extends Function {
}
