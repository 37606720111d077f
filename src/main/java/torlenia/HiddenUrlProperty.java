/*
 * Carries a plain string value under the hiddenUrl descriptor through the property base.
 */
package torlenia;

/**
 * The hiddenUrl DIDLLite property.
 *
 */
public class HiddenUrlProperty extends TorleniaBaseProperty<String> implements TorleniaProperty {
    public HiddenUrlProperty(String hidden) {
        super(hidden, "hiddenUrl");
    }
}
