/*
 * Passes a DIDLAttribute and the fixed descriptor width to the raw-typed property base.
 */
package torlenia;

import org.jupnp.support.model.DIDLAttribute;

/**
 * The width DIDLLite service property.
 *
 */
public class WidthProperty extends TorleniaBaseProperty implements TorleniaProperty {
    public WidthProperty(DIDLAttribute widthValue) {
        super(widthValue, "width");
    }
}
