/*
 * Lists InputOption entries by label in the same row layout, styling each by its enabled state:
 * bold at full opacity when enabled, normal weight at alpha 160 otherwise.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import java.util.List;

import device2.InputOption;

public class DeviceInputPickerAdapter extends ArrayAdapter
{
  public LayoutInflater inflater;

  public DeviceInputPickerAdapter(final Context context, final List<InputOption> items) {
    super(context, R.layout.controls_device_input_picker, items);
  }

  @Override
  public View getView(final int position, View row, final ViewGroup parent)
  {
    if (row == null)
    {
      // The inflater is fetched lazily for the first row that needs inflating and then reused.
      if (inflater == null)
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      row = inflater.inflate(R.layout.controls_device_input_picker_list_item, parent, false);
    }

    final InputOption input = (InputOption) getItem(position);

    // Nothing is bound for a null entry; the row goes back unchanged.
    if (input == null)
    {
      return row;
    }

    final View rowView = row.findViewById(R.id.deviceInputPickerItemText);
    final TextView textView = (TextView) rowView;

    textView.setText(input.getLabel());

    if (input.isEnabled())
    {
      // withAlpha keeps the text's color-state list and changes only its opacity; each branch
      // resets both properties for recycled rows.
      textView.setTextColor(textView.getTextColors().withAlpha(255));
      textView.setTypeface(null, Typeface.BOLD);
    }
    else
    {
      textView.setTextColor(textView.getTextColors().withAlpha(160));
      textView.setTypeface(null, Typeface.NORMAL);
    }

    return row;
  }
}
