package torlenia;

import org.fourthline.cling.support.model.DIDLObject;

/**
 * All valid Torlenia DIDLLite property elements.
 *
 */
public interface TorleniaProperty extends DIDLObject.Property.NAMESPACE {
    // No methods
}
