/*
 * Shows a list of label/value string pairs, one row per pair, by putting the first string in a
 * label view and the second in a value view of a row layout that the list recycles.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.zalvavex.android.chcontrol.R;

import java.util.List;

public class TrackDetailsAdapter extends ArrayAdapter<Pair<String, String>> {
    /**
     * Fetched from the context the first time a row has to be inflated, then kept for every later
     * row.
     */
    public LayoutInflater inflater;

    public TrackDetailsAdapter(Context context, List<Pair<String, String>> items) {
        super(context, R.layout.controls_upnp_track_details, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = inflater.inflate(R.layout.controls_upnp_track_details_list_item, parent, false);
        }
        Pair<String, String> item = getItem(position);
        // A null pair returns the row untouched, so a recycled row keeps the label and value it
        // last showed.
        if (item == null) {
            return convertView;
        } else {
            TextView label = convertView.findViewById(R.id.trackDetailsItemLabel);
            TextView value = convertView.findViewById(R.id.trackDetailsItemData);
            label.setText(item.first);
            value.setText(item.second);
        }
        return convertView;
    }
}
