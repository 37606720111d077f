package playlist2;

import java.util.List;

/**
 * Told of each change to a notifying list (ContentItemList, DeviceList, ChangeNotifyingList),
 * with the list itself.
 */
public interface ContentListener {

    public void onContentChanged(List items);

    // ChangeNotifyingList reports under this name.
    default void onListChanged(List items) {
        onContentChanged(items);
    }
}
