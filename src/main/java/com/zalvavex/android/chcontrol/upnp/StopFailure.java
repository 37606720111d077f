/*
 * Posted after a failed Stop: logs the library's message and passes the tag to
 * ActiveConnector.runAction rather than finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

public class StopFailure implements Runnable {
    public final StopCallback callback;
    public final String defaultMsg;

    public StopFailure(StopCallback playCallback, String defaultMsg) {
        this.callback = playCallback;
        this.defaultMsg = defaultMsg;
    }

    @Override
    public void run() {
        Log.e(ActiveConnector.TAG,"(stopAction) failed: " + defaultMsg);
        ActiveConnector.runAction(callback.connector,callback.tag);
    }
}
