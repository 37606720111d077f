/*
 * Handles a position reply on the connector's handler. It rewrites the track duration and relative
 * time into the formatted form that Duration produces, queues a SetPositionInfoTask carrying the
 * edited reply, and finishes the action. A null reply is logged, and its tag goes to runAction
 * instead.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

import org.jupnp.support.model.PositionInfo;

import app.browse.task.Duration;

public class PositionInfoReceived implements Runnable {
    public final GetPositionInfoCallback callback;
    public final PositionInfo positionInfo;


    public PositionInfoReceived(GetPositionInfoCallback callback, PositionInfo positionInfo) {
        this.callback = callback;
        this.positionInfo = positionInfo;
    }

    @Override
    public void run() {
        if (positionInfo != null) {
            // normalize the reported times, falling back to zero when they can't be parsed
            try {
                // Each field is handled in its own try block, so a bad track duration does not
                // stop the relative time from being rewritten. Both fields are changed in place on
                // the reply object before the task takes it.
                Duration d = Duration.parse(positionInfo.getTrackDuration());
                positionInfo.setTrackDuration(d.format());
            } catch (Exception e) {
                e.printStackTrace();
                positionInfo.setTrackDuration(Duration.parse("00:00:00").format());
            }
            try {
                Duration r = Duration.parse(positionInfo.getRelTime());
                positionInfo.setRelTime(r.format());
            } catch (Exception e) {
                e.printStackTrace();
                positionInfo.setRelTime(Duration.parse("00:00:00").format());
            }

            RetryTask rTask = callback.connector.new SetPositionInfoTask(positionInfo, false).setTag(callback.tag);
            // The task is executed only when enqueue returns true, yet finishAction below is
            // reached either way.
            if (ActiveConnector.getTaskQueue(callback.connector).enqueue(rTask)) {
                ActiveConnector.getTaskQueue(callback.connector).execute(rTask,true);
            }
            ActiveConnector.finishAction(callback.connector,callback.tag);
        } else {
            Log.e(ActiveConnector.TAG,"(getPositionInfoAction) positionInfo shouldn't be null. FAIL!");
            ActiveConnector.runAction(callback.connector,callback.tag);
        }
    }
}
