/*
 * Posted when the next transport URI is accepted; it ends the action by passing its tag to
 * ActiveConnector.finishAction.
 */
package com.zalvavex.android.chcontrol.upnp;

public class SetNextUriSuccess implements Runnable {
    public final SetNextAvTransportUriCallback callback;

    public SetNextUriSuccess(SetNextAvTransportUriCallback avTransportUriCallback) {
        this.callback = avTransportUriCallback;
    }

    @Override
    public void run() {
        ActiveConnector.finishAction(callback.connector,callback.tag);
    }
}
