/*
 * Stores the resolved URL on the item through setCustomTitle and only then finishes the action, so
 * the item is already updated when finishAction is called.
 */
package com.zalvavex.android.chcontrol.upnp;

public class RealUrlSuccess implements Runnable {
    public final TorleniaRealUrlCallback callback;
    public final String url;

    public RealUrlSuccess(TorleniaRealUrlCallback torleniaRealUrlCallback, String url) {
        this.callback = torleniaRealUrlCallback;
        this.url=url;
    }

    @Override
    public void run() {
        callback.item.setCustomTitle(url);
        ActiveConnector.finishAction(callback.connector,callback.tag);
    }
}
