package torlenia;

/**
 * The nextPageUrl DIDLLite service property.
 *
 */
public class NextPageUrlProperty extends TorleniaBaseProperty<String> implements TorleniaProperty {
    public NextPageUrlProperty(String title) {
        // The argument is the next-page URL string, stored as the value.
        super(title, "nextPageUrl");
    }
}
