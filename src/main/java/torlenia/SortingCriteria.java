package torlenia;

/**
 * A sorting choice of a listing: the name is shown, the url lists the same content in that order.
 */
public class SortingCriteria extends NamedLink {

    public SortingCriteria(String name, String url) {
        super(name, url);
    }

    /**
     * The url, which becomes the name of the node that is browsed next.
     */
    public String getValue() {
        return getUrl();
    }
}
