/*
 * Abstract device fragment that finds a device by its identifier, exposes it as a DeviceSettings,
 * and creates the concrete subclass for a device type. newInstance picks DeviceListener2 for type
 * 258 and DeviceC1StatusFragment for every other type, then stores udn under "deviceIdentity" in
 * the arguments Bundle. findController and getController return null when the device is not a
 * DeviceSettings.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.DeviceSettings;
import ui.device.BaseDeviceFragment;

public abstract class DeviceFragment3 extends BaseDeviceFragment {

    /**
     * Static lookup usable before any fragment exists; a missing device and a device of another
     * class both give null.
     */
    public static DeviceSettings findController(CHControl chControl, String udn) {

        DeviceSettings controller;
        Device2 device;

        device = BaseDeviceFragment.findDevice(chControl, udn);

        if (device instanceof DeviceSettings) {

            controller = (DeviceSettings) device;
        }

        else {
            controller = null;
        }

        return controller;
    }

    public static DeviceFragment3 newInstance(String udn, int dtype) {

        DeviceFragment3 fragment;
        Bundle args;

        // Only 258 selects the listener fragment; any other value, unknown ones included, falls
        // back to the status fragment, so this method never returns null.
        if (dtype == 258) {
            fragment = new DeviceListener2();
        }

        else {
            fragment = new DeviceC1StatusFragment();
        }

        args = new Bundle();
        args.putString("deviceIdentity", udn);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same narrowing as findController, applied to the device the base fragment already holds.
     */
    public DeviceSettings getController() {

        DeviceSettings controller;
        Device2 device = super.getDevice5();

        if (device instanceof DeviceSettings) {

            controller = (DeviceSettings) device;
        }

        else {
            controller = null;
        }

        return controller;
    }
}
