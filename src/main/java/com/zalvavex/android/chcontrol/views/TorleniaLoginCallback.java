/*
 * Completes the request sent by the picker's login(). It holds the picker, the account device and
 * the host, so the result can be acted on after login() returns. Success marks the device's Login
 * service logged in, handling the listing only on the first success, and reports an item naming
 * the account to the picker's listener; failure reopens a login dialog. Both outcomes post their
 * dialog work to the main looper.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;
import com.zalvavex.android.chcontrol.torlenia.TorleniaItem;
import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;
import com.zalvavex.android.chcontrol.torlenia.LoginRequest;
import com.zalvavex.android.chcontrol.torlenia.ServiceRequest;

import java.util.UUID;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.json.JSONObject;

import torlenia.TorleniaDevice;
import torlenia.TorleniaError;
import torlenia.LoginService;

/**
 * Handles the response of the request sent on login, and reports the account to the
 * listener of the dialog.
 */
public class TorleniaLoginCallback extends ServiceRequest {

    @NonNull
    public final TorleniaAccountPickerDialog dialog;

    @NonNull
    public final TorleniaDevice device;

    @NonNull
    public final CHControl control;

    /**
     * The dialog is read later only through TorleniaAccountPickerDialog's static accessors, for
     * its title, manager and listener.
     */
    public TorleniaLoginCallback(@NonNull TorleniaAccountPickerDialog dialog, Service service, String requestUrl, Boolean async, @NonNull TorleniaDevice device, @NonNull CHControl control) {
        super(service, requestUrl, async);
        this.dialog = dialog;
        this.device = device;
        this.control = control;
    }

    @Override
    public void reportError(ActionInvocation invocation, TorleniaError e, String message) {
        Log.e(CLASS_NAME, "(TorleniaAccountPickerDialog) Can't retrieve: " + message);
        // On failure, the picker is dismissed on the main thread and login is reopened for the
        // same type. QOBUZ gets the picker prefilled from the server item; TIDAL gets
        // TorleniaLoginDialog for this device; any other type reopens nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Dismiss this dialog and show one again for the current item.
            TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.dismissCurrent();
            // Reads the server item after dismissal; the dialog that reopens depends on that
            // item's type, not on the spinner choice.
            TorleniaDeviceIdentity id = device.getIdentity();
            TorleniaItem item = id.getServer();
            if (item.getType() == TorleniaManager.Type.QOBUZ) {
                TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.showDialog(control, TorleniaAccountPickerDialog.getTitleResId(dialog), TorleniaAccountPickerDialog.getManager(dialog), item, TorleniaAccountPickerDialog.getListener(dialog));
            } else if (item.getType() == TorleniaManager.Type.TIDAL) {
                TorleniaLoginDialog.DialogHolder.showDialog(control, TorleniaAccountPickerDialog.getTitleResId(dialog), TorleniaAccountPickerDialog.getManager(dialog), device, TorleniaAccountPickerDialog.getListener(dialog));
            }
        });
    }

    @Override
    public Boolean onResponse(ActionInvocation invocation, @NonNull JSONObject json, long id) {
        // The cast expects the service found under "Login" to be a LoginService; a missing service
        // logs, posts dismissal and returns null rather than TRUE.
        LoginService loginService = (LoginService) device.findService(new UDAServiceType("Login"));
        if (loginService == null) {
            Log.w(CLASS_NAME, "(" + this + ".success) no suitable Login service found.");
            new Handler(Looper.getMainLooper()).post(() -> {
                TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.dismissCurrent();
            });
            return null;
        }
        // The listing is parsed and the flag set only once; later responses skip straight to
        // reporting the result.
        if (!loginService.isLoggedIn()) {
            LoginRequest.handleListing(loginService, json);
            loginService.setLoggedIn(true);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TorleniaAccountPickerDialog.getListener(dialog) != null) {
                TorleniaDeviceIdentity identity = device.getIdentity();
                TorleniaItem item = identity.getServer();
                String deviceToken = item.getTitle();
                // The item's title is the first choice for the reported name; for example, an
                // empty title and a null token give the first eight hex digits of a random UUID,
                // the part before its first hyphen.
                if (deviceToken == null || "".equals(deviceToken)) {
                    // Fall back to the login token, then to a short random id.
                    deviceToken = loginService.getToken();
                    if (deviceToken == null || "".equals(deviceToken)) {
                        deviceToken = UUID.randomUUID().toString().substring(0, 8);
                    }
                }
                // The reported item keeps the server's type and subtitle and changes only the
                // title.
                TorleniaItem ref = new TorleniaItem(item.getType(), deviceToken, item.getSubtitle(), false);
                TorleniaAccountPickerDialog.getListener(dialog).onResult(dialog, ref);
            }
            // Dismissal follows the listener call in the same posted task, so the listener runs
            // while the picker is still current.
            TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.dismissCurrent();
        });
        return Boolean.TRUE;
    }

}
