/*
 * Passes a DIDLAttribute and a fixed descriptor to the raw-typed property base; it adds no
 * behavior.
 */
package torlenia;

import org.jupnp.support.model.DIDLAttribute;

/**
 * The height DIDLLite service property.
 *
 */
public class HeightProperty extends TorleniaBaseProperty implements TorleniaProperty {
    public HeightProperty(DIDLAttribute heightValue) {
        super(heightValue, "heigth");
    }
}
