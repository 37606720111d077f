/*
 * Base for amplifier-device fragments. It narrows the generic Device2 from BaseDeviceFragment to
 * AmplifierDevice2, returning null for any other type. Its factory always builds an
 * A15StatusFragment.
 */
package ui.device;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.AmplifierDevice2;
import device2.Device2;

public abstract class A15DeviceFragment extends BaseDeviceFragment
{
	public static AmplifierDevice2 findDevice8(CHControl control, String deviceId)
	{
		Device2 device	= findDevice(control, deviceId);
		if ( device instanceof AmplifierDevice2 )
		{
			return (AmplifierDevice2)device;
		}
		return null;
	}

	public static A15DeviceFragment newInstance(String deviceId, int deviceFlags)
	{
		A15DeviceFragment fragment	= new A15StatusFragment();
		
		Bundle args	= new Bundle();
		// The id is handed over only through this bundle, and onCreateView reads it back under the
		// same key.
		args.putString("deviceIdentity", deviceId);
		fragment.setArguments(args);

		return fragment;
	}

	public AmplifierDevice2 getDevice()
	{
		Device2 device	= super.getDevice5();
		if ( device instanceof AmplifierDevice2 )
		{
			return (AmplifierDevice2)device;
		}
		return null;
	}
}
