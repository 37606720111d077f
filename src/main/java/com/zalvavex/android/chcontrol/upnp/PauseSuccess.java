/*
 * Posted after a successful Pause; it reports the action finished by passing its tag to
 * ActiveConnector.finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

public class PauseSuccess implements Runnable {
    public final PauseCallback callback;

    public PauseSuccess(PauseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ActiveConnector.finishAction(callback.connector, callback.tag);
    }
}
