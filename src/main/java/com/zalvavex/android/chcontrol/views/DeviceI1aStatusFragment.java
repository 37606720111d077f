/*
 * Shows a status panel for one device controller (mute icon, input name, clock, temperature and an
 * update message) and lets taps toggle mute, open the input picker or switch input setting 5.
 * onCreateView resolves the device from the "deviceIdentity" argument through the attached
 * CHControl and builds the views only when the device is found; otherwise it returns no view.
 * onStart registers the fragment as a device listener and sets listening, which gates every
 * redraw, click and picker callback; onStop unregisters it and clears the flag. Device events and
 * onResume redraw through updateStatus, and a chosen input comes back from InputPickerDialog
 * through onInputSelected.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import java.util.List;

import app.player.config.Settings;
import device2.Device2;
import device2.DeviceController3;
import device2.Option;

public class DeviceI1aStatusFragment extends Type259AndUpFragment implements View.OnClickListener, InputPickerDialog.InputPickerListener, CHService.OnCHDeviceListener {
    public String deviceIdentity;
    public boolean listening;
    public CHControl control;
    public ImageView muteImage;
    public TextView clockText, frequencyText, inputText, powerText, statusText, temperatureText, volumeText;

    public DeviceI1aStatusFragment() {

    }

    /**
     * The picker may open only while the selected channel is not on and the device returns a
     * source list; an empty list still passes, since only null is rejected.
     */
    private boolean canSelectInput(DeviceController3 device) {
        boolean result = false;
        if (!device.isSelectedChannelOn()) {
            List<Option> options = device.getSourceOptions();
            result = options != null;
        }
        return result;
    }

    /**
     * Mute toggles only when the flag is clear, the mute state is known, the fragment is attached
     * and the activity's Settings reports devices mute. The non-null check lets onClick unbox
     * getDim without throwing.
     */
    private boolean canToggleMute(DeviceController3 device) {
        boolean result = false;
        boolean flagSet = device.isFlagSet();
        if (!flagSet) {
            Boolean flag = device.getDim();
            result = flag != null && this.control != null;
            if (result) {
                Settings control = this.control.getMuteControl();
                result = control != null ? control.isDevicesMute() : false;
            }
        }
        return result;
    }

    // Switches input setting 5 on, or back to the default input when it is already set
    private void toggleMode(DeviceController3 device) {
        if (device.isPowerSource((byte) 5)) {
            device.applyDefaultInput();
        } else {
            device.setInputSetting((byte) 5);
        }
    }

    /**
     * Does nothing unless listening and a device is given, so the view fields it touches have been
     * filled by onCreateView. The mute icon alpha encodes state: unknown gives 0 (hidden), muted
     * without the flag gives 1, muted with the flag gives 0.625, and not muted gives 0.125.
     */
    private void updateStatus(DeviceController3 device) {
        if (this.listening && device != null) {
            Option input;
            Boolean mute = device.getDim();
            if (mute == null) {
                this.muteImage.setAlpha(0f);
            } else if (mute) {
                if (!device.isFlagSet()) {
                    this.muteImage.setAlpha(1f);
                } else {
                    this.muteImage.setAlpha(0.625f);
                }
            } else {
                this.muteImage.setAlpha(0.125f);
            }
            // Volume and power text are cleared on every redraw; onCreateView already set their
            // colour alpha to 0, so they stay invisible.
            this.volumeText.setText(null);
            input = device.getSelectedChannelInfo();
            if (input == null) {
                this.inputText.setText(this.control.getResources().getString(R.string.status_input_unavailable));
            } else {
                this.inputText.setText(input.getText());
            }
            // Input text alpha is 32 when there is no selected channel or the power flag is set,
            // 255 when a channel exists but is not active, and 160 when it is active.
            if (!device.hasSelectedChannel() || device.isPowerFlagSet()) {
                this.inputText.setTextColor(this.inputText.getTextColors().withAlpha(32));
            } else {
                if (!device.isSelectedChannelActive()) {
                    this.inputText.setTextColor(this.inputText.getTextColors().withAlpha(255));
                } else {
                    this.inputText.setTextColor(this.inputText.getTextColors().withAlpha(160));
                }
            }
            this.clockText.setText(device.getGlobalFeedbackText());
            this.powerText.setText(null);
            this.temperatureText.setText(device.getTemperatureText());
            // Scopes are tested in order APP, KEY, WEB, then flag 2, and the first match wins. APP
            // and WEB share the same text. For WEB the negated chain switches to the no-key text
            // only when control and its Settings are both non-null and the firmware updater value
            // equals 2.
            String str = null;
            if (device.matchesScope(Device2.AccessScope.APP)) {
                str = getString(R.string.status_update_web);
            } else if (device.matchesScope(Device2.AccessScope.KEY)) {
                str = getString(R.string.status_update_key);
            } else if (device.matchesScope(Device2.AccessScope.WEB)) {
                str = getString(R.string.status_update_web);
                if (!(this.control == null || this.control.getMuteControl() == null || this.control.getMuteControl().getDevicesFirmwareUpdater() != 2)) {
                    str = getString(R.string.status_update_no_key);
                }
            } else if (device.isFlag2Set()) {
                str = getString(R.string.status_update_app);
            }
            if (str != null) {
                this.statusText.setVisibility(View.VISIBLE);
                this.statusText.setText(str);
            } else {
                this.statusText.setVisibility(View.GONE);
                this.statusText.setText(R.string.status_update_web);
            }
        }
    }

    @Override
    public void refreshView() {
    }

    /**
     * Called back by InputPickerDialog; a choice that arrives after onStop is ignored.
     */
    @Override
    public void onInputSelected(Object source, Option option) {
        if (this.listening) {
            DeviceController3 device = getController();
            if (device != null) {
                device.selectChannel(option);
            }
        }
    }

    /**
     * A null device is treated as affecting every device and triggers a redraw; events for other
     * devices are ignored. The event and what codes are not read.
     */
    @Override
    public void onDeviceEvent(Device2 device, int event, int what) {
        if (this.listening) {
            DeviceController3 controller = getController();
            if (device == null || device.equals(controller)) {
                updateStatus(controller);
            }
        }
    }

    /**
     * control is kept only when the host is a CHControl; otherwise it stays null and onCreateView
     * returns no view.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.control = null;
        if (context instanceof CHControl) {
            this.control = (CHControl) context;
        }
    }

    @Override
    public void onClick(View view) {
        if (this.listening) {
            DeviceController3 device = getController();
            if (device != null) {
                int id = view.getId();
                if (id == R.id.deviceI1aStatusImageViewMute) {
                    if (canToggleMute(device)) {
                        // canToggleMute has already checked getDim is non-null, so this
                        // unboxing does not throw.
                        device.setMonitor(!device.getDim());
                    }
                } else if (id == R.id.deviceI1aStatusTextViewInput) {
                    if (canSelectInput(device)) {
                        InputPickerDialog.InputPickerDialogs.show(view.getContext(), device, this);
                    }
                } else if (id == R.id.deviceI1aStatusTextViewTemperature) {
                    toggleMode(device);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceIdentity = null;
        this.listening = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        DeviceController3 device = null;
        // Cleared first so that the field holds an identity only when that identity resolved to a
        // device.
        this.deviceIdentity = null;
        if (!(this.control == null || getArguments() == null)) {
            String identity = getArguments().getString("deviceIdentity");
            device = findController(this.control, identity);
            if (device != null) {
                this.deviceIdentity = identity;
                // Inflates with the activity as context, not with the inflater parameter.
                rootView = LayoutInflater.from(this.control).inflate(R.layout.device_i1a_status_fragment_v0103, container, false);
                this.frequencyText = (TextView) rootView.findViewById(R.id.deviceI1aStatusTextViewFreq);
                this.frequencyText.setText(this.control.getResources().getString(R.string.status_a1_mode_stereo));
                this.muteImage = (ImageView) rootView.findViewById(R.id.deviceI1aStatusImageViewMute);
                this.muteImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.volume_mute));
                this.muteImage.setOnClickListener(this);
                this.volumeText = (TextView) rootView.findViewById(R.id.deviceI1aStatusTextViewVolume);
                this.volumeText.setTextColor(this.volumeText.getTextColors().withAlpha(0));
                this.inputText = (TextView) rootView.findViewById(R.id.deviceI1aStatusTextViewInput);
                this.inputText.setOnClickListener(this);
                this.clockText = (TextView) rootView.findViewById(R.id.deviceI1aStatusTextViewClock);
                this.powerText = (TextView) rootView.findViewById(R.id.deviceI1aStatusTextViewPower);
                // Power text borrows the volume text's colours at alpha 0, so it is invisible as
                // well.
                this.powerText.setTextColor(this.volumeText.getTextColors().withAlpha(0));
                this.temperatureText = (TextView) rootView.findViewById(R.id.deviceI1aStatusTextViewTemperature);
                this.temperatureText.setOnClickListener(this);
                this.statusText = (TextView) rootView.findViewById(R.id.i1aStatusDeviceLayoutTextView);
            }
        }
        // setDevice runs on every path, with null when the activity or arguments are missing or
        // the identity did not resolve.
        setDevice(device);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.control = null;
    }

    /**
     * Closes the app-wide current picker, so a picker left open never outlives this fragment's
     * visible phase.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.listening) {
            InputPickerDialog.InputPickerDialogs.dismissCurrent();
        }
    }

    /**
     * Redraws only while the activity's service is bound. onStart runs before onResume, so
     * listening is already set and updateStatus does not return early.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.control != null && this.control.isServiceBound()) {
            DeviceController3 device = getController();
            if (device != null) {
                updateStatus(device);
            }
        }
    }

    /**
     * listening becomes true only when a controller resolves, so a fragment without a device never
     * reacts to clicks, events or picker choices.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getController() != null) {
            this.control.addDeviceListener(this);
            this.listening = true;
        }
    }

    /**
     * The flag is cleared on every stop, even when no listener was registered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.listening && getController() != null) {
            this.control.removeDeviceListener(this);
        }
        this.listening = false;
    }
}
