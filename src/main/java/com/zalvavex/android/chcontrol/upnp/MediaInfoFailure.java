/*
 * Runs on the connector's handler after a failed media-info request: it logs the library's message
 * and hands the action's tag to ActiveConnector.runAction rather than finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

public class MediaInfoFailure implements Runnable {
    public final GetMediaInfoCallback callback;
    public final String defaultMsg;

    public MediaInfoFailure(GetMediaInfoCallback getMediaInfoCallback, String defaultMsg) {
        this.callback = getMediaInfoCallback;
        this.defaultMsg = defaultMsg;
    }

    @Override
    public void run() {
        Log.e(ActiveConnector.TAG, "(getMediaInfoAction) Can't retrieve: " + defaultMsg);
        ActiveConnector.runAction(callback.connector,callback.tag);
    }
}
