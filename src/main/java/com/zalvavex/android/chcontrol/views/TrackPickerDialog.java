/*
 * Lets the user pick a position from an array of ValueNode entries shown as a reversed list with a
 * server entry at the bottom, and reports the choice as an index into that array.
 * TrackPickerHelper keeps one dialog in a static field, replacing any earlier one, and the
 * listener set after construction receives the index.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import java.util.ArrayList;

import dialog2.ControlDialog;
import app.browse.task.ValueNode;

public class TrackPickerDialog extends ControlDialog implements AdapterView.OnItemClickListener {
    public Listener listener;

    public TrackPickerDialog(Context context, ValueNode[] values) {
        super(context);
        this.setContentView(R.layout.controls_upnp_track_picker);
        this.setTitle(R.string.upnpLibrarySelectANode);
        ListView viewList = (ListView)this.findViewById(R.id.listUpnpTrackPicker);
        // Backed by a mutable ArrayList so rows can be added here; only UPNPContentItem titles and
        // DeviceEntry strings get rows.
        ArrayAdapter itemList = new ArrayAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList());
        if(values != null) {
            // Listed in reverse; index 0 is represented by the server entry added below
            for(int i = values.length - 1; i > 0; --i) {
                Object value = values[i].getValue();
                if(value instanceof UPNPContentItem) {
                    itemList.add(((UPNPContentItem)value).getDidlObject().getTitle());
                } else if(value instanceof DeviceEntry) {
                    itemList.add(value.toString());
                }
            }
        }

        itemList.add(context.getResources().getString(R.string.upnpLibrarySelectServer));
        viewList.setOnItemClickListener(this);
        viewList.setAdapter(itemList);
        // There is no listener until setListener is called, and notifySelected does nothing
        // without one.
        this.listener = null;
    }

    public final void notifySelected(int index) {
        if(this.listener != null) {
            this.listener.onTrackSelected(index);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Turns the row back into an array index. With values of length 3, the rows are values[2],
        // values[1] and the server, so row 0 gives 3-1-0 = 2 and the server row gives 0. This
        // holds only when each of values[1..] added a row.
        this.notifySelected(parent.getAdapter().getCount() - 1 - position);
        this.dismiss();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onTrackSelected(int index);
    }

    public abstract static class TrackPickerHelper {
        public static TrackPickerDialog trackPicker;

        public static void dismissCurrent() {
            TrackPickerDialog helper = TrackPickerHelper.trackPicker;
            if(helper != null) {
                helper.dismiss();
            }

        }

        /**
         * Closes the previous picker, then shows a new one with the listener attached before show.
         */
        public static void showPicker(Context context, ValueNode[] values, Listener listener) {
            TrackPickerDialog helper = trackPicker;
            if(helper != null) {
                helper.dismiss();
            }

            TrackPickerDialog.TrackPickerHelper.trackPicker = new TrackPickerDialog(context, values);
            TrackPickerDialog.TrackPickerHelper.trackPicker.setListener(listener);
            TrackPickerDialog.TrackPickerHelper.trackPicker.show();
        }
    }
}
