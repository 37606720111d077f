/*
 * Passes a DIDLAttribute and the fixed descriptor current to the typed property base, which
 * handles all output.
 */
package torlenia;

import org.jupnp.support.model.DIDLAttribute;

/**
 * The current DIDLLite service property.
 *
 */
public class CurrentProperty extends TorleniaBaseProperty<DIDLAttribute> implements TorleniaProperty {
    public CurrentProperty(DIDLAttribute currentValue) {
        super(currentValue, "current");
    }
}
