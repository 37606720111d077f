/*
 * Shows a list of disc layer labels in a dialog; tapping a row reports its zero-based position to
 * a LayerListener and closes the dialog. LayerPickerHolder keeps the open dialog in a static
 * field, so each show dismisses the previous picker before opening a new one and attaching the
 * listener.
 */
package ui.device;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvavex.android.chcontrol.R;

import dialog2.ControlDialog;

import java.util.ArrayList;

public class LayerPickerDialog extends ControlDialog implements AdapterView.OnItemClickListener {

    public interface LayerListener {
        void onItemPicked(int layerNo);
    }

    // Keeps at most one picker open at a time
    public static abstract class LayerPickerHolder {
        public static LayerPickerDialog current;

        public static void show(Context context, String[] layers, int limit, LayerListener listener) {
            if (current != null)
                current.dismiss();
            current = new LayerPickerDialog(context, layers, limit);
            current.setListener(listener);
            current.show();
        }

        public static void dismissCurrent() {
            if (current != null)
                current.dismiss();
        }
    }

    public LayerListener listener;

    public LayerPickerDialog(Context context, String[] layers, int limit) {
        super(context);
        setContentView(R.layout.controls_layer_picker);
        setTitle("Select a disc layer");
        ListView list = (ListView) findViewById(R.id.listLayerPicker);

        // The adapter starts from an empty mutable list so that add works, and a null layers array
        // leaves the list empty.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<String>());
        if (layers != null) {
            for (String one : layers) {
                adapter.add(one);
            }
        }
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        // show attaches the listener after construction, so the constructor leaves it unset.
        listener = null;
    }

    public void setListener(LayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // position is the row index, so tapping the second label reports 1, and the dialog closes
        // whether or not a listener is set.
        if (listener != null)
            listener.onItemPicked(position);
        this.dismiss();
    }
}
