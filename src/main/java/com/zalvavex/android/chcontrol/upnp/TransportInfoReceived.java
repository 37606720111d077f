/*
 * Handles a transport-info reply on the connector's handler. It logs the reply, queues and
 * executes a SetTransportInfoTask with it under the action's tag, and then finishes the action.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

import org.jupnp.support.model.TransportInfo;

public class TransportInfoReceived implements Runnable {
    public final GetTransportInfoCallback callback;
    public final TransportInfo transportInfo;

    public TransportInfoReceived(GetTransportInfoCallback getTransportInfoCallback, TransportInfo transportInfo) {
        this.callback = getTransportInfoCallback;
        this.transportInfo = transportInfo;
    }

    @Override
    public void run() {
        // String.valueOf lets a null reply be logged as the text null instead of throwing.
        Log.i(ActiveConnector.TAG, "(getTransportInfoAction) Get transportInfo: " + String.valueOf(transportInfo));
        RetryTask rTask = callback.connector.new SetTransportInfoTask(transportInfo).setTag(callback.tag);
        ActiveConnector.getTaskQueue(callback.connector).enqueue(rTask);
        ActiveConnector.getTaskQueue(callback.connector).execute(rTask, true);
        ActiveConnector.finishAction(callback.connector,callback.tag);
    }
}
