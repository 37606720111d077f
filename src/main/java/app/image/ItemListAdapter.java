/*
 * An abstract BaseAdapter over a raw List that shows each item's text in a TextView, inflating the
 * layout only when no view is passed in for reuse. Subclasses must still supply getView. setItems
 * swaps the list under lock and tells observers whether the data changed or became invalid. Every
 * notifyDataSetChanged sets needsRefresh.
 */
package app.image;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public abstract class ItemListAdapter extends BaseAdapter {

    public List items;
    public Context context;
    /**
     * Only setItems takes this lock; the read methods do not.
     */
    public final Object lock = new Object();
    public LayoutInflater inflater;
    public int resourceId;
    public int dropDownResourceId;
    /**
     * Zero means the whole inflated layout is the TextView; otherwise it is the id of a TextView
     * inside the layout.
     */
    public int textViewId = 0;
    public boolean needsRefresh = true;

    /**
     * Reuses listItem when it is not null; a layout whose text view is not a TextView is reported
     * as IllegalStateException.
     */
    public final View bindView(int position, View listItem, ViewGroup parent, int listItemLayoutId) {
        View view;
        TextView textView;

        if (listItem == null) {
            view = inflater.inflate(listItemLayoutId, parent, false);
        } else {
            view = listItem;
        }

        try {
            if (textViewId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                textView = (TextView) view;
            } else {
                //  Otherwise, find the TextView field within the layout
                textView = (TextView) view.findViewById(textViewId);
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }

        Object item = getItem(position);
        if (item instanceof CharSequence) {
            textView.setText((CharSequence) item);
        } else {
            // Items that are not CharSequence are shown through toString.
            textView.setText(item.toString());
        }

        return view;
    }

    public ItemListAdapter(Context context, int listItemLayoutId, List items) {
        // Passes 0 as the text view id, so the given layout's root must itself be a TextView.
        init(context, listItemLayoutId, 0 , items);
    }

    public Context getContext() {
        return this.context;
    }

    public List getItems() {
        return this.items;
    }

    public final void init(Context context, int listItemLayoutId, int textViewResourceId, List items) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The drop-down view uses the same layout as the main view.
        this.dropDownResourceId = listItemLayoutId;
        this.resourceId = listItemLayoutId;
        this.items = items;
        textViewId = textViewResourceId;
    }

    public void setItems(List items) {
        boolean newItems;
        boolean invalidate;

        newItems = (items != null);
        invalidate = (this.items != null);

        synchronized (lock) {
            this.items = items;
        }
        // A new non-null list reports a change; switching from a list to null reports
        // invalidation; null to null sends nothing.
        if (newItems) {
            notifyDataSetChanged();
        } else if (invalidate) {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public View getDropDownView(int position, View listItem, ViewGroup parent) {
        return bindView(position, listItem, parent, dropDownResourceId);
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items move.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Set on every change notification, including those from setItems.
        this.needsRefresh = true;
    }

}
