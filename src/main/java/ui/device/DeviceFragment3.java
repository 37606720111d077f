/*
 * Looks up devices through the base fragment and narrows them to AmplifierDevice3, giving null for
 * any other type. It also builds the concrete fragment for a device and passes the identity in its
 * arguments under "deviceIdentity".
 */
package ui.device;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.AmplifierDevice3;
import device2.Device2;

public abstract class DeviceFragment3 extends BaseDeviceFragment {

	public static AmplifierDevice3 findDevice12(CHControl control, String deviceIdentity) {
		Device2 device = findDevice(control, deviceIdentity);
		if (device instanceof AmplifierDevice3)
			return (AmplifierDevice3)device;
		else
			return null;
	}

	public static DeviceFragment3 newInstance(String deviceIdentity, int deviceType) {
		DeviceFragment3 fragment;
		// Type 258 selects the status fragment; every other value, including unknown ones, gets
		// the key fragment.
		if (deviceType == 258)
			fragment = new DeviceM1StatusFragment();
		else
			fragment = new DeviceM1StatusKeyFragment();
		Bundle args = new Bundle();
		args.putString("deviceIdentity", deviceIdentity);
		fragment.setArguments(args);
		return fragment;
	}
	
	public AmplifierDevice3 getDevice() {
		Device2 device = super.getDevice5();
		return (device instanceof AmplifierDevice3) ? (AmplifierDevice3)device : null;
	}

}
