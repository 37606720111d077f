/*
 * Shows a preferences dialog whose switches and spinners are filled from a Settings object and
 * written back to it when the dialog closes. The static holder tracks one dialog: show dismisses
 * the current one, builds a new one, attaches the callback and service listener, then shows it. On
 * dismissal the values are saved first, then the callback's cancel runs, then a device event goes
 * to the listener. The two buttons either clear the image loader's disk cache or deliberately
 * throw.
 */
package ui.device;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;

import app.image.ImageLoader;
import app.player.config.Settings;
import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import dialog2.ControlDialog;
import playlist2.Cancelable;

public class PreferencesDialog extends ControlDialog implements View.OnClickListener {

	/**
	 * These views are bound only when settings is non-null; otherwise they stay null, which is why
	 * dismiss reads them only under the same check.
	 */
	public Switch 								volumeKeySwitch, systemPhaseSwitch, exitOnShutdownSwitch;
	public Switch 								muteSwitch, monoSwitch, phaseSwitch;
	public Spinner 								networkRoomSpinner, firmwareUpdaterSpinner;
	public Group 								firmwareUpdaterGroup;
	public Button 								clearCacheButton;
	public Group 								bugReportGroup;
	public Button 								bugReportButton;
	/**
	 * Set by the holder after construction; its cancel runs on dismiss once the settings have been
	 * saved.
	 */
	public Cancelable 							callback;
	public CHService.OnCHDeviceListener 		serviceHandle;
	public Settings 							settings;

	public PreferencesDialog(Context context, Settings appPreferences) {
		super(context);
		// The layout must be set before any findViewById call below, or the lookups return null.
		setContentView(R.layout.preferences_dialog);

		setTitle(R.string.preferences_dialog_title);

		clearCacheButton = findViewById(R.id.preferencesClearCacheButton);
		clearCacheButton.setOnClickListener(this);

		bugReportGroup = findViewById(R.id.preferencesBugReportGroup);
		bugReportButton = findViewById(R.id.preferencesBugReportButton);
		bugReportButton.setOnClickListener(this);
		bugReportGroup.setVisibility(View.GONE);

		// With null settings the preference views are left unbound, so the dialog offers only the
		// cache and bug report buttons and dismiss writes nothing.
		if (null != (settings = appPreferences)) {
			networkRoomSpinner = findViewById(R.id.preferencesNetworkRoomSpinner);
			// The stored int is used as a spinner position, so a stored 2 selects the third item.
			networkRoomSpinner.setSelection(settings.getDeviceServiceRoom());

			volumeKeySwitch = findViewById(R.id.preferencesVolumeKeySwitch);
			volumeKeySwitch.setChecked(settings.isVolumeKeys());

			systemPhaseSwitch = findViewById(R.id.preferencesSystemPhaseSwitch);
			systemPhaseSwitch.setChecked(settings.isSystemPhase());

			exitOnShutdownSwitch = findViewById(R.id.preferencesExitOnShutdownSwitch);
			exitOnShutdownSwitch.setChecked(settings.isSystemExitOnShutdown());

			firmwareUpdaterSpinner = findViewById(R.id.preferencesDevicesFirmwareUpdaterSpinner);
			firmwareUpdaterSpinner.setSelection(settings.getDevicesFirmwareUpdater());

			firmwareUpdaterGroup = findViewById(R.id.preferencesDevicesFirmwareUpdaterGroup);
			firmwareUpdaterGroup.setVisibility(View.VISIBLE);

			muteSwitch = findViewById(R.id.preferencesDevicesMuteSwitch);
			muteSwitch.setChecked(settings.isDevicesMute());

			monoSwitch = findViewById(R.id.preferencesDevicesMonoSwitch);
			monoSwitch.setChecked(settings.isDevicesMono());

			phaseSwitch = findViewById(R.id.preferencesDevicesPhaseSwitch);
			phaseSwitch.setChecked(settings.isDevicesPhase());
		}
	}

	/**
	 * Returns the value it stores, letting the caller use it inline.
	 */
	public static Cancelable setCallback(PreferencesDialog dialog, Cancelable callback) {
		dialog.callback = callback;
		return callback;
	}

	public static CHService.OnCHDeviceListener setServiceHandle(PreferencesDialog dialog, CHService.OnCHDeviceListener serviceHandle) {
		dialog.serviceHandle = serviceHandle;
		return serviceHandle;
	}

	private void fireCallback() {
		if (null != callback) callback.cancel();
	}

	@Override
	public void dismiss() {
		// A closed dialog is no longer the holder's, so a later dismiss() writes nothing back.
		if (PreferencesDialogHolder.current == this) PreferencesDialogHolder.current = null;
		// Persist the edited preferences before closing
		if (null != settings) {
			// Spinner positions are saved as ints, matching the setSelection calls in the
			// constructor, so reopening restores the same items.
			settings.setDeviceServiceRoom(networkRoomSpinner.getSelectedItemPosition());
			settings.setVolumeKeys(volumeKeySwitch.isChecked());
			settings.setSystemPhase(systemPhaseSwitch.isChecked());
			settings.setSystemExitOnShutdown(exitOnShutdownSwitch.isChecked());
			settings.setDevicesFirmwareUpdater(firmwareUpdaterSpinner.getSelectedItemPosition());
			settings.setDevicesMute(muteSwitch.isChecked());
			settings.setDevicesMono(monoSwitch.isChecked());
			settings.setDevicesPhase(phaseSwitch.isChecked());
			// Both notifications run only after every setting has been written, and only when
			// settings is non-null.
			fireCallback();
			sendServiceCommand();
		}
		// The base dismiss runs last, after the values have been read from the views.
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Clicks act only when the context resolves to a CHControl activity; otherwise they are
		// ignored.
		Activity activity = getActivity(getContext());
		if (activity instanceof CHControl) {
			CHControl chcontrol = (CHControl) activity;
			ImageLoader imageLoader = chcontrol.getPlayer();
			int ID = v.getId();
			if (ID == R.id.preferencesBugReportButton) {
				// Intentional crash
				throw new UnsupportedOperationException("User generated");
			} else if (ID == R.id.preferencesClearCacheButton) {
				// Without an image loader, the cache click does nothing and shows no toast.
				if (null != imageLoader) {
					imageLoader.clearDiskCache();
					Toast.makeText(activity, R.string.preferences_clear_cache_toast, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Sends the listener a null device with the values 4096 and -1; nothing is sent when no
	 * listener is set.
	 */
	public final void sendServiceCommand() {
		if (null != serviceHandle) {
			serviceHandle.onDeviceEvent(
				null,
				4096,
				-1
			);
		}
	}

	public abstract static class PreferencesDialogHolder {

		public static PreferencesDialog current;

		public static void show(Context context, Settings appPreferences, Cancelable callback, CHService.OnCHDeviceListener serviceHandle) {
			// Dismissing the previous dialog saves its settings, fires its callback and clears
			// current before current is reassigned here.
			if (null != current) current.dismiss();
			PreferencesDialog.setCallback(current = new PreferencesDialog(context, appPreferences), callback);
			PreferencesDialog.setServiceHandle(current, serviceHandle);
			current.show();
		}

		public static void dismiss() {
			// Goes through the instance dismiss, so settings are saved and the holder is cleared.
			if (null != current) current.dismiss();
		}

	}
}
