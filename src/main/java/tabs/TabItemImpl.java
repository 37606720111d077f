/*
 * Holds a tab's key and title in public final fields, set once by the constructor and returned as
 * they are by the getters.
 */
package tabs;

public class TabItemImpl implements TabItem {

    public final String key;
    public final String title;

    public TabItemImpl(String key, String title) {
        this.key = key;
        this.title = title;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
