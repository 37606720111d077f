/*
 * Abstract device fragment that narrows the device found by identifier to DeviceController2 and
 * creates the concrete subclass for a device type. newInstance returns a DeviceStatusFragment5,
 * with udn stored under "deviceIdentity", only for type 259 and null for every other type.
 * findController and getController both return null when the device is not a DeviceController2.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.DeviceController2;
import ui.device.BaseDeviceFragment;

public abstract class Type259Fragment extends BaseDeviceFragment {

    /**
     * Static lookup usable before a fragment exists; a missing device and a device of another
     * class both give null.
     */
    public static DeviceController2 findController(CHControl chControl, String udn) {

        DeviceController2 controller;
        Device2 device;

        device = BaseDeviceFragment.findDevice(chControl, udn);

        if (device instanceof DeviceController2) {

            controller = (DeviceController2) device;
        }

        else {
            controller = null;
        }

        return controller;
    }

    public static Type259Fragment newInstance(String udn, int dtype) {

        Type259Fragment fragment = null;
        Bundle args;

        // Only exactly 259 matches: 260 gives null here, while Type259AndUpFragment accepts it.
        if (dtype == 259) {
            fragment = new DeviceStatusFragment5();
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
    public DeviceController2 getController() {

        DeviceController2 controller;
        Device2 device = super.getDevice5();

        if (device instanceof DeviceController2) {

            controller = (DeviceController2) device;
        }

        else {
            controller = null;
        }

        return controller;
    }
}
