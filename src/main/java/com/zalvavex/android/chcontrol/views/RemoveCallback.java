/*
 * Logout request that removes a device locally. On a true response from the base logout handling
 * it posts a RemoveRunnable. On an error it posts a RemoveFailedRunnable. Both runnables are
 * posted on the fragment's handler.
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

public class RemoveCallback extends LogoutRequest {
final UpnpLibraryFragment fragment;
final TorleniaDevice      device;

public RemoveCallback(
        UpnpLibraryFragment fragment, Service service, TorleniaDevice device) {
    super(service);
    this.fragment = fragment;
    this.device = device;
}

@Override
public void reportError(ActionInvocation actionInvocation, TorleniaError error,
                           String description) {
    // The error is logged, and local removal is still scheduled through RemoveFailedRunnable.
    Log.e(
            LogoutRequest.TAG,
            "(" + this
                    + ".onPopupItemClick) Can't retrieve: " + description);
    Handler handler = UpnpLibraryFragment.getHandler(this.fragment);
    handler.post(new RemoveFailedRunnable(this));
}

@Override
public Boolean onResponse(
        ActionInvocation actionInvocation, JSONObject jsonObject,
        long callTime) {
    // The base class interprets the reply first. Only a non-null TRUE triggers removal.
    Boolean result = super.onResponse(actionInvocation, jsonObject, callTime);
    if ((result != null) && result.booleanValue()) {
        Handler handler = UpnpLibraryFragment.getHandler(this.fragment);
        handler.post(new RemoveRunnable(this));
        return Boolean.TRUE;
    }
    // A null or FALSE result is returned unchanged, and nothing is posted.
    return result;
}
}
