/*
 * Narrows the device held by BaseDeviceFragment to TrackerDevice, returning null for other types.
 * The factory picks the status fragment from the flags: exactly 0x0102 builds T1StatusFragment,
 * and any other value builds T1StatusFragment2.
 */
package ui.device;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.TrackerDevice;

public abstract class T1DeviceFragment extends BaseDeviceFragment
{
	public static TrackerDevice findDevice9(CHControl control, String deviceId)
	{
		Device2 device	= findDevice(control, deviceId);
		if ( device instanceof TrackerDevice )
		{
			return (TrackerDevice)device;
		}
		return null;
	}

	public static T1DeviceFragment newInstance(String deviceId, int deviceFlags)
	{
		T1DeviceFragment fragment;
		if ( deviceFlags == 0x0102 )
		{
			fragment	= new T1StatusFragment();
		}else{
			fragment	= new T1StatusFragment2();
		}

		// Whichever class is built, the id reaches it only through this argument bundle, under
		// "deviceIdentity".
		Bundle args	= new Bundle();
		args.putString("deviceIdentity", deviceId);
		fragment.setArguments(args);

		return fragment;
	}

	public TrackerDevice getDevice()
	{
		Device2 device	= super.getDevice5();
		if ( device instanceof TrackerDevice )
		{
			return (TrackerDevice)device;
		}
		return null;
	}
}
