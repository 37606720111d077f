/*
 * Abstract fragment base that narrows device lookups to M10Device: the static and instance lookups
 * both return null for any other device type. The factory builds an M10StatusFragment that carries
 * the device identity in its arguments.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.M10Device;
import ui.device.BaseDeviceFragment;

public abstract class PageView0 extends BaseDeviceFragment
{

    public static M10Device findDevice2(CHControl control, String deviceIdentity)
    {
        Device2 device = findDevice(control, deviceIdentity);
        // instanceof is false for null, so a missing device and a device of another type both end
        // up as null.
        if(device instanceof M10Device) {
            return (M10Device) device;
        }
        else {
            return null;
        }
    }

    public static PageView0 newInstance(String deviceIdentity, int id)
    {
        // The concrete M10StatusFragment is returned as a PageView0. Only the identity goes into
        // the bundle.
        M10StatusFragment playerFragment = new M10StatusFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceIdentity", deviceIdentity);

        playerFragment.setArguments(bundle);
        return playerFragment;
    }

    public M10Device getDevice2()
    {
        Device2 device = super.getDevice5();
        // The same narrowing as findDevice2, applied to the device the base fragment already
        // holds.
        if(device instanceof M10Device) {
            return (M10Device) device;
        }
        return null;
    }

}
