/*
 * Narrows the device held by BaseDeviceFragment to AmplifierDevice, returning null for other
 * types. The factory picks the status fragment from the flags: exactly 0x0102 builds
 * A1StatusFragment, and any other value builds A1StatusFragmentV0103.
 */
package ui.device;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.AmplifierDevice;
import device2.Device2;

public abstract class DeviceFragment extends BaseDeviceFragment
{
	public static AmplifierDevice findDevice10(CHControl control, String deviceId)
	{
		Device2 device	= findDevice(control, deviceId);
		if ( device instanceof AmplifierDevice )
		{
			return (AmplifierDevice)device;
		}
		return null;
	}

	public static DeviceFragment newInstance(String deviceId, int deviceFlags)
	{
		DeviceFragment fragment;
		if ( deviceFlags == 0x0102 )
		{
			fragment	= new A1StatusFragment();
		}else{
			fragment	= new A1StatusFragmentV0103();
		}

		// Whichever class is built, the id reaches it only through this argument bundle, under
		// "deviceIdentity".
		Bundle args	= new Bundle();
		args.putString("deviceIdentity", deviceId);
		fragment.setArguments(args);

		return fragment;
	}

	public AmplifierDevice getDevice()
	{
		Device2 device	= super.getDevice5();
		if ( device instanceof AmplifierDevice )
		{
			return (AmplifierDevice)device;
		}
		return null;
	}
}
