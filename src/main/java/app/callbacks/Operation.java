package app.callbacks;

import core.Callback;

/**
 * Declares no methods of its own; only those inherited from Callback apply.
 */
public interface Operation extends Callback {
}
