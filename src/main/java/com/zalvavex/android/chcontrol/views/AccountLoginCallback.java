/*
 * Handles the reply to the account login request that TorleniaAccountDialog sends. On success it
 * makes sure the device's Login service is marked logged in. On the main thread it then reports to
 * the dialog's listener: a new TorleniaItem for an account the TorleniaManager does not know yet,
 * or null for one it already holds. It then closes the dialog. On failure it closes the dialog and
 * opens a fresh one for the same device, so the login can be tried again.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;
import com.zalvavex.android.chcontrol.torlenia.TorleniaItem;
import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;
import com.zalvavex.android.chcontrol.torlenia.LoginRequest;
import com.zalvavex.android.chcontrol.torlenia.ServiceRequest;

import java.util.UUID;

import torlenia.TorleniaDevice;
import torlenia.TorleniaError;
import torlenia.LoginService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.json.JSONObject;

public class AccountLoginCallback extends ServiceRequest {
    private final TorleniaAccountDialog dialog;
    private final CHControl control;

    /**
     * The dialog is kept so that the device, manager, listener and title resource can be read back
     * through its static getters when the reply arrives. Control is the context used to reopen the
     * dialog after an error.
     */
    public AccountLoginCallback(final TorleniaAccountDialog dialog, final Service service, final String action, final Boolean createBundle, CHControl control) {
        super(service, action, createBundle);
        this.dialog = dialog;
        this.control =control;
    }

    @Override
    public Boolean onResponse(ActionInvocation actionInvocation, JSONObject json, long torleniaId) {

        // The Login service is looked up on the device held by the dialog. When there is none, the
        // dialog is closed and null is returned instead of true.
        final LoginService loginService = (LoginService) TorleniaAccountDialog.getDevice(dialog).findService(new UDAServiceType("Login"));
        if (loginService == null) {
            Log.w(CLASS_NAME, "(" + this + ".success) no suitable Login service found.");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TorleniaAccountDialog.AccountDialogHolder.dismissCurrent();
                }
            });
            return null;
        }

        // is it really useful ?
        if (!loginService.isLoggedIn()) {
            // The listing in the reply is handled only while the service is not logged in; once
            // setLoggedIn(true) has run, later replies skip it.
            LoginRequest.handleListing(loginService, json);
            loginService.setLoggedIn(true);
        }

        // Dialog and listener work is posted to the main looper because Android views must be
        // touched on the UI thread, and this reply may arrive on another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TorleniaAccountDialog.getListener(dialog) != null) {
                    final TorleniaItem account = TorleniaAccountDialog.getDevice(dialog).getIdentity().getServer();
                    final TorleniaManager torleniaManager = TorleniaAccountDialog.getTorleniaManager(dialog);

                    final TorleniaDevice existingDevice = torleniaManager.findDevice(account);
                    if (existingDevice == null) {
                        // the account is not known to the TorleniaManager yet, so a new item is built for it

                        String title = account.getTitle();
                        // The title falls back in turn from the account title, to the Login
                        // service token, to the first 8 characters of a random UUID, so the new
                        // item never gets a null or empty title.
                        if (title == null || "".equals(title)) {
                            title = loginService.getToken();
                            if (title == null || "".equals(title)) {
                                title = UUID.randomUUID().toString().substring(0, 8);
                            }
                        }

                        // The new item copies the account type and subtitle; the subtitle holds
                        // the password, since login() stores the typed password there.
                        final TorleniaItem platApp = new TorleniaItem(account.getType(), title, account.getSubtitle(), false);

                        TorleniaAccountDialog.getListener(dialog).onResult(dialog, platApp);

                    } else {
                        // An account already known to the manager is reported as a null result.
                        TorleniaAccountDialog.getListener(dialog).onResult(dialog, null);
                    }
                }
                // The dialog is closed whether or not a listener is set.
                TorleniaAccountDialog.AccountDialogHolder.dismissCurrent();

            }
        });
        return true;
    }

    @Override
    public void reportError(ActionInvocation actionInvocation, TorleniaError error, String errorMessage) {
        Log.e(CLASS_NAME, "(TorleniaAccountUserPassDialog) Can't retrieve: " + errorMessage);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TorleniaAccountDialog.AccountDialogHolder.dismissCurrent();
                // The new dialog is built from the same title resource, manager, device and
                // listener. Because login() wrote the typed username and password into the
                // account's title and subtitle, the constructor fills the fields with them again.
                TorleniaAccountDialog.AccountDialogHolder.showDialog(control, TorleniaAccountDialog.getTitleRes(dialog), TorleniaAccountDialog.getTorleniaManager(dialog), TorleniaAccountDialog.getDevice(dialog), TorleniaAccountDialog.getListener(dialog));
            }
        });
    }
}
