/*
 * Posted after a successful Play; it ends the action by passing its tag to
 * ActiveConnector.finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

public class PlaySuccess implements Runnable {
    public final PlayCallback callback;

    public PlaySuccess(PlayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ActiveConnector.finishAction(callback.connector,callback.tag);
    }
}
