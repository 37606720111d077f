/*
 * Renders Option items as text rows whose style shows whether each option is enabled: bold at full
 * opacity when enabled, normal weight and dimmed otherwise.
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

import device2.Option;

public class DeviceInputItemAdapter extends ArrayAdapter
{
  public LayoutInflater inflater;

  public DeviceInputItemAdapter(final Context context, final List<Option> items)
  {
    super(context, R.layout.controls_device_input_picker, items);
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent)
  {
    if (convertView == null)
    {
      if (inflater == null)
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      convertView = inflater.inflate(R.layout.controls_device_input_picker_list_item, parent, false);
    }

    // A null item leaves the row, new or recycled, as it was.
    final Option item = (Option) getItem(position);

    if (item == null)
    {
      return convertView;
    }

    final View rowView = convertView.findViewById(R.id.deviceInputPickerItemText);
    final TextView textView = (TextView) rowView;

    textView.setText(item.getText());

    if (item.isEnabled())
    {
      // Both branches set color and typeface, so a recycled row never keeps the previous item's
      // style.
      textView.setTextColor(textView.getTextColors().withAlpha(255));
      textView.setTypeface(null, Typeface.BOLD);
    }
    else
    {
      // Alpha 160 of 255 leaves the text about 63% opaque.
      textView.setTextColor(textView.getTextColors().withAlpha(160));
      textView.setTypeface(null, Typeface.NORMAL);
    }

    return convertView;
  }
}
