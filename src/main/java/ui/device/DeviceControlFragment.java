/*
 * Picks a status fragment by device type and passes it the device identity through its argument
 * bundle. It also narrows a looked-up device to the settings controller type, returning null when
 * the device is not one.
 */
package ui.device;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.DeviceSettings3;

public abstract class DeviceControlFragment extends BaseDeviceFragment {

	public static DeviceControlFragment newInstance(String deviceIdentity, int deviceType) {
		final DeviceControlFragment myf;
		// Device type 258 gets its own fragment
		if (deviceType == 258) {
			myf = new D1StatusFragment();
		} else {
			myf = new D1StatusFragment2();
		}

		Bundle args = new Bundle();
		args.putString("deviceIdentity", deviceIdentity);
		myf.setArguments(args);
		return myf;
	}

	/**
	 * A null result from findDevice also fails instanceof, so an unknown identity yields null
	 * here.
	 */
	public static DeviceSettings3 findController(CHControl chcontrol, String deviceIdentity) {
		Device2 device2;
		if ((device2 = findDevice(chcontrol, deviceIdentity)) instanceof DeviceSettings3) {
			return (DeviceSettings3) device2;
		}
		return null;
	}

	public DeviceSettings3 getController() {
		final Device2 device = super.getDevice5();
		if (device instanceof DeviceSettings3) {
			return (DeviceSettings3) device;
		}
		return null;
	}
}
