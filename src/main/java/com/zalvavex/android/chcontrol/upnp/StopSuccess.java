/*
 * Posted after a successful Stop; it ends the action by passing its tag to
 * ActiveConnector.finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

public class StopSuccess implements Runnable {
    public final StopCallback callback;

    public StopSuccess(StopCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ActiveConnector.finishAction(callback.connector, callback.tag);
    }
}
