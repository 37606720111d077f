/*
 * Posted after a failed Play: logs the library's message and passes the tag to
 * ActiveConnector.runAction instead of finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

public class PlayFailure implements Runnable {
    public final PlayCallback callback;
    public final String defaultMsg;

    public PlayFailure(PlayCallback playCallback, String defaultMsg) {
        this.callback = playCallback;
        this.defaultMsg = defaultMsg;
    }

    @Override
    public void run() {
        Log.e(ActiveConnector.TAG,"(playAction) failed: " + defaultMsg);
        ActiveConnector.runAction(callback.connector,callback.tag);
    }
}
