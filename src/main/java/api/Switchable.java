/*
 * Serializable type whose implementers report an on or off state through isEnabled.
 */
package api;

import java.io.Serializable;

public interface Switchable extends Serializable {
    boolean isEnabled();
}
