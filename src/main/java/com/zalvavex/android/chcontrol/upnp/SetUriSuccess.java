package com.zalvavex.android.chcontrol.upnp;

/**
 * Runs on the connector's handler after the renderer accepted the URI.
 */
public class SetUriSuccess implements Runnable {
    public final SetAvTransportUriCallback callback;

    public SetUriSuccess(SetAvTransportUriCallback avTransportUriCallback) {
        this.callback = avTransportUriCallback;
    }

    @Override
    public void run() {
        // The item the renderer's reports are checked against changes only on success, and it is
        // set before the action is finished.
        callback.connector.expectedItem = callback.item;
        ActiveConnector.finishAction(callback.connector,callback.tag);
    }
}
