/*
 * Base for P1 status fragments. It builds the subclass that matches a product id, with the device
 * identity in its arguments. It also narrows a device, whether found by identity or held by the
 * base class, to P1Device, returning null for any other type.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.P1Device;
import ui.device.BaseDeviceFragment;

public abstract class DeviceStatusFragment extends BaseDeviceFragment {


	public static P1Device findDevice3(final CHControl control, final String deviceIdentity) {
		final Device2 device2 = findDevice(control, deviceIdentity);
		if (device2 instanceof P1Device) {
			return (P1Device) device2;
		}
		return null;
	}

	public static DeviceStatusFragment create(final String identity, final int productId) {
		final DeviceStatusFragment fragment;
		// product id 258 gets the first status layout, every other one the second
		if (productId == 258) {
			fragment = new DeviceP1StatusFragment();
		} else {
			fragment = new DeviceP1StatusFragmentV2();
		}
		final Bundle args = new Bundle();
		// Stored under the deviceIdentity key, the same key DeviceP10StatusFragment reads back in
		// onCreateView.
		args.putString("deviceIdentity", identity);
		fragment.setArguments(args);
		return fragment;
	}

	public P1Device getDevice3() {
		final Device2 device2 = super.getDevice5();
		if (device2 instanceof P1Device) {
			return (P1Device) device2;
		}
		return null;
	}

}
