/*
 * Deferred step that shows a parsed message reply as a long toast and then runs the refresh step
 * it was given.
 */
package com.zalvavex.android.chcontrol.views;

import android.widget.Toast;

import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser;

public class MessageRunnable implements Runnable{
    final ActionCallback2            callback;
    final TorleniaJsonParser.MessagePage message;
    final Runnable                   done;

    public MessageRunnable(ActionCallback2 callback, TorleniaJsonParser.MessagePage message,
                           Runnable done){
        this.callback = callback;
        this.message = message;
        this.done = done;
    }


    @Override
    public void run() {
        // A null message skips the toast, but the refresh below still runs.
        if (this.message != null) {
            Toast.makeText(
                    UpnpLibraryFragment.getControl(
                            this.callback.fragment),
                    this.message.getDescriptionOrTitle(),
                    Toast.LENGTH_LONG)
                    .show();
        }
        this.done.run();
    }
}
