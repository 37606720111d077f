/*
 * Posted when TorleniaRealUrlCallback cannot resolve a URL; after logging under
 * ServiceRequest.CLASS_NAME, it chooses a path by error code.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

import com.zalvavex.android.chcontrol.torlenia.ServiceRequest;

import torlenia.TorleniaError;

public class RealUrlFailure implements Runnable {
    public final TorleniaRealUrlCallback callback;
    public final String error;
    public final TorleniaError errorCode;

    public RealUrlFailure(TorleniaRealUrlCallback torleniaRealUrlCallback, String errorMsg, TorleniaError errorCode) {
        this.callback = torleniaRealUrlCallback;
        this.error=errorMsg;
        this.errorCode=errorCode;
    }

    @Override
    public void run() {
        Log.e(ServiceRequest.CLASS_NAME, "(getTorleniaRealURLAction) Can't retrieve: " + error);
        // SERVICE_INVALID_CREDENTIALS goes to the connector's onActionFailure with code 1. Every
        // other code, including the SUCCESS_FAILED raised for a reply without a usable URL, goes
        // to runAction.
        if (errorCode == TorleniaError.SERVICE_INVALID_CREDENTIALS) {
            callback.connector.onActionFailure(callback.tag,1);
        } else {
            ActiveConnector.runAction(callback.connector,callback.tag);
        }
    }
}
