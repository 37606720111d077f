/*
 * Posted after a failed Pause: logs the library's message and passes the tag to
 * ActiveConnector.runAction, while PauseSuccess is the path that calls finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

public class PauseFailure implements Runnable {
    public final PauseCallback callback;
    public final String defaultMsg;

    public PauseFailure(PauseCallback playCallback, String defaultMsg) {
        this.callback = playCallback;
        this.defaultMsg = defaultMsg;
    }

    @Override
    public void run() {
        Log.e(ActiveConnector.TAG, "(pauseAction) failed: " + defaultMsg);
        ActiveConnector.runAction(callback.connector,callback.tag);
    }
}
