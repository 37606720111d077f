/*
 * A dialog listing a device's services for the user to pick one, headed by the device's name and
 * type. Picking an item passes the dialog and the chosen InputOption to the listener, then closes
 * the dialog. A DelayedAction closes the dialog after 5000 ms, and any touch on the dialog
 * restarts that timer. OutputPickerHolder keeps one dialog in a static field, so showing a new one
 * dismisses the previous one.
 */
package ui.device;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.DeviceInputPickerAdapter;
import app.image.DelayedAction;

import com.zalvavex.android.chcontrol.R;

import dialog2.ControlDialog;

import device2.Device2;
import device2.InputOption;

public class OutputPickerDialog extends ControlDialog
  implements AdapterView.OnItemClickListener, DelayedAction.ActionCallback2
{
public DelayedAction timer = null;
public OutputListener listener = null;
  
  public interface OutputListener
  {
    public abstract void onOutputSelected(Object object, InputOption option);
  }
  
  
  
  
  
   public abstract static class OutputPickerHolder
  {
   /**
    * The dialog opened by the latest show call; dismissCurrent and the next show both dismiss it.
    */
   public static OutputPickerDialog current = null;
    
    
    
    public static void dismissCurrent()
    {
      if (OutputPickerHolder.current != null)
        OutputPickerHolder.current.dismiss();
    }
    
    
    
    public static void show(Context context, Device2 device, OutputListener listener)
    {
      if (OutputPickerHolder.current != null)
        OutputPickerHolder.current.dismiss();
      
      OutputPickerHolder.current = new OutputPickerDialog(context, device);
      OutputPickerHolder.current.setOutputListener(listener);
      OutputPickerHolder.current.show();
    }
    
  };
  
  
  
  
   public OutputPickerDialog(Context context, Device2 device)
  {
    super(context);
    
    this.setContentView(R.layout.controls_device_input_picker);
    this.setTitle("Select an output");
    
    TextView textView;
    
    textView = (TextView)this.findViewById(R.id.lDeviceItemName);
    textView.setText(device.getName());
    
    textView = (TextView)this.findViewById(R.id.lDeviceItemTypePrimary);
    textView.setText(device.getType().getPrefix());
    
    textView = (TextView)this.findViewById(R.id.lDeviceItemTypeSecondary);
    textView.setText(device.getType().getSuffix());
    // The secondary type line is hidden when the type has no suffix.
    textView.setVisibility(TextUtils.isEmpty(textView.getText()) ? View.GONE : View.VISIBLE);
    
    ListView listView = (ListView)this.findViewById(R.id.deviceInputPickerList);
    // The list rows come from the device's services, and onItemClick casts each picked row to
    // InputOption.
    DeviceInputPickerAdapter adapter = new DeviceInputPickerAdapter(context, device.getServices());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    
    this.listener = null;

    // The dialog closes itself when the timer expires
    this.timer = new DelayedAction();
  // The dialog is its own timer listener, so expiry arrives in onAction and dismisses it.
  this.timer.setListener(this).setDelay(5000L).scheduleDefault();
  }

  
  
  
    @Override
  public void onAction(Object action)
  {
    // Callbacks from any action other than this dialog's timer are ignored.
    if (!action.equals(this.timer))
      return;
    
    this.dismiss();
  }
  
  
  
    @Override
  public void dismiss()
  {
    // The timer is cancelled on every close, whether by timeout, item pick or an outside call.
    if (this.timer != null)
      this.timer.cancel();
    
    super.dismiss();
  }
  
  
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // Touching any part of the dialog restarts the timer so the dialog stays open
    this.resetTimer();
    
    // The timer is restarted before the event is passed on, so even touches the dialog does not
    // consume keep it open.
    return super.dispatchTouchEvent(ev);
  }
  
  
  
  public void resetTimer()
  {
     if (this.timer != null)
    this.timer.scheduleDefault();
  }
  
  
  
  
   @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The dialog closes after any item tap, even when no listener is set.
    if (this.listener != null && parent != null)
      this.listener.onOutputSelected(this, (InputOption)parent.getItemAtPosition(position));
    
    this.dismiss();
  }
  
  
    public void setOutputListener(OutputListener listener)
  {
    this.listener = listener;
  }
}
