/*
 * Provides the common constructor for the DIDL properties here, passing the value and element name
 * on to DIDLObject.Property. The two nested bases fix the value type to SortingCriteria or
 * NamedLink and write the element through the value's own writeToElement.
 */
package torlenia;

import org.jupnp.support.model.DIDLObject;
import org.w3c.dom.Element;

/**
 * Base class for Torlenia DIDL properties. The descriptor passed in is the element name.
 */
public abstract class TorleniaBaseProperty<V>
        extends DIDLObject.Property<V> {

    public TorleniaBaseProperty(V value, String descriptor) {
        super(value, descriptor);
    }

    public static abstract class ObjectValueProperty
            extends TorleniaBaseProperty<SortingCriteria> {

        public ObjectValueProperty(SortingCriteria sorting, String descriptor) {
            super(sorting, descriptor);
        }

        @Override
        public void setOnElement(Element elementToSet) {
            // A null value leaves the element untouched; LinkValueProperty applies the same rule.
            if (getValue() != null) {
                getValue().writeToElement(elementToSet);
            }
        }
    }

    public static abstract class LinkValueProperty
            extends TorleniaBaseProperty<NamedLink> {

        public LinkValueProperty(NamedLink actionValue, String descriptor) {
            super(actionValue, descriptor);
        }

        @Override
        public void setOnElement(Element elementToSet) {
            if (getValue() != null) {
                getValue().writeToElement(elementToSet);
            }
        }

    }
}
