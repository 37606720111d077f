/*
 * Posted when setting the next transport URI fails: it logs the library's message and passes the
 * tag to ActiveConnector.runAction instead of finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

public class SetNextUriFailure implements Runnable {
    public final SetNextAvTransportUriCallback callback;
    public final String defaultMsg;

    public SetNextUriFailure(SetNextAvTransportUriCallback avTransportUriCallback, String defaultMsg) {
        this.callback = avTransportUriCallback;
        this.defaultMsg = defaultMsg;
    }

    @Override
    public void run() {
        Log.e(ActiveConnector.TAG, "(setNextAVTransportURIAction) Can't retrieve: " + defaultMsg);
        ActiveConnector.runAction(callback.connector,callback.tag);
    }
}
