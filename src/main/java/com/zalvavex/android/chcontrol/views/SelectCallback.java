/*
 * Logout request used to select a device. When the base logout handling returns TRUE, it posts a
 * SelectRunnable on the fragment's handler, which registers the device and refreshes the account
 * view.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Handler;
import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.json.JSONObject;

import torlenia.TorleniaDevice;
import torlenia.TorleniaError;

import com.zalvavex.android.chcontrol.torlenia.LogoutRequest;

public class SelectCallback extends LogoutRequest {
final UpnpLibraryFragment fragment;
final TorleniaDevice      device;

public SelectCallback(
        UpnpLibraryFragment fragment, Service service, TorleniaDevice device) {
    super(service);
    this.fragment = fragment;
    this.device = device;
}

@Override
public void reportError(ActionInvocation actionInvocation, TorleniaError error,
                           String description) {
    // Unlike RemoveCallback, an error here only logs and schedules no follow-up.
    Log.e(
            LogoutRequest.TAG,
            "(" + this
                    + ".onPopupItemClick) Can't retrieve: " + description);
}

@Override
public Boolean onResponse(
        ActionInvocation actionInvocation, JSONObject jsonObject,
        long callTime) {
    // Only a non-null TRUE from the base class posts the selection step. A null or FALSE result is
    // returned as is.
    Boolean result = super.onResponse(actionInvocation, jsonObject, callTime);
    if ((result != null) && result.booleanValue()) {
        Handler handler = UpnpLibraryFragment.getHandler(this.fragment);
        handler.post(new SelectRunnable(this));
        return Boolean.TRUE;
    }
    return result;
}
}
