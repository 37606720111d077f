/*
 * Shows an amplifier's status page: input, mute state, power, mode, feedback, temperature, an
 * update notice and a level meter. onCreateView finds the device named by the "deviceIdentity"
 * argument, inflates the layout and stores the device with setDevice. onStart registers the page
 * as a device listener and sets attached when a device is held; onStop clears attached. Device
 * events and taps act only while attached, and onResume refreshes when the service is bound. All
 * refreshes go through updateView, which copies the device's values into the views and redraws the
 * meter. Taps on the mute image, power text and temperature text change the device through the
 * toggle helpers.
 */
package ui.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.player.config.Settings;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import device2.AmplifierDevice3;
import device2.Device2;

public class DeviceM1StatusFragment extends DeviceFragment3
  implements CHService.OnCHDeviceListener, View.OnClickListener
{
  /**
   * Set in onAttach only when the host context is a CHControl, and cleared in onDetach; without it
   * onCreateView builds no view.
   */
  public CHControl control = null;
  public String deviceIdentity = null;
  /**
   * True from an onStart that found a device until onStop; device events and taps return early
   * while it is false.
   */
  public boolean attached = false;

  public TextView inputText;
  public TextView classText;
  public ImageView muteImage;
  public TextView powerText;
  public TextView modeText;
  public TextView feedbackText;
  public TextView temperatureText;
  public TextView updateText;

  public ImageView deviceImage;
  public Bitmap meterEmptyBitmap;
  public Bitmap meterFullBitmap;
  /**
   * Filled meter width last drawn, in pixels; set to -1 when the view is built so the first update
   * with a non-negative ratio always draws.
   */
  public int lastMeterPx;
  
  
  
  @Override
  public void onDeviceEvent(Device2 device, int eventLocation, int eventType)
  {
    if (!this.attached)
      return;

    // A null device is treated as an event for every device and refreshes the page; an event for
    // any other device is ignored.
    AmplifierDevice3 XA3000 = getDevice();
    if (device != null && device.equals(XA3000))
      updateView(XA3000);
    else if (device != null)
      return;
    else
      updateView(XA3000);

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
    
    AmplifierDevice3 XA3000 = getDevice();
    if (XA3000 == null)
      return;
    
    int vid = view.getId();
    switch (vid)
    {
      case R.id.deviceM1StatusImageViewMute:
        // canToggleMute has already rejected a null dim state, so unboxing getDim() here cannot
        // throw; the monitor is set to the opposite of the current dim state.
        if (canToggleMute(XA3000))
          XA3000.setMonitor(!XA3000.getDim());
        break;

      case R.id.deviceM1StatusTextViewPower:
        togglePowerMode(XA3000);
        break;

      case R.id.deviceM1StatusTextViewTemperature:
        toggleTemperatureMode(XA3000);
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
    AmplifierDevice3 XA3000 = null;

    // Cleared first so it stays null when the arguments are missing or the lookup fails.
    this.deviceIdentity = null;
      
    View root = null;
    // With no control or no arguments, root stays null and the fragment has no view.
    if (this.control != null && getArguments() != null)
    {
      String udn = getArguments().getString("deviceIdentity");
      XA3000 = findDevice12(this.control, udn);
      if (XA3000 != null)
      {
        this.deviceIdentity = udn;
          
        // Inflate the layout for this fragment
        root = LayoutInflater.from(this.control).inflate(R.layout.device_m1_status_fragment_v0102,
          container, false);
          
          
         this.deviceImage = (ImageView) root.findViewById(R.id.m1StatusDeviceLayoutImageView);
        // Both meter images are decoded once per view; updateMeter reads their size and pixels on
        // every change.
        this.meterFullBitmap = BitmapFactory.decodeResource(this.control.getResources(),
          R.drawable.meter_full, null);
        this.meterEmptyBitmap = BitmapFactory.decodeResource(this.control.getResources(),
          R.drawable.meter_empty, null); 
         
                                                               
        this.inputText = (TextView) root.findViewById(R.id.deviceM1StatusTextViewInput);
        this.classText = (TextView) root.findViewById(R.id.deviceM1StatusTextViewClass);
        // The class text is given a string here, but updateView makes its colour fully
        // transparent.
        this.classText.setText(this.control.getResources().getString(R.string.status_a1_class_b));
        this.muteImage = (ImageView) root.findViewById(R.id.deviceM1StatusImageViewMute);
        this.muteImage.setImageResource(R.drawable.volume_mute);
        this.muteImage.setOnClickListener(this);
        this.powerText = (TextView) root.findViewById(R.id.deviceM1StatusTextViewPower);
        this.powerText.setOnClickListener(this);
        this.modeText = (TextView) root.findViewById(R.id.deviceM1StatusTextViewMode);

        this.feedbackText = (TextView) root.findViewById(R.id.deviceM1StatusTextViewFeedback);
    
        this.temperatureText = (TextView) root.findViewById(R.id.deviceM1StatusTextViewTemperature);
        this.temperatureText.setOnClickListener(this);
        this.updateText = (TextView) root.findViewById(R.id.m1StatusDeviceLayoutTextView);

  
      
        this.lastMeterPx = -1;
      }
    }
    // Runs even when the lookup failed, storing null so onStart does not register the page.
    setDevice(XA3000);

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
      AmplifierDevice3 XA3000 = getDevice();
      if (XA3000 != null)
        updateView(XA3000);
    }
  }

  
  
     @Override
  public void onStart()
  {
    super.onStart();
    
    if (getDevice() != null)
    {
      // Having a device means the lookup in onCreateView went through a non-null control.
      this.control.addDeviceListener(this);
      this.attached = true;
    }
  }

  
  
     @Override
  public void onStop()
  {
    super.onStop();

    // The assignment after the if is outside it, so attached is cleared on every stop whether or
    // not the page was registered.
    if (this.attached && getDevice() != null)
      this.control.removeDeviceListener(this);
      this.attached = false;
      
  }

  
     @Override
  public void refreshView()
  {
  } 
  
  
  
  
  
  /**
   * Any object that is not an AmplifierDevice3, null included, leaves the views unchanged.
   */
  private void updateView(Object object)
  {
    if (object instanceof AmplifierDevice3)
    {
       AmplifierDevice3 XA3000 = (AmplifierDevice3) object;
      
      
      
       this.inputText.setText(XA3000.getInputName());
       
      // The class text is kept fully transparent
      TextView _classText = this.classText;
      _classText.setTextColor(_classText.getTextColors().withAlpha(0));

      // Mute image opacity: unknown dim state hides it (0), not dimmed shows it faint (0.125),
      // dimmed with the mute flag at 0.625, dimmed without the flag at full opacity.
      Boolean dim = XA3000.getDim();
      if (dim == null)
      {
        this.muteImage.setAlpha(0.0f);
      }
      else if (!dim.booleanValue())
      {
        this.muteImage.setAlpha(0.125f);
      }
      else if (XA3000.hasMuteFlag())
      {
        this.muteImage.setAlpha(0.625f);
      }
      else
      {
        this.muteImage.setAlpha(1.0f);
      }
      
      
              this.powerText.setText(XA3000.getPowerText());

      // Mode codes: 0 is stereo, 1 and 2 bi-amp, 3 bridged, 4 and 5 monaural; any other code
      // blanks the text.
      switch (XA3000.getAmplifierMode())
      {
        case 0x00:
          this.modeText.setText(this.control.getResources().getString(R.string.status_m1_mode_stereo));
          break;

        case 0x01:
        case 0x02:
          this.modeText.setText(this.control.getResources().getString(R.string.status_m1_mode_bi_amp));
          break;

        case 0x03:
          this.modeText.setText(this.control.getResources().getString(R.string.status_m1_mode_bridged));
          break;

        case 0x04:
        case 0x05:
          this.modeText.setText(this.control.getResources().getString(R.string.status_m1_mode_monaural));
          break;

        default:
          this.modeText.setText("");
          break;
      }


      this.feedbackText.setText(XA3000.getFeedbackText());
        this.temperatureText.setText(XA3000.getTemperatureText());

              
                  
 String update = null;
      // APP scope shows the web update text; otherwise the app update text shows only when the
      // device has indirect packets, and with neither the notice is hidden.
      if (XA3000.matchesScope(Device2.AccessScope.APP))
      {
        update = getString(R.string.status_update_web);
      }
      
      else
      {
        if (XA3000.hasIndirectPackets())
        {
          update = getString(R.string.status_update_app);
        }
        else
        {
          update = null;
        }
      }

      if (update != null)
      {
        this.updateText.setVisibility(View.VISIBLE);
        this.updateText.setText(update);
      }
      else
      {
        this.updateText.setVisibility(View.GONE);
        
        this.updateText.setText(R.string.status_update_web);
      }
                    
     // The meter is drawn last, so its early return for an unchanged width never skips the text
     // updates above.
     updateMeter(XA3000.getLevelRatio());
    }
  }
  
  
   // Draws the filled part of the meter over the empty meter image
   private void updateMeter(float ratio)
  {
    // Example with a 200 pixel wide image: ratio 0.5 rounds to 100, so the left 100 columns come
    // from the full image; 0.996 rounds to 199, and 199 + 1 >= 200 picks the full image; 0.002
    // rounds to 0 and picks the empty one.
    int width = this.meterEmptyBitmap.getWidth();
    int height = this.meterEmptyBitmap.getHeight();

    int pixels = Math.round(ratio * width);
    int nextPixels = pixels + 1;
   Bitmap bitmap;

    // An unchanged pixel count skips the redraw, including the bitmap copy below.
    if (this.lastMeterPx == pixels)
      return;
    this.lastMeterPx = pixels;
    
    if (ratio >= 1.0f || nextPixels >= width)
    {
      bitmap = this.meterFullBitmap;
    }
    else if (ratio <= 0.0f || pixels <= 0)
    {
      bitmap = this.meterEmptyBitmap;
    }
    else
    {
      Rect rect = new Rect(0, 0, pixels, height);
     // A mutable copy is drawn on, so the two decoded images are never changed and can be reused
     // on every update.
     bitmap = this.meterEmptyBitmap.copy(this.meterEmptyBitmap.getConfig(), true);
     Canvas canvas = new Canvas(bitmap);
      
      // Source and destination are the same rectangle, so the left part of the full image lands
      // exactly over the same columns of the empty one.
      canvas.drawBitmap(this.meterFullBitmap, rect, rect, null);
    }
    
    this.deviceImage.setImageBitmap(bitmap);
  }

  
   // Return true or false depending on whether the mute state may be toggled
  public final boolean canToggleMute(AmplifierDevice3 XA3000)
  {
    // If the amplifier is already muted there is nothing to do
    if (XA3000.hasMuteFlag())
      return false;
    
    // A null dim state is rejected here because onClick unboxes it when flipping the monitor.
    if (XA3000.getDim() == null)
      return false;

    // Otherwise follow the setting held by the control
    if (this.control != null)
    {
      // Once the device checks pass, the control's devices-mute setting decides; with no control
      // or no settings the answer is false.
      Settings settings = this.control.getMuteControl();
      if (settings != null)
        return settings.isDevicesMute();
    }

    return false;
  }
  
  
  
  // Applies the pending mode if mode 2 is set, otherwise sets mode 2
  public final void togglePowerMode(AmplifierDevice3 XA3000)
  {
    // Mode 2 is tied to the power text; a second tap while in mode 2 calls applyPendingMode
    // instead of setting the mode again.
    if (XA3000.isDisplayMode((byte) 2))
    {
      XA3000.applyPendingMode();
    }
    else
    {
      XA3000.setDisplayMode((byte) 2);
    }
  }
  
   // Applies the pending mode if mode 3 is set, otherwise sets mode 3
   public final void toggleTemperatureMode(AmplifierDevice3 XA3000)
  {
    // Mode 3 is tied to the temperature text and follows the same two-tap pattern as the power
    // text.
    if (XA3000.isDisplayMode((byte) 3))
    {
      XA3000.applyPendingMode();
    }
    else
    {
      XA3000.setDisplayMode((byte) 3);
    }
  }

}
