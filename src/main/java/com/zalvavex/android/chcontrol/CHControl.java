/*
 * Runs the app's main screen around a bound CHService. onStart starts the service in the
 * foreground and binds with no flags. onServiceConnected stores the service and announces STARTED,
 * and the getters pass its components on only while the reference is set. Service device events go
 * through onDeviceEvent to the per-device subscriptions and to deviceListeners, and state changes
 * reach stateListeners plus, when the source is the service, a null device event. Exit goes
 * through shutdown, which stops the service and runs shutdownTask, a 100 ms polling state machine
 * that finishes the activity, calls stopService and ends the process.
 */
package com.zalvavex.android.chcontrol;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService.LocalBinder;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService.OnCHDeviceListener;
import com.zalvavex.android.chcontrol.services.chInterconnector.ChDeviceRegistryListener;
import com.zalvavex.android.chcontrol.upnp.BrowseController;
import com.zalvavex.android.chcontrol.upnp.PlaylistPlayer;

import app.image.ImageLoader;
import app.network.NetworkController;
import app.player.config.Settings;
import app.state.FirmwareUpdater;

import device2.Device2;
import device2.ExtendedDevice;
import device2.Option;
import device2.RoutingSettings;

import device3.DeviceManager;

import dialog.ConnectionDialogController;
import dialog.ConnectionStateTracker;
import dialog.VolumeController;

import dialog2.ControlAlertDialog;

import lifecycle.StateListener;
import lifecycle.StateListener.State;

import playlist2.BackHandler;
import playlist2.OnBackupNameActionListener;
import playlist2.Cancelable;
import playlist2.SubscriptionListener;

import ui.device.BackupPickerDialog;
import ui.device.PreferencesDialog;
import ui.device.AboutDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jupnp.UpnpService;

/**
 * Main activity. It binds to CHService, relays service and device events to registered listeners,
 * and drives the options menu, volume keys and the staged shutdown. Listener and subscription maps
 * use the listener as both key and value; listener removal deletes the entry, while subscription
 * removal leaves the key in place with a null value.
 */
public class CHControl extends FragmentActivity implements
        ServiceConnection,
        View.OnClickListener,
        View.OnLongClickListener,
        OnCHDeviceListener,
        StateListener,
        OnBackupNameActionListener,
        Cancelable,
        ConnectionStateTracker.FlagsListener {

    /**
     * Tag for every log line written by this class.
     */
    public static final String CLASS_NAME = CHControl.class.getCanonicalName();

    /**
     * Stages of shutdownTask. NONE polls until the service reports stopped, STOPPED calls
     * stopService, and WAIT polls until the service is gone or stopped before the process exits.
     */
    private static final int SHUTDOWN_STATE_NONE = 0, SHUTDOWN_STATE_STOPPED = 1, SHUTDOWN_STATE_WAIT = 2;

    /**
     * Static monitor held while the playlist directory is zipped for export or unzipped on
     * restore, so those two steps in this activity never overlap.
     */
    public static final Object LOCK = new Object();

    /**
     * Set only between onServiceConnected and an onStop that is not finishing. That null is what
     * makes the next onStart start the service again, and most getters return null while it is
     * null.
     */
    public CHService service;

    /**
     * Keyed by the listener itself, so adding the same listener twice keeps a single entry in its
     * first position.
     */
    public Map<OnCHDeviceListener, OnCHDeviceListener> deviceListeners;
    /**
     * Per-device subscription sets read by notifyStarted and notifyStopped. A removed subscription
     * keeps its key with a null value, and both methods skip that value.
     */
    public Map<Device2, Map<SubscriptionListener, SubscriptionListener>> subscriptions;

    /**
     * Every notifyStateChanged call reaches these in insertion order. removeStateListener deletes
     * the entry outright.
     */
    public Map<StateListener, StateListener> stateListeners;

    /**
     * One explicit intent, built in onCreate, is reused for startForegroundService, bindService
     * and stopService, so all three target the same service.
     */
    public Intent serviceIntent;

    /**
     * Current stage of shutdownTask. onServiceConnected resets it to NONE, and
     * onServiceDisconnected starts a shutdown only while it is NONE.
     */
    public int shutdownState = SHUTDOWN_STATE_NONE;

    public VolumeController volumeControl;
    public ConnectionDialogController inputSelector;
    public ConnectionStateTracker modeManager;

    /**
     * Re-posts itself every 100 ms until the process exits. Traced from shutdown with a running
     * service: NONE polls until isStopped, then finishes the activity and moves to STOPPED. 100 ms
     * later stopService is called and the stage becomes WAIT. From then on polls every 100 ms exit
     * once service is null or stopped.
     */
    public Runnable shutdownTask = new Runnable() {
        @Override
        public void run() {
            switch (shutdownState) {
                case SHUTDOWN_STATE_NONE:
                    // With no service there is nothing to wait for, so the process ends at once
                    // without finishing the activity.
                    if (service == null) {
                        System.exit(0);
                        return;
                    } else if (service.isStopped()) {
                        finish();
                        shutdownState = SHUTDOWN_STATE_STOPPED;
                    }
                    // Posted in both branches, so NONE keeps polling while the service is still
                    // running. Handler() uses the looper of the thread running this step.
                    new Handler().postDelayed(this, 100);
                    break;
                case SHUTDOWN_STATE_STOPPED:
                    // onStop reaches this stage directly when the activity is finishing, which
                    // skips the NONE wait.
                    stopService(serviceIntent);
                    shutdownState = SHUTDOWN_STATE_WAIT;
                    new Handler().postDelayed(this, 100);
                    break;
                case SHUTDOWN_STATE_WAIT:
                    if (service == null || service.isStopped()) {
                        service = null;
                        System.exit(0);
                    } else {
                        new Handler().postDelayed(this, 100);
                    }
                    break;
            }
        }
    };

    /**
     * True for 2000 ms after a first unhandled BACK press. A second press inside that window shuts
     * the app down.
     */
    public boolean exitPending;
    /**
     * When set, this gets the first look at BACK. If its handleBackPressed returns true, the press
     * is consumed there and the exit logic does not run.
     */
    public BackHandler backHandler;

    /**
     * Holds at most one alert from this activity. Each new alert dismisses the previous one, and
     * onPause dismisses and clears it.
     */
    public ControlAlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LinkedHashMap makes notification order equal to registration order for all three maps.
        subscriptions = new LinkedHashMap<Device2, Map<SubscriptionListener, SubscriptionListener>>();
        deviceListeners = new LinkedHashMap<OnCHDeviceListener, OnCHDeviceListener>();
        stateListeners = new LinkedHashMap<StateListener, StateListener>();

        backHandler = null;
        exitPending = false;

        // Logo drawable for the action bar. onFlagsChanged updates it, and it is shown only on
        // onStart or cancel.
        logoResId = R.drawable.app_logo_off;

        service = null;

        volumeControl = new VolumeController(this);
        volumeControl.setActivity(this);

        inputSelector = new ConnectionDialogController(this);
        // Both helpers are handed this activity, which implements their callback interfaces.
        // onFlagsChanged picks the logo and cancel redraws the menu and icon.
        inputSelector.setListener(this);

        modeManager = new ConnectionStateTracker(this);
        modeManager.setCallback(this);

        modeManager.setListener(this);

        dialog = null;

        serviceIntent = new Intent(this, CHService.class);

        // requestFeature must run before setContentView, which comes further down, or the platform
        // throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // getActionBar returns null when the theme has no action bar, so all icon setup is skipped
        // in that case.
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowHomeEnabled(true);
            bar.setIcon(R.drawable.app_logo_off);

            // From API 21 the platform action bar is a Toolbar: the icon is its logo, an ImageView
            // without an id and its first child once setIcon has set it.
            ViewGroup toolbar = findViewById(getResources().getIdentifier("action_bar", "id", "android"));
            ImageView home = toolbar != null && toolbar.getChildAt(0) instanceof ImageView ? (ImageView) toolbar.getChildAt(0) : null;
            if (home != null) {
                // The logo gets 35 px of right padding. A tap opens the shutdown confirmation
                // through onClick, and a long press fades directly through onLongClick.
                home.setPadding(0, 0, 35, 0);
                home.setOnClickListener(this);
                home.setOnLongClickListener(this);
            }
        }

        setContentView(R.layout.main);
        // Only on API 35 and up, the root form gets margins equal to the system bar and display
        // cutout insets, which keeps content out from under them. Returning CONSUMED stops those
        // insets from reaching child views.
        if (android.os.Build.VERSION.SDK_INT >= 35) {
            LinearLayout topView = findViewById(R.id.mainForm);
            ViewCompat.setOnApplyWindowInsetsListener(topView, (v, insets) -> {
                Insets safeAreas = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout()
                );
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                params.topMargin = safeAreas.top;
                params.leftMargin = safeAreas.left;
                params.bottomMargin = safeAreas.bottom;
                params.rightMargin = safeAreas.right;
                v.setLayoutParams(params);

                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The field is null here both on first start and after onStop dropped it without
        // finishing. bindService with flags 0 does not create the service, so the service has to
        // be started first.
        if (service == null) {
            startForegroundService(serviceIntent);
        }

        bindService(serviceIntent, this, 0);
        if (getActionBar() != null) {
            // Applies the logo that onFlagsChanged chose, including any choice made while the
            // activity was stopped.
            getActionBar().setIcon(logoResId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Listeners receive STOPPED before the unbind, while service still points at the instance
        // they know.
        if (service != null) {
            service.removeOnCHDeviceListener(this);
            notifyStateChanged(service, State.STOPPED);
        }

        // unbindService throws IllegalArgumentException when no binding is registered. The
        // exception is swallowed so onStop still reaches the step below.
        try {
            unbindService(this);
        } catch (Exception e) {
            // Do nothing
        }

        if (service != null) {

            // A finishing activity enters shutdownTask at STOPPED, so stopService runs immediately
            // and the task then waits for the service to stop. Otherwise the reference is dropped
            // and rebuilt on the next onStart.
            if (isFinishing()) {
                shutdownState = SHUTDOWN_STATE_STOPPED;
                shutdownTask.run();
            } else {
                service = null;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to the service's LocalBinder, which works only when the service runs
        // in this process.
        this.service = ((LocalBinder) service).getService();
        this.service.addOnCHDeviceListener(this);
        notifyStateChanged(this.service, State.STARTED);

        // Resetting to NONE marks the connection as live, so a later unexpected disconnect
        // triggers shutdown in onServiceDisconnected.
        shutdownState = SHUTDOWN_STATE_NONE;

        // Broadcast 500 ms after connecting, posted on the main looper, with no extras and no
        // target package.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                        sendBroadcast(new Intent().setAction("com.zalvavex.android.chcontrol.CHCONTROL_STARTED")),
                500);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // service is left set after a disconnect, so the shutdown below calls stop on that same
        // instance.
        if (service != null) {
            service.removeOnCHDeviceListener(this);
            notifyStateChanged(service, State.STOPPED);
        }

        // A disconnect that happens while no shutdown is under way also shuts the app down.
        if (shutdownState == SHUTDOWN_STATE_NONE) {
            shutdown();
        }
    }

    @Override
    public void onBackPressed() {
        // A null backHandler counts as not handled.
        if (backHandler != null ? !backHandler.handleBackPressed() : true) {
            if (exitPending) {
                // Shutdown is posted rather than called, so it runs after the current back
                // handling returns.
                CHControl that = this;
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    that.shutdown();
                });
            } else {
                exitPending = true;
                String message = "Please click BACK again to exit";
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                // Clears the exit flag 2000 ms after the toast, so a later single press shows the
                // toast again.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The whole menu is rebuilt from current controller state on each call. cancel calls
        // invalidateOptionsMenu to force a rebuild.
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);

        super.onCreateOptionsMenu(menu);

        if (menu == null) {
            return false;
        }

        // Each item gets visibility, enabled state and title from the switch below. Items without
        // a case are disabled.
        int i = 0;
        while (i < menu.size()) {
            String title = menu.getItem(i).getTitle().toString();
            boolean isVisible = true;
            boolean isEnabled = true;

            switch (menu.getItem(i).getItemId()) {
                case R.id.action_mute:
                    isEnabled = volumeControl != null && volumeControl.getMute() != null;
                    // Three icons: no mute state gives volume_mute_none, muted gives
                    // volume_mute_cross, and unmuted gives volume_medium.
                    Drawable mute = !isEnabled ? ContextCompat.getDrawable(this, R.drawable.volume_mute_none) : (volumeControl.getMute() ? ContextCompat.getDrawable(this, R.drawable.volume_mute_cross) : ContextCompat.getDrawable(this, R.drawable.volume_medium));
                    if (mute != null) {
                        // 0x40 out of 0xFF is about a quarter of full opacity, so disabled icons
                        // appear dimmed.
                        mute.setAlpha(isEnabled ? 0xFF : 0x40);
                    }
                    menu.getItem(i).setIcon(mute);
                    break;
                case R.id.action_phase:
                    isEnabled = volumeControl != null && volumeControl.getPhase() != null;
                    Drawable phase = ContextCompat.getDrawable(this, R.drawable.master_phase);
                    // Unset phase shows phase_in and set phase shows phase_out. The title is null
                    // when no phase value exists.
                    title = isEnabled ? (!volumeControl.getPhase() ? getResources().getString(R.string.phase_in) : getResources().getString(R.string.phase_out)) : null;
                    if (phase != null) {
                        phase.setAlpha(isEnabled ? 0xFF : 0x40);
                    }
                    menu.getItem(i).setIcon(phase);

                    // Hidden only when settings exist and isSystemPhase is false. Without settings
                    // the item stays visible.
                    isVisible = getMuteControl() != null ? getMuteControl().isSystemPhase() : true;
                    break;
                case R.id.action_volume:
                    title = getResources().getString(R.string.menuVolume);
                    isEnabled = volumeControl != null ? volumeControl.getVolumeLevel() != null : false;
                    // The label is appended only when a volume level exists. With a menuVolume
                    // text of "Volume" and a label of "12", the title reads "Volume: 12".
                    String label = volumeControl != null ? volumeControl.getVolumeLabel() : null;
                    if (isEnabled && label != null) {
                        title = title + ": " + label;
                    }
                    break;
                case R.id.action_inputs:
                    isEnabled = inputSelector != null ? inputSelector.hasAnyItem() : false;
                    title = getResources().getString(R.string.menuInputSelect);
                    if (isEnabled) {
                        // Only the text of the first enabled source option is appended, because
                        // the break stops the loop there.
                        RoutingSettings routing = inputSelector.getSelected();
                        if (routing != null && routing.getSourceOptions() != null) {
                            Iterator<Option> it = routing.getSourceOptions().iterator();
                            Option option = null;
                            while (it.hasNext()) {
                                option = it.next();
                                if (option.isEnabled()) {
                                    title += ": " + option.getText();
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case R.id.action_preferences:
                    isEnabled = getPlaylistManager() != null;
                    break;
                case R.id.action_export:
                case R.id.action_import:
                case R.id.action_about:
                case R.id.action_exit:
                    isEnabled = true;
                    break;
                default:
                    isEnabled = false;
                    break;
            }

            menu.getItem(i).setVisible(isVisible);
            menu.getItem(i).setEnabled(isEnabled);
            menu.getItem(i).setTitle(title);
            i++;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        File exportDir;
        switch (mi.getItemId()) {
            // Toggles only when a mute state is known. The item is consumed either way.
            case R.id.action_mute:
                if (volumeControl != null && volumeControl.getMute() != null) {
                    volumeControl.setMute(!volumeControl.getMute());
                }
                return true;
            case R.id.action_phase:
                if (volumeControl != null && volumeControl.getPhase() != null) {
                    volumeControl.setPhase(!volumeControl.getPhase());
                }
                return true;
            case R.id.action_volume:
                if (volumeControl != null) {
                    volumeControl.showVolume(this);
                    // Re-arms volume key stepping in dispatchKeyEvent, even if a 1000 ms throttle
                    // is still pending.
                    volumeKeyReady = true;
                }
                return true;
            case R.id.action_inputs:
                if (inputSelector != null) {
                    inputSelector.show(this);
                }
                return true;
            case R.id.action_export:
                /* Verify that external storage is available and has write permissions. */
                exportDir = getExternalFilesDir(null);
                File dirForBackups = exportDir != null ? new File(exportDir, "backups") : null;
                if (dirForBackups != null && !dirForBackups.exists()) {
                    try {
                        if (!dirForBackups.mkdir()) {
                            dirForBackups = null;
                        }
                    } catch (Exception e) {
                        dirForBackups = null;
                    }
                }
                if (dirForBackups == null) {
                    String message = getString(R.string.export_external_unavailable);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    // The name is the current epoch milliseconds. For example, 1234567890123 gives
                    // "playlists_1234567890123", which import later matches by prefix.
                    String name = Long.valueOf(System.currentTimeMillis()).toString();
                    File backup = new File(dirForBackups + File.separator + "playlists_" + name);
                    File source = new File(getFilesDir().getAbsolutePath(), "playlist");

                    // Only files accepted by PlaylistPlayer.PLF_FILTER count. A null listing, as
                    // for a missing directory, is treated as nothing to back up.
                    String[] plfZips = source.list(PlaylistPlayer.PLF_FILTER);
                    if (plfZips == null || plfZips.length == 0) {
                        String message = getString(R.string.export_backup_none);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean result = false;

                        // The lock is held around the zip, so a restore started from
                        // onBackupAction cannot rewrite the directory during export.
                        synchronized (LOCK) {
                            result = PlaylistPlayer.zipPlaylists(source, backup);
                        }

                        if (result) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            dialog = new ControlAlertDialog.Builder(this)
                                    .setTitle("Local playlists backup")
                                    .setIconId(android.R.drawable.ic_dialog_info)
                                    .setMessage("Local playlists successfully backed-up.\n" +
                                            "You may found the backup at: '" + dirForBackups.getAbsoluteFile() + "'.\n" +
                                            "You should copy it at a different location.")
                                    .setPositiveButton(R.string.ok, null)
                                    .showDialog();
                        } else {
                            String message = getString(R.string.export_backup_failed);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case R.id.action_about:
                AboutDialog.AboutDialogHelper.show(this, this);
                return true;
            case R.id.action_preferences:
                if (getMuteControl() != null) {
                    // The dialog's change callback first wakes the output control, then forwards
                    // the change to the device listeners as a device event.
                    PreferencesDialog.PreferencesDialogHolder.show(this, getMuteControl(), this, (manager, device, flags) -> {
                        if (getOutputControl() != null) {
                            getOutputControl().wakeUp();
                        }
                        notifyDeviceEvent(manager, device, flags);
                    });
                }

                return true;
            case R.id.action_import:
                /* Verify that external storage is available and has write permissions. */
                exportDir = getExternalFilesDir(null);
                File backupDir = exportDir != null ? new File(exportDir, "backups") : null;
                if (backupDir != null && !backupDir.exists()) {
                    try {
                        if (!backupDir.mkdir()) {
                            backupDir = null;
                        }
                    } catch (Exception e) {
                        backupDir = null;
                    }
                }
                if (backupDir == null) {
                    String message = getString(R.string.export_external_unavailable);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    // Matches names created by export. When all names have the same number of
                    // millisecond digits, the sort below gives time order.
                    String[] plfZips = backupDir.list((dir, name) -> name.startsWith("playlists_"));
                    if (plfZips == null || plfZips.length == 0) {
                        String message = getString(R.string.import_backup_none);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        List<String> backups = new ArrayList<String>(Arrays.asList(plfZips));
                        // The listing is sorted and then reversed, newest first. File.list
                        // guarantees no order.
                        Collections.sort(backups);
                        Collections.reverse(backups);
                        // The picker reports a chosen restore or delete back through
                        // onBackupAction.
                        BackupPickerDialog.Launcher.show(this, backupDir, backups, this);
                    }
                }
                return true;
            case R.id.action_exit:
                CHControl that = this;
                final Handler handler = new Handler(Looper.getMainLooper());
                // Posted like the BACK exit, so shutdown runs after menu handling returns.
                handler.post(() -> {
                    that.shutdown();
                });
                return true;
            default:
                return super.onOptionsItemSelected(mi);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // State is persisted each time the activity leaves the foreground, before any onStop that
        // may end in process exit.
        pauseService();

        // Every dialog this activity may have open is closed on pause, so none stays shown over a
        // paused window.
        AboutDialog.AboutDialogHelper.dismissCurrent();
        PreferencesDialog.PreferencesDialogHolder.dismiss();
        volumeControl.release();
        inputSelector.dismissDialog();


        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    public void onClick(View v) {
        boolean isBusy = false;

        // Ready flags 1 and 3 lead to the shutdown confirmation, 2 to the starting toast, and
        // other values are ignored. Flags 1 and 3 are the same values onFlagsChanged maps to
        // app_logo_on and app_logo_wrng.
        switch (modeManager.getReadyFlags()) {
            case 1:
            case 3:
                DeviceManager pbc = getPlaybackControl();
                // When isDownloading reports true, the dialog offers three choices: upgrade calls
                // fadeVolume(true), turn off calls fadeVolume(false), and cancel does nothing.
                isBusy = pbc != null ? pbc.isDownloading(null) : false;
                CHControl that = this;
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (isBusy) {
                    dialog = new ControlAlertDialog.Builder(this)
                            .setTitleResId(R.string.dialog_shutdown_title)
                            .setIconId(android.R.drawable.ic_dialog_alert)
                            .setMessageResId(R.string.dialog_shutdown_text_upgrade_all)
                            .setNegativeButton(R.string.cancel, null)
                            .setNeutralButton(R.string.dialog_shutdown_button_turn_off, (dialog1, which) -> {
                                that.fadeVolume(false);
                            })
                            .setPositiveButton(R.string.dialog_shutdown_button_upgrade, (dialog2, which) -> {
                                that.fadeVolume(true);
                            })
                            .showDialog();
                } else {
                    dialog = new ControlAlertDialog.Builder(this)
                            .setTitleResId(R.string.dialog_shutdown_title)
                            .setIconId(android.R.drawable.ic_dialog_alert)
                            .setMessageResId(R.string.dialog_shutdown_text_normal)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes, (dialog3, which) -> {
                                that.fadeVolume(false);
                            })
                            .showDialog();
                }
                break;
            case 2:
                showStartingToast();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long press skips the confirmation and calls fadeVolume(true). Returning true consumes
        // the event, so onClick does not also fire.
        switch (modeManager.getReadyFlags()) {
            case 1:
            case 3:
                fadeVolume(true);
                break;
            case 2:
                showStartingToast();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Volume keys are taken over only when settings enable it. Otherwise the system handles
        // them.
        boolean isVolumeKeys = getMuteControl() != null ? getMuteControl().isVolumeKeys() : false;
        if (isVolumeKeys) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // volumeKeyReady allows one step per window: it is cleared here and set again 1000
                // ms after the volume UI is shown. Key-up events and presses while not ready are
                // still consumed by the return true.
                if (volumeKeyReady && action == KeyEvent.ACTION_DOWN && volumeControl != null) {
                    volumeKeyReady = false;
                    // Up steps by +0.5 and down by -1.5, so one down press followed by one up
                    // press nets -1.0.
                    volumeControl.adjustVolume(+0.5f);
                    CHControl that = this;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        that.volumeControl.showVolume(that);
                        new Handler(Looper.getMainLooper()).postDelayed(() ->
                                that.volumeKeyReady = true, 1000);
                    });
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (volumeKeyReady && action == KeyEvent.ACTION_DOWN && volumeControl != null) {
                    volumeKeyReady = false;
                    volumeControl.adjustVolume(-1.5f);
                    CHControl that = this;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        that.volumeControl.showVolume(that);
                        new Handler(Looper.getMainLooper()).postDelayed(() ->
                                that.volumeKeyReady = true, 1000);
                    });
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Throttle flag for volume key stepping. The action_volume menu item also re-arms it.
     */
    public boolean volumeKeyReady = true;

    @Override
    public void onStateChanged(Object source, State state) {
        notifyStateChanged(source, state);
    }

    @Override
    public void onFlagsChanged(Pair newState) {
        // newState.first must be an Integer. For example, 1 gives app_logo_on, 3 gives
        // app_logo_wrng, and any other value gives app_logo_off. The icon itself changes only in
        // onStart or cancel.
        switch ((Integer) newState.first) {
            case 1:
                logoResId = R.drawable.app_logo_on;
                break;
            case 3:
                logoResId = R.drawable.app_logo_wrng;
                break;
            default:
                logoResId = R.drawable.app_logo_off;
                break;
        }
    }

    /**
     * Calls pollAll at 0, 500 and 1500 ms, then at 2500 ms shuts down if settings ask for exit on
     * shutdown. Each step fetches the playback control again, so a step is skipped once the
     * service is gone.
     */
    public void fadeVolume(final boolean includeMasters) {
        final DeviceManager pc = getPlaybackControl();
        if (pc != null) {
            pc.pollAll(includeMasters);
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                DeviceManager pc = getPlaybackControl();
                if (pc != null) {
                    pc.pollAll(includeMasters);
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        DeviceManager pc = getPlaybackControl();
                        if (pc != null) {
                            pc.pollAll(includeMasters);
                        }

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Settings are read at the last step, so a change made during the
                                // 2.5 s sequence is honored.
                                Settings mc = getMuteControl();
                                if (mc != null && mc.isSystemExitOnShutdown()) {
                                    shutdown();
                                }
                            }

                        }, 1000);
                    }

                }, 1000);
            }

        }, 500);
    }

    /**
     * Calls resetAll now and again 500 ms later, then shows a long toast with centered text.
     */
    public void showStartingToast() {
        DeviceManager pc = getPlaybackControl();
        if (pc != null) {
            pc.resetAll();
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                DeviceManager pc = getPlaybackControl();
                if (pc != null) {
                    pc.resetAll();
                }
            }

        }, 500);

        Toast toast = Toast.makeText(this, R.string.app_toast_starting, Toast.LENGTH_LONG);
        // getView can return null for text toasts on newer platforms. In that case the centering
        // is skipped and the toast still shows.
        View view = toast.getView();
        if (view != null) {
            TextView text = (TextView) view.findViewById(android.R.id.message);
            if (text != null) {
                text.setGravity(Gravity.CENTER);
            }
        }

        toast.show();
    }

    @Override
    public void onDeviceEvent(Device2 manager, int action, int result) {
        // Bit 28 (0x10000000) makes subscriptions of an ExtendedDevice hear onStarted or
        // onStopped, depending on whether its UPnP device is connected. The bit is then cleared,
        // so an action of 0x10000003 reaches device listeners as 0x3.
        if ((action & (1<<28)) != 0) {
            if (manager instanceof ExtendedDevice) {
                ExtendedDevice device = (ExtendedDevice) manager;
                if (device.getUpnpDevice() != null) {
                    if (device.getUpnpDevice().isConnected()) {
                        notifyStarted((ExtendedDevice) manager);
                    } else {
                        notifyStopped((ExtendedDevice) manager);
                    }
                }
            }

            action &= ~(1<<28);
        }

        notifyDeviceEvent(manager, action, result);
    }

    @Override
    public void onBackupAction(Object source, File dir, String name, int action) {
        Log.i(CLASS_NAME, "(" + this + "OnBackupNameActionListener.onAction) name: '" + name + "', action: " + action);

        BackupPickerDialog dlg = (BackupPickerDialog) source;
        // A null or empty name is ignored. Action 0 restores the backup, action 4 asks before
        // deleting it, and other codes do nothing.
        if (name != null && !name.equals("")) {
            switch (action) {
                case 0:
                    /* Restore the selected backup */
                    File zip = new  File(dir.getAbsolutePath() + File.separator + name);
                    File dst = new File(getFilesDir().getAbsolutePath(), "playlist");

                    boolean result = false;
                    synchronized (LOCK) {
                        // The lock is held around the unzip, so an export cannot zip the directory
                        // while it is being restored.
                        result = PlaylistPlayer.unzipPlaylists(zip, dst);
                    }

                    if (result) {
                        String message = getString(R.string.import_backup_succeed);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        String message = getString(R.string.import_backup_failed);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 4:
                    /* Delete the selected backup */
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = new ControlAlertDialog.Builder(this)
                            .setTitle("Delete backup")
                            .setMessage(String.format(Locale.US, "Are you sure to delete the backup '%s'?", name))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File destFile = new File(dir.getAbsolutePath() + File.separator + name);
                                if (destFile.exists()) {
                                    // The result of delete is not checked. The entry is removed
                                    // from the picker either way.
                                    destFile.delete();
                                }

                                dlg.removeEntry(name);
                            }

                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int which, KeyEvent event) {
                            // Here which is the key code. Volume keys close both this confirmation
                            // and the picker without deleting anything, and other keys get default
                            // handling.
                            if (which == KeyEvent.KEYCODE_VOLUME_UP || which == KeyEvent.KEYCODE_VOLUME_DOWN) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    dialog.dismiss();
                                    dlg.dismiss();
                                }
                                return true;
                            }
                            return false;
                        }

                    })
                    .showDialog();
                    break;
                default:
                    break;
            }
        }
    }

    public void addSubscription(Device2 device, SubscriptionListener subscription) {
        // The per-device map is created on first use.
        Map <SubscriptionListener, SubscriptionListener> set = subscriptions.get(device);
        if (set == null) {
            set = new LinkedHashMap<SubscriptionListener, SubscriptionListener>();
            subscriptions.put(device, set);
        }

        // Re-adding a removed subscription replaces the null value. LinkedHashMap keeps the key's
        // original position on put.
        set.put(subscription, subscription);
    }

    public void removeSubscription(Device2 device, SubscriptionListener subscription) {
        Map <SubscriptionListener, SubscriptionListener> set = subscriptions.get(device);
        if (set != null) {
            // Does nothing for a device with no map. Otherwise the key stays with a null value,
            // which notifyStarted and notifyStopped skip.
            set.put(subscription, null);
        }
    }

    public void addDeviceListener(OnCHDeviceListener listener) {
        Log.i(CLASS_NAME, "(addOnCHDeviceEvent) listener: " + listener);

        deviceListeners.put(listener, listener);
    }

    public void removeDeviceListener(OnCHDeviceListener listener) {
        Log.i(CLASS_NAME, "(removeOnCHDeviceEvent) listener: " + listener);

        // The listener entry is removed. notifyDeviceEvent skips nulls.
        deviceListeners.remove(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.put(listener, listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }


    /**
     * Like the getters below, this returns null while service is null. isServiceBound checks that
     * same field.
     */
    public ImageLoader getPlayer() {
        return service != null ? service.getStorage() : null;
    }

    public TorleniaManager getTorleniaManager() {
        return service != null ? service.getTorleniaManager() : null;
    }

    public NetworkController getPlaylistManager() {
        return isServiceBound() ? service.getDevicesService() : null;
    }

    public DeviceManager getPlaybackControl() {
        return isServiceBound() ? service.getDeviceStore() : null;
    }

    public BrowseController getBrowseController() {
        return isServiceBound() ? service.getUpnpDevices() : null;
    }

    public FirmwareUpdater getOutputControl() {
        return isServiceBound() ? service.getMediaRegistry() : null;
    }

    public Settings getMuteControl() {
        return service != null ? service.getPreferences() : null;
    }

    public CHService getCHService() {
        return service;
    }

    public ChDeviceRegistryListener getInterconnector() {
        return isServiceBound() ? service.getBindingManager() : null;
    }

    public UpnpService getUpnpService() {
        return isServiceBound() ? service.getService().getUpnpService() : null;
    }

    public VolumeController getVolumeController() {
        return volumeControl;
    }


    public void setBackHandler(BackHandler callback) {
        this.backHandler = callback;
    }


    /**
     * Called from onPause. It does nothing when no service is bound.
     */
    public void pauseService() {
        if (service != null) {
            service.persistState();
        }
    }

    /**
     * Called by the dialogs and trackers when they close or change. Redraws the menu from the
     * current state and applies the latest logo chosen by
     * onFlagsChanged.
     */
    @Override
    public void cancel() {
        invalidateOptionsMenu();
        if (getActionBar() != null) {
            getActionBar().setIcon(logoResId);
        }
    }

    public final void notifyDeviceEvent(Device2 device, int action, int result) {
        // Iterates a snapshot, so listeners can register or remove themselves during dispatch
        // without a ConcurrentModificationException. Listeners added during dispatch first hear
        // the next event.
        Iterator<OnCHDeviceListener> it = (new ArrayList<OnCHDeviceListener>(deviceListeners.values())).iterator();
        while (it.hasNext()) {
            OnCHDeviceListener listener = it.next();
            if (listener != null) {
                listener.onDeviceEvent(device, action, result);
            }
        }
    }

    public final void notifyStarted(ExtendedDevice device) {
        // The lookup depends on the device's equals and hashCode. A device with no subscriptions
        // is skipped silently.
        Map<SubscriptionListener, SubscriptionListener> list = subscriptions.get(device);
        if (list != null) {
            Iterator<SubscriptionListener> it = (new ArrayList<SubscriptionListener>(list.values())).iterator();
            while (it.hasNext()) {
                SubscriptionListener sc = it.next();
                if (sc != null) {
                    sc.onStarted();
                }
            }
        }
    }

    public final void notifyStopped(ExtendedDevice device) {
        Map<SubscriptionListener, SubscriptionListener> list = subscriptions.get(device);
        if (list != null) {
            Iterator<SubscriptionListener> it = (new ArrayList<SubscriptionListener>(list.values())).iterator();
            while (it.hasNext()) {
                SubscriptionListener sc = it.next();
                if (sc != null) {
                    sc.onStopped();
                }
            }
        }
    }

    public final void notifyStateChanged(Object source, State state) {
        Iterator<StateListener> it = (new ArrayList<StateListener>(stateListeners.values())).iterator();
        while (it.hasNext()) {
            StateListener listener = it.next();
            if (listener != null) {
                listener.onStateChanged(source, state);
            }
        }

        // Identity comparison: only when the source is the bound service do device listeners also
        // receive device null, action 0 and result -1.
        if (source == service) {
            notifyDeviceEvent(null, 0, -1);
        }
    }

    public boolean isServiceBound() {
        return service != null;
    }

    /**
     * Stops the service, then runs the NONE stage synchronously. With no service the process exits
     * right here.
     */
    public final void shutdown() {
        if (service != null) {
            service.stop();
        }

        shutdownState = SHUTDOWN_STATE_NONE;
        shutdownTask.run();
    }

    /**
     * Drawable id of the current action bar logo. onFlagsChanged writes it, and onStart and cancel
     * apply it.
     */
    public int logoResId;
}
