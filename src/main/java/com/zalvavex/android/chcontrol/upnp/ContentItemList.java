/*
 * Keeps an ordered list of content items for one container, identified by object ID and title. It
 * tells an optional listener after each change made through its add, insert, set, remove, clear
 * and range overrides. For a batch of edits, callers call suspendNotifications first and
 * resumeNotifications after, which sends a single change event once the batch is done. Alongside
 * the items it carries a load state, a creation timestamp, an optional Parcelable extra and a
 * nullable flag.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jupnp.support.model.container.Container;

public class ContentItemList extends ArrayList<UPNPContentItem> {

    /**
     * Receives onContentChanged(this) after each mutation while suspended is false; when it is
     * null, changes go unreported.
     */
    public playlist2.ContentListener listener;
    /**
     * While true, the mutating methods skip the listener; resumeNotifications clears it and
     * notifies once.
     */
    public boolean suspended;
    public Date lastUpdated;
    public String title;
    public String objectId;
    public Parcelable extra;
    public ItemState state;
    public Boolean flag;

    public ContentItemList(String objectId, String title) {
        init(objectId, title);
    }

    public void insertItem(int atIndex, UPNPContentItem item) {
        super.add(atIndex, item);
        if (listener != null && !suspended) {
            listener.onContentChanged(this);
        }
    }

    public void add(int location, UPNPContentItem object) {
        insertItem(location, object);
    }

    public boolean addAll(Collection<? extends UPNPContentItem> collection) {
        boolean result = super.addAll(collection);
        if (listener != null && !suspended) {
            listener.onContentChanged(this);
        }
        return result;
    }

    public boolean addItem(UPNPContentItem object) {
        boolean result = super.add(object);
        if (listener != null && !suspended) {
            listener.onContentChanged(this);
        }
        return result;
    }

    public void clear() {
        super.clear();

        if (listener != null && !suspended) {
            listener.onContentChanged(this);
        }
    }

    public Object clone() {
        // ArrayList.clone copies the backing array shallowly, so both lists hold the same item
        // objects. The extra is dropped rather than carried over, but the listener is shared, so
        // changes to the copy also reach it, passing the copy as argument.
        ContentItemList list = (ContentItemList) super.clone();
        list.suspended = this.suspended;
        list.lastUpdated = this.lastUpdated;
        list.title = this.title;
        list.objectId = this.objectId;
        list.extra = null;
        list.state = this.state;
        list.flag = this.flag;
        list.listener = this.listener;


        return list;
    }

    public void suspendNotifications() {
        suspended = true;
    }

    /**
     * Notifies whenever a listener is set, even if nothing changed while notifications were
     * suspended.
     */
    public void resumeNotifications() {
        suspended = false;
        if (listener != null) {
            listener.onContentChanged(this);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * True when at least one non-null item reports isPlayableCollection; an empty list gives
     * false.
     */
    public boolean hasActiveItem() {
        for (int i = 0; i < this.size(); i++) {
            UPNPContentItem item = get(i);
            if (item != null && item.isPlayableCollection()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only Container items that also have low-size album art count; a container without that art
     * does not make this true.
     */
    public boolean hasSubContainer() {
        for (int i = 0; i < this.size(); i++) {
            UPNPContentItem item = get(i);
            if ((item != null) && (item.getDidlObject() instanceof Container) && (item.getAlbumArtUri(UPNPContentItem.ArtSize.LOW) != null)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Plain concatenation, so objectId "1" with title "23" and objectId "12" with title "3" both
     * give the key "123"; a null part becomes the text "null".
     */
    public String getKey() {
        return objectId + title;
    }

    public UPNPContentItem remove(int location) {
        UPNPContentItem object = super.remove(location);
        if (listener != null && !suspended) {
            listener.onContentChanged(this);
        }
        return object;
    }

    public UPNPContentItem replaceItem(int location, UPNPContentItem object) {
        UPNPContentItem returned = super.set(location, object);
        if (listener != null && !suspended) {
            listener.onContentChanged(this);
        }
        return returned;
    }

    public ItemState getState() {
        return state;
    }

    public void setListener(playlist2.ContentListener listener) {
        this.listener = listener;
    }

    public void setState(ItemState state) {
        this.state = state;
    }

    public Parcelable getExtra() {
        return extra;
    }

    public void setExtra(Parcelable extra) {
        this.extra = extra;
    }


    /**
     * ArrayList.removeRange is protected; this public override removes indexes from start up to
     * but not including end, then notifies.
     */
    public void removeRange(int start, int end) {
        super.removeRange(start, end);

        if (listener != null && !suspended) {
            listener.onContentChanged(this);
        }

    }

    public UPNPContentItem set(int location, UPNPContentItem object) {
        return replaceItem(location, object);
    }

    public String toString() {
        return "[" + getKey() + ", state: " + state + ", size: " + size() + "]";
    }

    public boolean add(UPNPContentItem item) {
        return addItem(item);
    }

    public boolean remove(Object object) {
        boolean result = super.remove(object);

        if (listener != null && !suspended) {
            listener.onContentChanged(this);
        }

        return result;
    }

    public boolean addAll(int location, Collection<? extends UPNPContentItem> collection) {
        boolean result = super.addAll(location, collection);
        if (listener != null && !suspended) {
            listener.onContentChanged(this);
        }

        return result;
    }

    /**
     * Called from the constructor and final, so subclasses cannot change it. It resets all eight
     * fields, including dropping the listener and setting state to IDLE, but leaves the items in
     * place.
     */
    public final void init(String objectId, String title) {
        suspended = false;
        lastUpdated = new Date();
        this.title = title;
        this.objectId = objectId;
        this.extra = null;
        this.state = ItemState.IDLE;
        this.flag = null;
        this.listener = null;
    }

    public enum ItemState {
        IDLE,
        PROGRESS,
        ERROR,
        COMPLETE;

        public static ItemState[] all() {
            return new ItemState[]{IDLE, PROGRESS, ERROR, COMPLETE};
        }

    }
}
