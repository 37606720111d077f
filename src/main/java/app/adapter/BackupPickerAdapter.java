/*
 * Shows backup names as rows with a delete button and forwards button clicks to a registered
 * BackupPickerListener. getView tags each button with its row's name, onClick turns that name back
 * into a position, and deleteItem or cancel call the listener only when one is set.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import java.util.List;

public class BackupPickerAdapter extends ArrayAdapter implements View.OnClickListener
{
  /**
   * Positions passed to onDeleteItem come from getPosition, so they are -1 when the tagged name is
   * no longer in the adapter.
   */
  public interface BackupPickerListener
  {
    void onCancel();

    void onDeleteItem(int position);
  }

  public BackupPickerListener listener;
  public LayoutInflater inflater;

  public BackupPickerAdapter(final Context context, final List<String> itemList)
  {
    super(context, R.layout.controls_backup_picker, itemList);
  }

  /**
   * With no listener set the request is silently dropped.
   */
  public final void deleteItem(final int position)
  {
    if (listener != null)
      listener.onDeleteItem(position);
  }

  public final void cancel()
  {
    if (listener != null)
      listener.onCancel();
  }

  public void setListener(BackupPickerListener listener)
  {
    this.listener = listener;
  }

  @Override
  public View getView(final int position, View row, final ViewGroup parent)
  {
    if (row == null)
    {
      if (inflater == null)
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      row = inflater.inflate(R.layout.controls_backup_picker_list_item, parent, false);
    }

    final String item = (String) getItem(position);

    if (item == null)
    {
      return row;
    }

    final TextView textView = (TextView) row.findViewById(R.id.backupPickerText);
    textView.setText(item);

    final ImageButton deleteButton = (ImageButton) row.findViewById(R.id.backupPickerDeleteButton);
    // Stops the button taking focus from the row, so taps on the row still reach the list.
    deleteButton.setFocusable(false);
    deleteButton.setOnClickListener(this);
    // The name is stored rather than the position because recycled rows move; with duplicate names
    // getPosition resolves to the first match.
    deleteButton.setTag(item);

    return row;
  }

  @Override
  public void onClick(final View view)
  {
    // A null view is treated as a dismissal.
    if (view == null)
    {
      cancel();
      return;
    }

    final int id = view.getId();

    switch (id)
    {
      case R.id.backupPickerDeleteButton:
        final String name = (String) view.getTag();
        final int index = getPosition(name);
        deleteItem(index);
        break;
    }
  }
}
