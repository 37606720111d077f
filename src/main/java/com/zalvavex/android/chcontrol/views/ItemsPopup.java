/*
 * Modal dialog that lists selectable items and, below an optional titled separator, a second list
 * of actions, and reports the id of the clicked entry to a listener along with an opaque target
 * object. PopupHelper keeps one helper-managed popup in a static field: it dismisses the previous
 * one, builds a new ItemsPopup, attaches the listener and only then shows it. Both ListViews share
 * one click handler. It picks the list by the parent's view id, looks up the PopupItem at the
 * clicked position, forwards that item's id rather than its position, and then closes the dialog.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import app.adapter.PopupAdapter;
import dialog2.ControlDialog;

import java.util.ArrayList;
import java.util.List;

public class ItemsPopup extends ControlDialog implements AdapterView.OnItemClickListener {

    // VARIABLES
    public List<ItemsPopup.PopupItem> actions;
    /**
     * Source lists for the two ListViews; onItemClick indexes them by adapter position, so they
     * must keep the order the constructor copied into the adapters.
     */
    public List<ItemsPopup.PopupItem> items;
    public ItemsPopup.PopupListener listener;

    /**
     * Handed back unchanged with every callback so the caller can tell which object the popup was
     * opened for; it also decides whether the title is applied.
     */
    public Object target;

    public interface PopupListener {

        /**
         * Both callbacks receive the PopupItem id, not its row position.
         */
        void onActionSelected(Object object, int index);
        void onItemSelected(Object object, int index);
    }

    public abstract static class PopupHelper {

        /**
         * The popup most recently shown through the helper; the reference is not cleared on
         * dismissal.
         */
        public static ItemsPopup popup = null;

        public static void dismissCurrent() {

            if (ItemsPopup.PopupHelper.popup != null) {

                ItemsPopup.PopupHelper.popup.dismiss();
            }
        }

        public static void show(Context context, Object target, String title, List<ItemsPopup.PopupItem> items, ItemsPopup.PopupListener listener) {

            // Passes null for the action title and actions, which hides the separator and the
            // action list.
            ItemsPopup.PopupHelper.showWithActions(context, target, title, items, null, null, listener);
        }

        public static void showWithActions(Context context, Object target, String title, List<ItemsPopup.PopupItem> items, String action_title, List<ItemsPopup.PopupItem> actions, ItemsPopup.PopupListener listener) {

            // Closing the previous popup first leaves at most one helper-managed popup on screen.
            if (ItemsPopup.PopupHelper.popup != null) {
                ItemsPopup.PopupHelper.popup.dismiss();
            }

            ItemsPopup.PopupHelper.popup = new ItemsPopup(context, target, title, items, action_title, actions);

            // The constructor resets listener to null, so the listener must be attached after
            // construction and before show.
            ItemsPopup.PopupHelper.popup.setListener(listener);
            ItemsPopup.PopupHelper.popup.show();
        }
    }

    /**
     * A label with a caller-chosen id that listeners receive; the checked flag changes only
     * through setChecked or toggle.
     */
    public static class PopupItem implements Checkable {

        public boolean checked;
        public int id;
        public String text;

        public PopupItem(String text, int id) {

            // Items default to unchecked.
            this(text, id, false);
        }

        public PopupItem(String text, int id, boolean checked) {

            this.text = text;
            this.id = id;
            this.checked = checked;
        }

        public static int getId(ItemsPopup.PopupItem item) {

            return item.id;
        }

        @Override
        public boolean isChecked() {

            return this.checked;
        }

        @Override
        public void setChecked(boolean checked) {

            this.checked = checked;
        }

        @Override
        public String toString() {

            return this.text;
        }

        @Override
        public void toggle() {

            this.checked = !this.checked;
        }
    }

    public ItemsPopup(Context context, Object target, String title, List<ItemsPopup.PopupItem> items, String action_title,  List<ItemsPopup.PopupItem> actions) {

        super(context);
        this.setContentView(R.layout.controls_popup);

        // The title is set only when a target is given; with a null target the title argument is
        // ignored.
        if (target != null) {
            this.setTitle(title);
        }

        this.target = target;
        this.items = items;
        this.actions = actions;

        ListView items_list = (ListView) this.findViewById(R.id.chPopupItemsList);
        ListView actions_list = (ListView) this.findViewById(R.id.chPopupActionsList);

        ViewGroup seperator_layout = this.findViewById(R.id.chPopupSeparator);
        TextView seperator_text_view = this.findViewById(R.id.chPopupSeparatorTextView);

        // Both adapters start from new empty lists and are filled by copying, so later additions
        // to or removals from items or actions do not reach the adapters.
        ArrayAdapter<ItemsPopup.PopupItem> items_adapter = new PopupAdapter(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, new ArrayList());
        ArrayAdapter<ItemsPopup.PopupItem> actions_adapter = new PopupAdapter(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, new ArrayList());

        // A null items list leaves the items ListView with no adapter and no click listener.
        if (this.items != null) {

            for (ItemsPopup.PopupItem item : this.items) {
                items_adapter.add(item);
            }

            items_list.setOnItemClickListener(this);
            items_list.setAdapter(items_adapter);
        }

        if (this.actions != null) {

            for (ItemsPopup.PopupItem action : this.actions) {
                actions_adapter.add(action);
            }


            actions_list.setOnItemClickListener(this);
            actions_list.setAdapter(actions_adapter);
        }

        // An empty actions list is handled like a null one: separator and action list are hidden
        // and action_title goes unused.
        if (this.actions != null && actions_adapter.getCount() != 0) {

            // Change action seperator title and set seperator and actions visible
            seperator_text_view.setText(action_title);

            seperator_layout.setVisibility(View.VISIBLE);
            actions_list.setVisibility(View.VISIBLE);
        }

        else {

            seperator_layout.setVisibility(View.GONE);
            actions_list.setVisibility(View.GONE);
        }

        this.listener = null;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public final void notifyActionSelected(int action_id) {

        if (this.listener != null) {
            this.listener.onActionSelected(this.target, action_id);
        }
    }

    public final void notifyItemSelected(int item_id) {

        if (this.listener != null) {
            this.listener.onItemSelected(this.target, item_id);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Example: a click at position 0 of the items list whose item has id 7 calls
        // onItemSelected(target, 7).
        if (parent.getId() == R.id.chPopupItemsList) {
            this.notifyItemSelected(ItemsPopup.PopupItem.getId(this.items.get(position)));
        }

        else if (parent.getId() == R.id.chPopupActionsList) {
            this.notifyActionSelected(ItemsPopup.PopupItem.getId(this.actions.get(position)));
        }

        // Every click closes the dialog, whichever list it came from.
        this.dismiss();
    }

    public void setListener(ItemsPopup.PopupListener listener) {
        this.listener = listener;
    }
}
