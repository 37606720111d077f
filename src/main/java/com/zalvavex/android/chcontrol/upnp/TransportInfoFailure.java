/*
 * Runs on the connector's handler when a transport-info request fails: logs the message and passes
 * the tag to ActiveConnector.runAction instead of finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

public class TransportInfoFailure implements Runnable {
    public final GetTransportInfoCallback callback;
    public final String defaultMsg;

    public TransportInfoFailure(GetTransportInfoCallback getTransportInfoCallback, String defaultMsg) {
        this.callback = getTransportInfoCallback;
        this.defaultMsg = defaultMsg;
    }

    @Override
    public void run() {
        Log.e(ActiveConnector.TAG, "(getTransportInfoAction) Can't retrieve: " + defaultMsg);
        ActiveConnector.runAction(callback.connector,callback.tag);
    }
}
