/*
 * Handles a media-info reply on the connector's handler by queuing and executing a
 * SetMediaInfoTask with the reply, then finishing the action. A null reply is logged, and its tag
 * goes to runAction instead.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

import org.jupnp.support.model.MediaInfo;

public class MediaInfoReceived implements Runnable {
    public final GetMediaInfoCallback callback;
    public final MediaInfo mediaInfo;

    public MediaInfoReceived(GetMediaInfoCallback callback, MediaInfo mediaInfo) {
        this.callback = callback;
        this.mediaInfo = mediaInfo;
    }

    @Override
    public void run() {
        if (mediaInfo!=null) {
            // The task is an inner class of the connector, so it is built from callback.connector,
            // and it carries the action's tag.
            RetryTask rTask = callback.connector.new SetMediaInfoTask(mediaInfo).setTag(callback.tag);
            ActiveConnector.getTaskQueue(callback.connector).enqueue(rTask);
            ActiveConnector.getTaskQueue(callback.connector).execute(rTask,true);
            ActiveConnector.finishAction(callback.connector,callback.tag);
        } else {
            Log.e(ActiveConnector.TAG,"(getMediaInfoAction) mediaInfo shouldn't be null. FAIL!");
            ActiveConnector.runAction(callback.connector,callback.tag);
        }
    }
}
