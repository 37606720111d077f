package tabs;

/**
 * One pager tab: the key the page is built from and the title shown on the tab.
 */
public interface TabItem {

    public String getKey();

    public String getTitle();
}
