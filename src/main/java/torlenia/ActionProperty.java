package torlenia;

/**
 * The DIDLLite Action property e.g. <action url="some.action.url>HEAT</action>
 *
 */
public class ActionProperty
        extends TorleniaBaseProperty.LinkValueProperty
        implements TorleniaProperty {

    /**
     * Written as an "action" element with the link name as text and its url as an attribute.
     */
    public ActionProperty(NamedLink actionValue) {
        super(actionValue, "action");
    }
}
