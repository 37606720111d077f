/*
 * Fills a device list with Device2 entries, each row showing a name and a type split into prefix
 * and suffix. Rows keep their text views in a DeviceListHolder tag, and getView syncs the list's
 * checked state with isMarked and picks colors from readiness, lock state, scope match, activity,
 * device class and flag. replaceItems swaps the whole content with one change notification.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.R;

import java.util.List;

import device2.Device2;
import device2.DeviceSettings2;
import device2.NetworkDevice;

public class DeviceListAdapter extends ArrayAdapter
{
  public LayoutInflater inflater;

  public DeviceListAdapter(Context context, final List<Device2> items)
  {
    // super gets no list, so addAll copies the items into the adapter's own storage and later
    // edits to the caller's list are not seen.
    super(context, R.layout.device_list_item);

    addAll(items);
  }

  public void replaceItems(final List<Device2> items)
  {
    // Notification is off during clear so observers never see an empty list; addAll runs with it
    // back on and notifies once.
    setNotifyOnChange(false);
    clear();
    setNotifyOnChange(true);

    addAll(items);
  }

  @Override
  public View getView(int position, View row, final ViewGroup parent)
  {
    if (row == null)
    {
      if (inflater == null)
      {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      row = inflater.inflate(R.layout.device_list_item, parent, false);

      // A holder is built only when a row is inflated; recycled rows reuse the one in their tag.
      final DeviceListHolder holder = new DeviceListHolder();
      holder.nameText = (TextView) row.findViewById(R.id.lDeviceItemName);
      holder.primaryTypeText = (TextView) row.findViewById(R.id.lDeviceItemTypePrimary);
      holder.secondaryTypeText = (TextView) row.findViewById(R.id.lDeviceItemTypeSecondary);

      row.setTag(holder);
    }

    final Device2 item = (Device2) getItem(position);

    if (item != null)
    {
      final DeviceListHolder holder = (DeviceListHolder) row.getTag();
      holder.nameText.setText(item.getName());

      holder.primaryTypeText.setText(item.getType().getPrefix());
      holder.secondaryTypeText.setText(item.getType().getSuffix());

      // Checked state is pushed only when the parent is a ListView.
      if (parent instanceof ListView)
        ((ListView) parent).setItemChecked(position, item.isMarked());

      if (item.isReady())
      {
        // pick colors based on device kind and scope match

        int textColor;
        int nameColor;

        if (item instanceof DeviceSettings2 && ((DeviceSettings2) item).isLocked())
        {
          // Example: a locked DeviceSettings2 for which matchesScope(ANY) is true gets the master
          // upgrade type color; when false, the master online color.
          textColor = item.matchesScope(Device2.AccessScope.ANY)
              ? R.color.device_list_master_type_text_upgrade
              : R.color.device_list_master_type_text_online;

          nameColor = R.color.device_list_master_name_text_online;
        }
        else
        {
          textColor = item.matchesScope(Device2.AccessScope.ANY)
              ? R.color.device_list_type_text_upgrade
              : R.color.device_list_type_text_online;

          nameColor = R.color.device_list_name_text_online;
        }

        holder.nameText.setTextColor(ContextCompat.getColor(row.getContext(), nameColor));
        holder.primaryTypeText.setTextColor(ContextCompat.getColor(row.getContext(), textColor));
        holder.secondaryTypeText.setTextColor(ContextCompat.getColor(row.getContext(), textColor));
      }
      else
      {
        // active network devices, or active devices without the flag, get error colors; the rest offline

        if (!item.isActive() || (!(item instanceof NetworkDevice) && item.hasFlagSet()))
        {
          // Example: an inactive device lands here, as does an active non-network device with its
          // flag set; an active NetworkDevice never does, whatever its flag.
          holder.nameText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.device_list_name_text_offline));
          holder.primaryTypeText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.device_list_type_text_offline));
          holder.secondaryTypeText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.device_list_type_text_offline));
        }
        else
        {
          holder.nameText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.device_list_name_text_error));
          // Error rows reuse the master upgrade color for both type texts.
          holder.primaryTypeText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.device_list_master_type_text_upgrade));
          holder.secondaryTypeText.setTextColor(ContextCompat.getColor(row.getContext(), R.color.device_list_master_type_text_upgrade));
        }
      }

      // Recomputed after the suffix is set, so an empty suffix hides its view and a recycled row
      // shows it again when needed.
      holder.secondaryTypeText.setVisibility(TextUtils.isEmpty(holder.secondaryTypeText.getText())
          ? View.GONE : View.VISIBLE);
    }

    return row;
  }

  /**
   * Caches a row's three text views; one instance lives in each inflated row's tag.
   */
  public static class DeviceListHolder
  {
    public TextView nameText;
    public TextView primaryTypeText;
    public TextView secondaryTypeText;
  }
}
