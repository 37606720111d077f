package torlenia;

/**
 * The selectedRes DIDLLite property.
 * <p>
 * Example: &lt;selectedRes&gt;[int]&lt;/selectedRes&gt;
 * </p>
 *
 */
public class SelectedResProperty extends TorleniaBaseProperty implements TorleniaProperty {
    public SelectedResProperty(Integer value) {
        // An Integer value written under the "selectedRes" descriptor.
        super(value, "selectedRes");
    }
}
