/*
 * Base for device pages. It holds the device a page shows and looks devices up by id through the
 * control. Its BACK handler returns false.
 */
package ui.device;

import androidx.fragment.app.Fragment;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;

import playlist2.BackHandler;

public abstract class BaseDeviceFragment extends Fragment
  implements BackHandler
{
  public Device2 device = null;
  
  
  
  
  public static Device2 findDevice(CHControl control, String uid)
  {
    Device2 device = null;
    // The lookup runs only with an id, a control and a bound service; otherwise the result stays
    // null.
    if (uid != null && control != null && control.isServiceBound())
      device = control.getPlaybackControl().findById(uid);
    
    return device;
  }
  
  
  

  
  /**
   * Device pages do not consume BACK.
   */
  @Override
  public boolean handleBackPressed()
  {
    return false;
  }


  public abstract void refreshView();

  // Manage the device pointer
  public Device2 getDevice5()
  {
    return this.device;
  }
  
  public void setDevice(Device2 device)
  {
    this.device = device;
  }
  
}
