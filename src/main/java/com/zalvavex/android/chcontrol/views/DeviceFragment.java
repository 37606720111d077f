/*
 * Resolves the device behind a page as a P10Device, giving null whenever the device found is
 * absent or of another kind, and creates pages whose only argument is the identity stored under
 * the "deviceIdentity" key.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.P10Device;
import ui.device.BaseDeviceFragment;

/**
 * A device page bound to a {@link P10Device}.
 */
abstract public class DeviceFragment extends BaseDeviceFragment {

    public static P10Device findP10Device(CHControl control, String ident) {
        Device2 fromBase = findDevice(control, ident);
        if (fromBase instanceof P10Device) {
            return (P10Device)fromBase;
        }
        return null;
    }

    /**
     * Always returns a DeviceP10StatusFragment, whatever subclass the caller expects.
     */
    static public DeviceFragment newInstance(String ident, int pageNb) {
        DeviceFragment fragment = new DeviceP10StatusFragment();
        Bundle args = new Bundle();
        args.putString("deviceIdentity", ident);
        fragment.setArguments(args);
        return fragment;
    }

    public P10Device getP10Device() {
        Device2 device = super.getDevice5();
        if (device instanceof P10Device) {
            return (P10Device)device;
        }
        return null;
    }

}
