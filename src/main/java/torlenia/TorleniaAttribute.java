package torlenia;

import org.jupnp.support.model.DIDLAttribute;

public class TorleniaAttribute extends DIDLAttribute {

    /**
     * Always uses the "torlenia" prefix with its fixed namespace URI.
     */
    public TorleniaAttribute(String value) {
        super("https://www.torlenia.io/", "torlenia", value);
    }
}
