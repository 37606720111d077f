/*
 * After a successful seek, queues and executes a GetPositionInfoTask tagged like the seek so the
 * new position is fetched, then finishes the action.
 */
package com.zalvavex.android.chcontrol.upnp;

public class SeekSuccess implements Runnable {
    public final SeekCallback callback;

    public SeekSuccess(SeekCallback seekCallback) {
        this.callback = seekCallback;
    }

    @Override
    public void run() {
        RetryTask rTask = callback.connector.new GetPositionInfoTask().setTag(callback.tag);
        ActiveConnector.getTaskQueue(callback.connector).enqueue(rTask);
        ActiveConnector.getTaskQueue(callback.connector).execute(rTask, true);
        ActiveConnector.finishAction(callback.connector, callback.tag);
    }
}
