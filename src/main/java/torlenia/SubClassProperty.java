package torlenia;

/**
 * The subClass DIDLLite service property.
 *
 */
public class SubClassProperty extends TorleniaBaseProperty<String> implements TorleniaProperty {
    public SubClassProperty(String subClass) {
        // The subclass string is stored under the "subClass" descriptor.
        super(subClass, "subClass");
    }
}
