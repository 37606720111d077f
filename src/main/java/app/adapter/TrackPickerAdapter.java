/*
 * Fills a grid with integers, one cell per value, showing each as text and also storing the
 * Integer itself as the cell's tag so code holding the cell view can read the number without
 * parsing text.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import java.util.List;

public class TrackPickerAdapter extends ArrayAdapter<Integer> {
    /**
     * Looked up lazily on the first inflation and reused afterwards.
     */
    public LayoutInflater inflater;

    public TrackPickerAdapter(Context context, List<Integer> items) {
        super(context, R.layout.controls_track_picker, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            // Inflated only when the grid offers no recycled cell to rebind.
            convertView = inflater.inflate(R.layout.controls_track_picker_grid_item, parent, false);
        }
        Integer item = getItem(position);
        if (item == null) {
            return convertView;
        } else {
            TextView value = convertView.findViewById(R.id.trackPickerGridItem);
            value.setText(item.toString());
            // The tag holds the Integer object, not its text.
            value.setTag(item);
        }
        return convertView;
    }
}
