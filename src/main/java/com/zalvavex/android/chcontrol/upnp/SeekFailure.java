/*
 * Runs after a failed seek: it logs the message, then queues and executes a GetPositionInfoTask
 * under the same tag so that the connector asks for the actual position again. Only after that
 * does it pass the tag to runAction.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

public class SeekFailure implements Runnable {
    public final SeekCallback callback;
    public final String defaultMsg;

    public SeekFailure(SeekCallback seekCallback, String defaultMsg) {
        this.callback = seekCallback;
        this.defaultMsg = defaultMsg;
    }

    @Override
    public void run() {
        Log.e(ActiveConnector.TAG, "(seekAction) failed: " + defaultMsg);
        RetryTask rTask = callback.connector.new GetPositionInfoTask().setTag(callback.tag);
        ActiveConnector.getTaskQueue(callback.connector).enqueue(rTask);
        ActiveConnector.getTaskQueue(callback.connector).execute(rTask, true);
        ActiveConnector.runAction(callback.connector,callback.tag);
    }
}
