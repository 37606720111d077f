package torlenia;

/**
 * The Torlenia DIDLLite sorting property element.
 */
public class SortingProperty
        extends TorleniaBaseProperty.ObjectValueProperty
        implements TorleniaProperty {
    public SortingProperty(SortingCriteria sorting) {
        // Written through SortingCriteria.writeToElement instead of default text output.
        super(sorting, "sorting");
    }
}
