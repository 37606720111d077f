/*
 * Deferred step that browses the node currently held in the UPnP manager's cache again, with the
 * flag set to true.
 */
package com.zalvavex.android.chcontrol.views;

public class RefreshRunnable implements Runnable {
    final ActionCallback2 callback;

    public RefreshRunnable(ActionCallback2 callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        // The current node is read when run() executes, not when the runnable is created.
        UpnpLibraryFragment.browseNode(
                this.callback.fragment,
                this.callback.upnpManager
                        .getCache().getCurrent(),
                true);
    }
}
