/*
 * Collects a username and password for the account of one TorleniaDevice and starts the login
 * request. The constructor checks the device and manager, fills the fields from the account item,
 * and binds both the positive button and the keyboard Done action to login. login writes the typed
 * values back into the account item, then sends an AccountLoginCallback request to the device's
 * ContentDirectory service. That callback later reads the device, manager, listener and title
 * resource back through the static getters to report the result or to reopen the dialog.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;
import com.zalvavex.android.chcontrol.torlenia.TorleniaItem;
import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;

import java.net.URI;

import torlenia.TorleniaDevice;
import torlenia.BrowsableService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import ui.device.ResultCallback;
import dialog2.ControlDialog;

/**
 * Login dialog for the account held by a non-root TorleniaDevice. Only one instance is meant to be
 * visible at a time, tracked by AccountDialogHolder.
 */
public class TorleniaAccountDialog extends ControlDialog {
    public final static String TAG = "com.zalvavex.android.chcontrol.views.c";

    public static abstract class AccountDialogHolder {
        public static TorleniaAccountDialog current;
        /**
         * Clears the reference after dismissing, so a second call does nothing.
         */
        public static void dismissCurrent(){
            if (current != null) {
                current.dismiss();
            }
            current = null;
        }
        /**
         * Closes any dialog already shown before building the new one. If the constructor throws,
         * the error becomes a toast and no dialog is shown. The listener is set right after
         * construction, before show.
         */
        public static void showDialog(Context context, int titleRes, final TorleniaManager torleniaManager, final TorleniaDevice device, final ResultCallback listener) {
            if (current != null) {
                current.dismiss();
            }
            try {
                current = new TorleniaAccountDialog(context, titleRes, torleniaManager, device);
                current.setListener(listener);
                current.show();
            } catch (Exception e) {
                Toast.makeText(context, "Unable to process this account login.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Kept so AccountLoginCallback can reopen the dialog with the same title after a failed login.
     */
    public int titleRes;
    public TorleniaDevice device;
    public TorleniaManager torleniaManager;
    /**
     * Null until setListener is called. AccountLoginCallback skips the report when it is null but
     * still closes the dialog.
     */
    public ResultCallback listener;

    public TextView oauth2View;
    public EditText usernameField;
    public EditText passwordField;

    public Spinner accountTypeSpinner;

    /**
     * Throws before any view is set up if the device is null or root, the manager is null, or the
     * identity has no server item. A non-TorleniaDeviceIdentity identity fails the cast.
     */
    public TorleniaAccountDialog(Context context, int titleRes, TorleniaManager torleniaManager, TorleniaDevice device) {
        super(context);


        if (device == null) throw new NullPointerException("TorleniaDevice cannot be null");
        if (device.isRoot()) throw new IllegalArgumentException("TorleniaDevice cannot be root");
        if (torleniaManager == null) throw new NullPointerException("TorleniaManager cannot be null");
        final TorleniaItem account = device.getIdentity().getServer();

        if (account == null) throw new IllegalStateException("TorleniaDevice must have a valid account");


        // we can now prepare the dialog
        final TorleniaAccountDialog dialog = this;
        account.getType();
        // The username field starts from the account title and the password field from its
        // subtitle; login stores the typed values back in the same two places.
        final String initTitle = account.getTitle();
        final String initUsername = initTitle;
        final String initPassword = account.getSubtitle();

        setContentView(R.layout.torlenia_account_picker);

        this.titleRes = titleRes;
        setTitle(titleRes);

        this.device = device;
        this.torleniaManager = torleniaManager;
        this.listener = null;

        // The OAuth2 notice and the account type spinner are hidden, so only the username and
        // password fields are used.
        oauth2View = (TextView) findViewById(R.id.torleniaAccountOauth2);
        oauth2View.setVisibility(View.GONE);

        usernameField = (EditText) findViewById(R.id.torleniaAccountUsername);
        // A null or empty title leaves the field empty instead of setting blank text.
        if (initUsername!= null && !"".equals(initUsername)) {
            usernameField.setText(initUsername);
        }
        usernameField.setVisibility(View.VISIBLE);

        passwordField = (EditText) findViewById(R.id.torleniaAccountPassword);
        if (initPassword!= null && !"".equals(initPassword)) {
            passwordField.setText(initPassword);
        }
        passwordField.setVisibility(View.VISIBLE);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action submits. Other editor actions return false, so their
                // default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.login();
                    return true;
                }
                return false;
            }
        });

        accountTypeSpinner = (Spinner) findViewById(R.id.torleniaAccountType);
        accountTypeSpinner.setVisibility(View.GONE);

        // The positive button and the Done action both go through login, so they behave the same.
        setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.login, (dialogInterface, which) -> dialog.login());

        setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * AccountLoginCallback holds the dialog but reads its state through these static getters.
     */
    public static TorleniaDevice getDevice(final TorleniaAccountDialog dialog) {
        return dialog.device;
    }

    public static int getTitleRes(final TorleniaAccountDialog dialog) {
        return dialog.titleRes;
    }

    public static TorleniaManager getTorleniaManager(final TorleniaAccountDialog dialog) {
        return dialog.torleniaManager;
    }

    public static ResultCallback getListener(final TorleniaAccountDialog dialog) {
        return dialog.listener;
    }

    private void login() {

        // Login needs the host CHControl for its UPnP service. If the context does not resolve to
        // one, the dialog is closed on the main thread and nothing is sent.
        final Context context = getActivity(getContext());
        if (!(context instanceof CHControl)) {
            Log.w(TAG, "(" + this + ".login) no suitable activity recovered.");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TorleniaAccountDialog.AccountDialogHolder.dismissCurrent();
                }
            });

            return;
        }
        final CHControl control = (CHControl) context;

        // The typed values are written into the account item before the request. Both the success
        // path, which names a new item from the title, and the error path, which refills a new
        // dialog from it, therefore see them.
        device.getIdentity().getServer().setTitleAndSubtitle(usernameField.getText().toString(), passwordField.getText().toString());

        final Service service = device.findService(new UDAServiceType("ContentDirectory"));

        // Returns without any message when the device has no browsable ContentDirectory service
        // that offers a Request action; the dialog stays open.
        if (!(service instanceof BrowsableService) || service.getAction("Request") == null) return;
        final TorleniaAccountDialog dialog = this;

        final URI browseUri = ((BrowsableService) service).getBrowseUri();

        // The browse URI is passed as the action string, with createBundle false. The callback
        // also gets the host so it can reopen the dialog after an error.
        final AccountLoginCallback callback = new AccountLoginCallback(dialog, service, browseUri.toString(), Boolean.FALSE, control);
        // The request is handed to the control point. The dialog stays open until the callback
        // closes it.
        control.getUpnpService().getControlPoint().execute(callback);

    }
}
