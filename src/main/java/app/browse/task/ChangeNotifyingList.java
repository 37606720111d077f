/*
 * A list of content items that calls its ContentListener's onListChanged after each change made
 * through the mutators it overrides: add, insert, addAll, set, remove, clear and removeRange. The
 * listener is skipped while suppressNotify is set. resumeNotifications clears the flag and fires
 * one catch-up call, so callers can batch many edits into a single notification. indexOf, contains
 * and remove(Object) match items by reference identity rather than equals. The copy constructor
 * and clone keep the label, tag, listener and flag, but never the saved Parcelable state.
 */
package app.browse.task;

import android.os.Parcelable;

import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import java.util.ArrayList;
import java.util.Collection;

import playlist2.ContentListener;

/*
 * This subclass of ArrayList notifies its listener
 * when the contents of this list are modified.
 */

public class ChangeNotifyingList extends ArrayList {

    /**
     * When true, the mutators still change the list but skip the listener call;
     * resumeNotifications clears it.
     */
    public boolean suppressNotify;
    public String label;
    public String tag;
    /**
     * Opaque Parcelable held for callers through setState and getState; copies start with null
     * instead of sharing it.
     */
    public Parcelable state;
    public ContentListener listener;

    public ChangeNotifyingList() {
        super();
        this.resetState();
    }

    /**
     * super(src) copies the element references, so both lists hold the same item objects and share
     * one listener.
     */
    public ChangeNotifyingList(ChangeNotifyingList src) {
        super(src);
        this.suppressNotify = src.suppressNotify;
        this.label = src.label;
        this.tag = src.tag;
        this.state = null;
        this.listener = src.listener;
    }

    public void insertItem(int index, UPNPContentItem item) {
        // An index outside 0..size() throws IndexOutOfBoundsException here, before any
        // notification is sent.
        super.add(index, item);

        if (this.listener != null && !this.suppressNotify) {
            this.listener.onListChanged(this);
        }
    }

    @Override
    public void add(int index, Object object) {
        // The cast means adding anything other than a UPNPContentItem through this path throws
        // ClassCastException.
        insertItem(index, (UPNPContentItem)object);
    }

    @Override
    public boolean addAll(int index, Collection c) {
        boolean result = super.addAll(index, c);

        // Fires even when c is empty and nothing was added, unlike remove(Object), which notifies
        // only on success.
        if (this.listener != null && !this.suppressNotify) {
            this.listener.onListChanged(this);
        }

        return result;
    }

    @Override
    public boolean addAll(Collection c) {
        boolean result = super.addAll(c);

        if (this.listener != null && !this.suppressNotify) {
            this.listener.onListChanged(this);
        }

        return result;
    }

    public UPNPContentItem replaceItem(int index, UPNPContentItem item) {
        UPNPContentItem result;

        // Returns the element that was previously at index.
        result = (UPNPContentItem)super.set(index, item);

        if (this.listener != null && !this.suppressNotify) {
            this.listener.onListChanged(this);
        }

        return result;
    }

    @Override
    public Object set(int index, Object object) {
        return replaceItem(index, (UPNPContentItem)object);
    }

    public boolean addItem(UPNPContentItem object) {
        boolean result;

        result = super.add(object);
        if (this.listener != null && !this.suppressNotify) {
            this.listener.onListChanged(this);
        }

        return result;
    }

    @Override
    public boolean add(Object object) {
        return addItem((UPNPContentItem)object);
    }

    @Override
    public UPNPContentItem remove(int location) {
        UPNPContentItem result;

        // ArrayList.remove(int) throws for a bad index, so no notification is sent in that case.
        result = (UPNPContentItem)super.remove(location);
        if (this.listener != null && !this.suppressNotify) {
            this.listener.onListChanged(this);
        }

        return result;
    }

    @Override
    public boolean remove(Object object) {
        boolean result = true;

        if (object == null) {
            // A null argument falls back to ArrayList's search for the first null element.
            result = super.remove(null);
        } else {
            // Items are matched by identity, not by equals()
            result = false;
            for (int i = 0; i < this.size(); i++) {
                if (object == this.get(i)) {
                    // The int argument resolves to ArrayList.remove(int) on super, not to this
                    // class's override, so only one notification is sent, from below.
                    super.remove(i);
                    result = true;
                    break;
                }
            }
        }

        // Notifies only when an element was actually removed.
        if (result && this.listener != null && !this.suppressNotify) {
            this.listener.onListChanged(this);
        }

        return result;
    }

    @Override
    public void clear() {
        // Notifies even if the list was already empty.
        super.clear();
        if (this.listener != null && !this.suppressNotify) {
            this.listener.onListChanged(this);
        }
    }

    @Override
    public Object clone() {
        // super.clone is shallow: the copy shares the element objects, and its state is reset to
        // null just as in the copy constructor.
        ChangeNotifyingList result = (ChangeNotifyingList)super.clone();

        result.suppressNotify = this.suppressNotify;
        result.label = this.label;
        result.tag = this.tag;
        result.state = null;
        result.listener = this.listener;

        return result;
    }

    @Override
    public boolean contains(Object object) {
        // Goes through the identity-based indexOf, so a different but equal item reports false.
        return (this.indexOf(object) >= 0);
    }

    @Override
    public int indexOf(Object object) {
        if (object == null) {
            return super.indexOf(null);
        } else {
            // Items are matched by identity, not by equals()
            for (int i = 0; i < this.size(); i++) {
                if (object == this.get(i)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        // Notifies even when fromIndex equals toIndex and nothing is removed.
        super.removeRange(fromIndex, toIndex);
        if (this.listener != null && !this.suppressNotify) {
            this.listener.onListChanged(this);
        }
    }

    public void setListener(ContentListener listener) {
        this.listener = listener;
    }

    public void suspendNotifications() {
        this.suppressNotify = true;
    }

    public void resumeNotifications() {
        this.suppressNotify = false;
        // Fires once whether or not anything changed while notifications were suspended.
        if (this.listener != null) {
            this.listener.onListChanged(this);
        }
    }

    public void setState(Parcelable state) {
        this.state = state;
    }

    public Parcelable getState() {
        return this.state;
    }

    /**
     * Final because the no-argument constructor calls it; it leaves notifications enabled and
     * every reference null.
     */
    public final void resetState() {
        this.suppressNotify = false;
        this.label = null;
        this.tag = null;
        this.state = null;
        this.listener = null;
    }

}
