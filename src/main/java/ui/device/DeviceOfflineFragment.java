/*
 * Shows a fixed "device offline" message with an information image and one button. newInstance
 * packs the device id and optional resource ids into the arguments. onCreateView reads them back,
 * looks up the device unless the id is missing or "*", and stores it with setDevice. Tapping the
 * button calls onDisconnect on the stored device and shows a centred long toast. Taps count only
 * between onStart and onStop, while attached is true.
 */
package ui.device;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;

import device2.Device2;

public class DeviceOfflineFragment extends BaseDeviceFragment
  implements View.OnClickListener
{
  public CHControl control = null;
  public boolean attached = false;
  public String deviceIdentity = null;
  
  
  
  /**
   * Null parameters are left out of the bundle, so onCreateView falls back to its defaults: "*"
   * for the id and 0 for the resource ids.
   */
  public static DeviceOfflineFragment newInstance(String udn, Integer stringId, Integer imageId)
  {
    DeviceOfflineFragment fragment = new DeviceOfflineFragment();
    
    Bundle arguments = new Bundle();
    if (udn != null)
      arguments.putString("deviceIdentity", udn);
    if (stringId != null)
      arguments.putInt("deviceStringResId", stringId);
    if (imageId != null)
      arguments.putInt("deviceImageResId", imageId);
    
    fragment.setArguments(arguments);
    return fragment;
  }
  
  
    @Override
  public void onAttach(final Context context)
  {
    super.onAttach(context);
    
    // Use this to get reference to control for this fragment
    this.control = null;
    if (context instanceof CHControl)
      this.control = (CHControl)context;
  }
  
  
  @Override
  public void onClick(View view)
  {
    if (!this.attached)
      return;

    int vid = view.getId();
    switch (vid)
    {
      case R.id.messageButton1:
        // The device is null when no id was given or the lookup failed; the tap then does nothing.
        Device2 device = getDevice5();
        if (device != null)
        {
          device.onDisconnect();
          
          Toast toast = Toast.makeText(this.control, R.string.pager_toast_device_starting,
            Toast.LENGTH_LONG);
          // getView can return null, and the centring step is then skipped while the toast is
          // still shown.
          View view1 = toast.getView();
          if (view1 != null)
          {
            TextView text = (TextView) view1.findViewById(android.R.id.message);
            if (text != null)
              text.setGravity(Gravity.CENTER);
          }
        toast.show();
        } 
      default:
        break;
    }
  }

  
  
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.deviceIdentity = null;
    this.attached = false;
  }
  
  
  
  
    @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Device2 device = null;
    
    this.deviceIdentity = null;
    
    View root = null;
    if (this.control != null && getArguments() != null)
    {
      // A missing id reads as "*", compared ignoring case, and means no device is looked up.
      String udn = getArguments().getString("deviceIdentity", "*");
      if (udn != null && !udn.equalsIgnoreCase("*"))
      {
        device = findDevice(this.control, udn);
        this.deviceIdentity = udn;
      }
      
      // Resource ids may be given as one colon separated string or as separate values
      int textId = 0;
      int imageId = 0;
      
      String resourceIds = getArguments().getString("deviceResIdsString", null);
      if (resourceIds != null)
      {
        // Example: "12:34" gives text id 12 and image id 34; a part that does not parse as an
        // integer leaves its id at 0.
        String[] ids = resourceIds.split(":");
        if (ids.length > 0)
        {
          try { textId = Integer.parseInt(ids[0]); }
          catch (NumberFormatException e) { ; }
        }
        if (ids.length > 1)
        {
          try { imageId = Integer.parseInt(ids[1]); }
          catch (NumberFormatException e) { ; }
        }
      }
      else
      {
        imageId = getArguments().getInt("deviceImageResId", 0);
        textId = getArguments().getInt("deviceStringResId", 0);
      }
      
      // Inflate the layout for this fragment
      root = inflater.inflate(R.layout.device_message_fragment, container, false);
      
      ImageView imageView = (ImageView) root.findViewById(R.id.messageImageView);
      TextView textView = (TextView) root.findViewById(R.id.messageTextView);
      
      Button yesButton = (Button) root.findViewById(R.id.messageButton1);
      Button noButton = (Button) root.findViewById(R.id.messageButton2);
      Button cancelButton = (Button) root.findViewById(R.id.messageButton3);

      // The message text, image and button label are fixed resources; only the first button is
      // shown and the other two are hidden.
      textView.setVisibility(View.VISIBLE);
      textView.setText(R.string.pager_device_offline);
      
      imageView.setVisibility(View.VISIBLE);
      imageView.setImageDrawable(ContextCompat.getDrawable(this.control,
        R.drawable.message_information_mark));
      
      yesButton.setVisibility(View.VISIBLE);
      yesButton.setText(R.string.btDeviceOffline);
      yesButton.setOnClickListener(this);
      
      noButton.setVisibility(View.GONE);
      
      cancelButton.setVisibility(View.GONE);
    }
        
    // Mark the device
    setDevice(device);
    return root;
  }

  
  
    @Override
    public void onDetach()
    {
      super.onDetach();
      
      // Release reference to control for this fragment
      this.control = null;
    }
  
  
  
  
    @Override
  public void onPause()
  {
    super.onPause();
  }

  
  
   @Override
  public void onResume()
  {
    super.onResume();
      
    if (this.control != null && this.control.isServiceBound())
    {
    }
  }

  
  
  
    @Override
  public void onStart()
  {
    super.onStart();
    
    // Set on every start, with or without a device, so button taps are accepted while the page is
    // visible.
    this.attached = true;
  }

  
  
    @Override
   public void onStop()
   {
      super.onStop();
    this.attached = false;
   }


  @Override
  public void refreshView()
  {
  }
  

}
