/*
 * Abstract device fragment that narrows the device found by identifier to DeviceController3 and
 * creates the concrete subclass for a device type. newInstance returns a DeviceI1aStatusFragment,
 * with udn stored under "deviceIdentity", for any type of 259 or more, and null for smaller types.
 * findController and getController both return null when the device is not a DeviceController3.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.DeviceController3;
import ui.device.BaseDeviceFragment;

public abstract class Type259AndUpFragment extends BaseDeviceFragment {

    /**
     * Static lookup usable before a fragment exists; a missing device and a device of another
     * class both give null.
     */
    public static DeviceController3 findController(CHControl chControl, String udn) {

        DeviceController3 controller;
        Device2 device;

        device = BaseDeviceFragment.findDevice(chControl, udn);

        if (device instanceof DeviceController3) {

            controller = (DeviceController3) device;
        }

        else {
            controller = null;
        }

        return controller;
    }

    public static Type259AndUpFragment newInstance(String udn, int dtype) {

        Type259AndUpFragment fragment = null;
        Bundle args;

        // Example: 259 and 300 both create the status fragment, while 258 leaves fragment null, so
        // no Bundle is built and null is returned.
        if (dtype >= 259) {
            fragment = new DeviceI1aStatusFragment();
        }

        if (fragment != null) {

            args = new Bundle();
            args.putString("deviceIdentity", udn);

            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * Same narrowing as findController, applied to the device the base fragment already holds.
     */
    public DeviceController3 getController() {

        DeviceController3 controller;
        Device2 device = super.getDevice5();

        if (device instanceof DeviceController3) {

            controller = (DeviceController3) device;
        }

        else {
            controller = null;
        }

        return controller;
    }
}
