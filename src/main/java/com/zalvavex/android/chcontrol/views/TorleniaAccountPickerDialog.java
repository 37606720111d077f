/*
 * Collects credentials for one account type picked from a spinner and starts a login for it.
 * login() builds a TorleniaItem from the fields, finds or creates its device in the
 * TorleniaManager, and sends a request through the UPnP control point; TorleniaLoginCallback
 * handles the answer or error. TorleniaAccountPickerHelper keeps the dialog shown through it in a
 * static field. showDialog dismisses the previous dialog before showing a new one, the failure
 * paths post dismissCurrent to the main looper, and onStop clears the field when it still points
 * at the stopped dialog.
 */
package com.zalvavex.android.chcontrol.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.torlenia.TorleniaItem;
import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;

import dialog2.ControlDialog;
import ui.device.ResultCallback;
import torlenia.TorleniaDevice;
import torlenia.BrowsableService;

/**
 * A dialog that asks login and password to be set for an {@link TorleniaDevice}.
 */
public class TorleniaAccountPickerDialog extends ControlDialog {

    public static final String LOG_TAG = "com.zalvavex.android.chcontrol.views.b";

    @StringRes
    public int titleResId;
    public TorleniaManager manager;
    /**
     * Null until setListener is called; with no listener, a successful login only dismisses the
     * dialog.
     */
    @Nullable
    public ResultCallback listener = null;

    // setup/login controls.
    @Nullable
    public TextView oauth2View = null;
    @Nullable
    public EditText usernameField = null;
    @Nullable
    public EditText passwordField = null;
    @Nullable
    public Spinner typeSpinner = null;

    /**
     * This is the main constructor of this dialog.
     * @param context a non-null CHControl activity.
     * @param resId a non-null string resource of the title.
     * @param aManager a non-null TorleniaManager.
     * @param types a non-null list of supported TorleniaTypes.
     * @param username a (editable) login username.
     * @param password a (editable) login password.
     */
    public TorleniaAccountPickerDialog(@NonNull Context context, @StringRes int resId, @NonNull TorleniaManager aManager, @NonNull TorleniaManager.Type[] types, @Nullable String username, @Nullable String password) {
        // Arguments are checked before any view exists: a null or empty types array or a null
        // manager throws, and showDialog turns such throws into a toast.
        super(context);
        if (types == null) {
            throw new NullPointerException("TorleniaManager.Type[] cannot be null");
        } else if (types.length == 0) {
            throw new IllegalArgumentException("TorleniaManager.Type[] cannot be empty");
        }
        if (aManager == null) {
            throw new NullPointerException("TorleniaManager cannot be null");
        }
        setContentView(R.layout.torlenia_account_picker);

        // Views.
        titleResId = resId;
        setTitle(titleResId);
        manager = aManager;
        listener = null;
        oauth2View = findViewById(R.id.torleniaAccountOauth2);
        usernameField = findViewById(R.id.torleniaAccountUsername);
        // An empty or null value leaves the field as inflated.
        if (username != null && !"".equals(username)) {
            usernameField.setText(username);
        }
        // The keyboard is hidden only when focus leaves both fields; passwordField is read when
        // focus changes, after the constructor has assigned it.
        usernameField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!passwordField.hasFocus()) {
                    hideKeyboard(v);
                }
            }
        });
        passwordField = findViewById(R.id.torleniaAccountPassword);
        if (password != null && !"".equals(password)) {
            passwordField.setText(password);
        }
        // Done on the password keyboard logs in just like the positive button and consumes the
        // action.
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
                return true;
            }
            return false;
        });
        passwordField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!usernameField.hasFocus()) {
                    hideKeyboard(v);
                }
            }
        });
        // The adapter shows types in array order, so types[0] is the initial selection and is also
        // the type passed to updateForType at the end.
        ArrayAdapter<TorleniaManager.Type> spinnerArrayAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item_medium_start, types);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_medium_start);
        typeSpinner = findViewById(R.id.torleniaAccountType);
        typeSpinner.setAdapter(spinnerArrayAdapter);
        typeSpinner.setSelection(0, false);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                // Switching type wipes both fields, so text typed or prefilled for one type is not
                // carried over to another.
                if (typeSpinner.getSelectedItem() instanceof TorleniaManager.Type) {
                    usernameField.getText().clear();
                    passwordField.getText().clear();
                    updateForType((TorleniaManager.Type)typeSpinner.getSelectedItem());
                }
            }
            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

        // Buttons.
        setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.login, (dialog, which) -> {
            login();
        });
        setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);
        // Register opens the default account's trial URL; any exception while starting it shows a
        // toast, and the dialog is dismissed either way on a later main-looper turn.
        setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.register, (dialog, which) -> {
            if (typeSpinner.getSelectedItem() instanceof TorleniaManager.Type) {
                TorleniaManager.ServiceAccount account = aManager.getDefaultAccount((TorleniaManager.Type)typeSpinner.getSelectedItem());
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(account.trialUrl));
                    getActivity(getContext()).startActivity(browserIntent);
                } catch(Exception ex) {
                    Toast.makeText(getActivity(getContext()), "No application can handle this request.", Toast.LENGTH_LONG).show();
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.dismissCurrent();
                });
            }
        });

        updateForType(types[0]);
    }

    /**
     * These static accessors let TorleniaLoginCallback reopen a picker with the same title, manager
     * and listener.
     */
    public static int getTitleResId(TorleniaAccountPickerDialog dialog) {
        return dialog.titleResId;
    }

    public static TorleniaManager getManager(TorleniaAccountPickerDialog dialog) {
        return dialog.manager;
    }

    public static ResultCallback getListener(TorleniaAccountPickerDialog dialog) {
        return dialog.listener;
    }

    // Holds the currently shown picker dialog, so that it can be dismissed or replaced.
    public abstract static class TorleniaAccountPickerHelper {

        /**
         * Set by showDialog; cleared by dismissCurrent and by the dialog's onStop.
         */
        public static TorleniaAccountPickerDialog currentDialog = null;

        /**
         * Dismisses and forgets the current TorleniaAccountPickerDialog, if any.
         */
        public static void dismissCurrent() {
            // Calling this again with nothing shown just leaves the field null.
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }

        /**
         * Shows a picker listing the types still available; when givenItem has no device yet, it
         * is offered first, with its title and subtitle as username and password.
         */
        public static void showDialog(@NonNull Context ctx, int resId, @NonNull TorleniaManager aManager, @Nullable TorleniaItem givenItem, @Nullable ResultCallback listener) {
            // The previous dialog is dismissed first, even when no new dialog follows because no
            // type remains.
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            List<TorleniaManager.Type> list = new ArrayList<>();
            String givenUsername = null;
            String givenPassword = null;
            // When givenItem already has a device in the manager, no type is listed and the method
            // stops at the toast below.
            if (givenItem == null || aManager.findDevice(givenItem) == null) {
                // Each type is offered only while no account of that type exists.
                list.add(TorleniaManager.Type.QOBUZ);
                list.add(TorleniaManager.Type.TIDAL);
                TorleniaItem[] items = aManager.getAccounts();
                // remove(Object) drops the first equal entry, e.g. existing accounts of one type
                // leave only the other type; a second account of the same type changes nothing
                // more.
                for (TorleniaItem item : items) {
                    list.remove(item.getType());
                }
                if (givenItem != null) {
                    // Moves the given type to index 0, re-adding it even when an account of that
                    // type exists, so it becomes the spinner's initial selection.
                    list.remove(givenItem.getType());
                    list.add(0, givenItem.getType());
                    givenUsername = givenItem.getTitle();
                    givenPassword = givenItem.getSubtitle();
                }
            }
            TorleniaManager.Type[] types = list.toArray(new TorleniaManager.Type[0]);
            if (types.length == 0) {
                Toast.makeText(ctx, "No more accounts types to be set", Toast.LENGTH_LONG).show();
                return;
            }
            // Any exception while building or showing the dialog becomes a toast instead of
            // propagating.
            try {
                currentDialog = new TorleniaAccountPickerDialog(ctx, resId, aManager, types, givenUsername, givenPassword);
                currentDialog.setListener(listener);
                currentDialog.show();
            } catch (Exception ex) {
                Toast.makeText(ctx, "Unable to process this account login.", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Shows a new TorleniaAccountPickerDialog for the account types that have no account yet.
         * @param ctx must be an u.i. context.
         * @param resId a resource ID string of the displayed title.
         * @param aManager a non-null TorleniaManager
         * @param listener notified with the account once logged in.
         */
        public static void showNewDialog(@NonNull Context ctx, int resId, @NonNull TorleniaManager aManager, @Nullable ResultCallback listener) {
            showDialog(ctx, resId, aManager, null, listener);
        }

    }

    /**
     * Needs a CHControl host for its UPnP service; without one, or without a selected type, it
     * logs and posts dismissal instead of sending anything.
     */
    private void login() {
        Activity activity = getActivity(getContext());
        if (!(activity instanceof CHControl)) {
            Log.w(LOG_TAG, "(" + this + ".login) no suitable activity recovered.");
            new Handler(Looper.getMainLooper()).post(() -> {
                TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.dismissCurrent();
            });
            return;
        }
        CHControl control = (CHControl) activity;
        TorleniaDevice device = null;
        Object o = typeSpinner.getSelectedItem();
        if (o instanceof TorleniaManager.Type) {
            TorleniaItem item = new TorleniaItem((TorleniaManager.Type) o, usernameField.getText().toString(), passwordField.getText().toString(), false);
            // Looks up an existing device for an equal item first, so a repeated login reuses it.
            device = manager.findDevice(item);
            if (device == null) {
                // Implicitly add to the manager.
                device = manager.createDevice(item);
            }
            // The device is attached under the manager's root device whether it was found or just
            // created.
            device.setParentDevice(manager.getRootDevice());
        }
        if (device == null) {
            Log.w(LOG_TAG, "(" + this + ".login) no suitable device found.");
            new Handler(Looper.getMainLooper()).post(() -> {
                TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.dismissCurrent();
            });
            return;
        }
        // The request is sent only when the ContentDirectory service is a BrowsableService that
        // exposes a "Request" action. Otherwise nothing is sent and the dialog stays open. The
        // response is handled by TorleniaLoginCallback.
        Service service = device.findService(new UDAServiceType("ContentDirectory"));
        if ((service instanceof BrowsableService) && (service.getAction("Request") != null)) {
            BrowsableService cds = (BrowsableService) service;
            // The browse URI becomes the request URL, with async set to false.
            URI browseUri = cds.getBrowseUri();
            TorleniaLoginCallback requestCallback = new TorleniaLoginCallback(this, cds, browseUri.toString(), false, device, control);
            control.getUpnpService().getControlPoint().execute(requestCallback);
        }
    }


    public final void hideKeyboard(@NonNull View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Button labels come from the type's default account. One type shows the username and password
     * fields and focuses the username, the other shows only the OAuth2 view, and any other type
     * leaves visibility unchanged apart from the spinner.
     */
    public final void updateForType(@NonNull TorleniaManager.Type type) {
        getButton(BUTTON_POSITIVE).setText(manager.getDefaultAccount(type).loginTextRes);
        getButton(BUTTON_NEUTRAL).setText(manager.getDefaultAccount(type).trialTextRes);
        // Change visibility, here.
        typeSpinner.setVisibility(View.VISIBLE);
        if (type == TorleniaManager.Type.QOBUZ) {
            oauth2View.setVisibility(View.GONE);
            usernameField.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            usernameField.requestFocus();
        } else if (type == TorleniaManager.Type.TIDAL) {
            oauth2View.setVisibility(View.VISIBLE);
            usernameField.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
        }
    }

    public void setListener(@Nullable ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Clears the helper's field only when it still points here, so stopping an older dialog after
     * a newer one was registered does not forget the newer one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (TorleniaAccountPickerHelper.currentDialog == this) {
            TorleniaAccountPickerHelper.currentDialog = null;
        }
    }
}
