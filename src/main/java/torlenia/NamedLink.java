/*
 * Pairs a display name with an optional URL and writes both onto a DOM element: the name as text
 * and the URL as a url attribute.
 */
package torlenia;

import org.w3c.dom.Element;

public class NamedLink {

    public String name;
    public String url;

    public NamedLink(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void writeToElement(Element elementToSet) {
        // The text content comes from toString, which returns the name.
        elementToSet.setTextContent(toString());

        if (getUrl() != null) {
            elementToSet.setAttribute("url", getUrl());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NamedLink namedLink = (NamedLink) o;

        // Equality and hashCode use only the name, so links with the same name and different URLs
        // are equal; name must be non-null for both.
        return name.equals(namedLink.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
