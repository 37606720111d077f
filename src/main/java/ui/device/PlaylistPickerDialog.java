/*
 * Lists playlist URIs in a dialog and forwards the user's choice to a PickerListener as an action
 * code: 0 for a tap, 1 for append, 4 for delete. Plain taps come from the list view, while append
 * and delete come from the adapter's PlaylistActionListener callbacks. A static holder keeps one
 * shared instance and dismisses the previous dialog before showing a new one. removeEntry lets the
 * caller drop a deleted URI and closes the dialog once the list is empty.
 */
package ui.device;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvavex.android.chcontrol.R;

import app.adapter.UpnpPlaylistAdapter;

import dialog2.ControlDialog;

import java.util.List;

import playlist2.PickerListener;

public class PlaylistPickerDialog extends ControlDialog implements AdapterView.OnItemClickListener, UpnpPlaylistAdapter.PlaylistActionListener {
//    --------------------------------------------------------------------------------------------- ##
    public PickerListener listener;

    public UpnpPlaylistAdapter playlistAdapter;

//    --------------------------------------------------------------------------------------------- ##
    public PlaylistPickerDialog(Context context, List list) {
        super(context);

        // Inflate dialog layout
        super.setContentView(R.layout.controls_upnp_playlist_picker);

        // Set title
        super.setTitle(R.string.dialog_playlist);

        // Create adapter and listen for its actions
        this.playlistAdapter = new UpnpPlaylistAdapter(context, list);
        // The adapter reports append and delete actions back to this dialog.
        this.playlistAdapter.setListener(this);

        // Get list view and set adapter
        ListView listView = (ListView) super.findViewById(R.id.playlistPickerListView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(this.playlistAdapter);
        listView.setFocusable(true);

        this.listener = null;
    }
//    --------------------------------------------------------------------------------------------- ##
    public final boolean dispatchSelection(String uri, int type) {
        // Valid selection
        if (this.listener != null) {
            // Returns whether a listener received the action, which onDeleteItem uses to decide
            // whether to close.
            this.listener.onPlaylistAction(this, uri, type);
            return (true);
        }

        return (false);
    }
//    --------------------------------------------------------------------------------------------- ##
    public void setListener(PickerListener listener) {
        this.listener = listener;
    }
//    --------------------------------------------------------------------------------------------- ##
    @Override
    public void onDismiss() {
        // Dismiss requests from ControlDialog close this dialog.
        this.dismiss();
    }

    @Override
    public void onItemClick(AdapterView parent, View View, int which, long id) {
        // Get adapter from item
        if (this.playlistAdapter != null) {
            // The tapped row's URI goes out as action 0, and the dialog closes whether or not a
            // listener exists.
            this.dispatchSelection((String) this.playlistAdapter.getItem(which), 0);
        }
        this.dismiss();
    }

    @Override
    public void onAppendItem(int which) {
        // Get adapter from item
        if (this.playlistAdapter != null) {
            this.dispatchSelection((String) this.playlistAdapter.getItem(which), 1);
        }
        this.dismiss();
    }

    @Override
    public void onDeleteItem(int which) {
        // Get adapter from item
        if (this.playlistAdapter != null) {
            // Delete keeps the dialog open while a listener handles it, so the listener can call
            // removeEntry; without a listener the dialog closes.
            String uri = (String) this.playlistAdapter.getItem(which);
            if (!this.dispatchSelection(uri, 4)) {
                this.dismiss();
            }
        }
    }

    public void removeEntry(String uri) {
        // Get adapter from item
        if (this.playlistAdapter != null) {
            this.playlistAdapter.remove(uri);
        }
        // Closes when nothing is left to pick.
        if (this.playlistAdapter == null || this.playlistAdapter.getCount() == 0) {
            this.dismiss();
        }
    }
//    --------------------------------------------------------------------------------------------- ##
    public abstract static class PickerHolder {
        /**
         * The most recently shown dialog; it is not cleared on dismiss.
         */
        public static PlaylistPickerDialog instance;

        public static void showPicker(Context context, List list, PickerListener listener) {
            // Check if previous instance alive
            if (PickerHolder.instance != null) {
                // The previous dialog is closed first so pickers do not stack.
                PickerHolder.instance.dismiss();
            }

            // Create again new instance
            PickerHolder.instance = new PlaylistPickerDialog(context, list);
            PickerHolder.instance.setListener(listener);
            PickerHolder.instance.show();
        }
//        --------------------------------------------------------------------------------------------- ##
        public static void dismissShared() {
            if (PickerHolder.instance != null) {
                PickerHolder.instance.dismiss();
            }
        }
    }
}
