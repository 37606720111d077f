/*
 * Passes a DIDLAttribute with the fixed descriptor id to the raw-typed property base.
 */
package torlenia;

import org.jupnp.support.model.DIDLAttribute;

/**
 * The id DIDLLite service property.
 *
 */
public class IdProperty extends TorleniaBaseProperty implements TorleniaProperty {
    public IdProperty(DIDLAttribute idValue) {
        super(idValue, "id");
    }
}
