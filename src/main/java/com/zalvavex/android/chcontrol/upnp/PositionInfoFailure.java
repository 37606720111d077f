/*
 * Runs on the connector's handler when a position request fails: it logs the library's message and
 * passes the tag to ActiveConnector.runAction, not finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

public class PositionInfoFailure implements Runnable {
    public final GetPositionInfoCallback callback;
    public final String defaultMsg;

    public PositionInfoFailure(GetPositionInfoCallback getPositionInfoCallback, String defaultMsg) {
        this.callback = getPositionInfoCallback;
        this.defaultMsg = defaultMsg;
    }

    @Override
    public void run() {
        Log.e(ActiveConnector.TAG, "(getPositionInfoAction) Can't retrieve: " + defaultMsg);
        ActiveConnector.runAction(callback.connector,callback.tag);
    }
}
