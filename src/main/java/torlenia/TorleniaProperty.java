package torlenia;

import org.jupnp.support.model.DIDLObject;

/**
 * All valid Torlenia DIDLLite property elements.
 *
 */
public interface TorleniaProperty extends DIDLObject.Property.NAMESPACE {
    // No methods
}
