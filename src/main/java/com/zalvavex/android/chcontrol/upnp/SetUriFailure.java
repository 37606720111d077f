/*
 * Posted when setting the current transport URI fails: it logs the message and passes the tag to
 * runAction, leaving connector.expectedItem untouched.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

public class SetUriFailure implements Runnable {
    public final SetAvTransportUriCallback callback;
    public final String defaultMsg;

    public SetUriFailure(SetAvTransportUriCallback avTransportUriCallback, String defaultMsg) {
        this.callback = avTransportUriCallback;
        this.defaultMsg = defaultMsg;
    }

    @Override
    public void run() {
        Log.e(ActiveConnector.TAG, "(setAVTransportURIAction) Can't retrieve: " + defaultMsg);
        ActiveConnector.runAction(callback.connector,callback.tag);
    }
}
