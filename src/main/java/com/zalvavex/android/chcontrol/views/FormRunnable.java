/*
 * Deferred step that opens a form dialog for a parsed form reply. It is posted by ActionCallback2
 * on the fragment's handler.
 */
package com.zalvavex.android.chcontrol.views;

import org.jupnp.model.action.ActionInvocation;

import com.zalvavex.android.chcontrol.torlenia.TorleniaFormDialog;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser;

public class FormRunnable implements Runnable {
    final ActionCallback2           callback;
    final TorleniaJsonParser.FormPage form;
    final ActionInvocation invocation;
    final Runnable                  done;

    public FormRunnable(ActionCallback2 callback, TorleniaJsonParser.FormPage form,
                         ActionInvocation invocation, Runnable done){
        this.callback = callback;
        this.form = form;
        this.invocation = invocation;
        this.done = done;
    }

    /**
     * The service comes from the invocation, not from the callback. The refresh runnable is passed
     * on to the dialog holder rather than run here.
     */
    @Override
    public void run() {
        TorleniaFormDialog.FormDialogHolder.show2(
                UpnpLibraryFragment.getControl(
                        this.callback.fragment),
                this.form, this.invocation
                        .getAction().getService(),
                this.callback.controlPoint,
                this.done);
    }
}
