/*
 * Shows the live status of one device in a fragment and lets the user change phase, mono, mute,
 * volume mode and input by tapping status views. onCreateView resolves the device from the
 * "deviceIdentity" argument, inflates the layout and binds the views. onStart registers the
 * fragment as a device listener and sets started, and device events and onResume then call
 * refreshStatus to redraw everything from the device. Mono is an icon whose drawable switches
 * between stereo and mono pictures. The update hint chooses among app, key and web scopes. Taps
 * pass private can* guards before calling device setters, and onStop unregisters and clears
 * started.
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

import app.player.config.Settings;
import device2.Device2;
import device2.Device4;
import device2.Option;

public class L1StatusFragmentV0103 extends DeviceFragment4 implements CHService.OnCHDeviceListener, View.OnClickListener,
        InputPickerDialog.InputPickerListener {


    /**
     * Holds the matched argument value only after onCreateView finds the device; otherwise it is
     * null.
     */
    public String deviceIdentity;
    /**
     * Host activity, taken in onAttach when the context is a CHControl and cleared in onDetach. It
     * is the source of resources, settings, drawables and listener registration.
     */
    public CHControl control;
    /**
     * Raised by onStart once a device is set and cleared by onStop. It gates clicks, picker
     * results, device events and picker dismissal.
     */
    public boolean started;

    /**
     * Bound in onCreateView only when the device lookup succeeds; they remain null otherwise.
     */
    public TextView channelText;
    public ImageView phaseImage;
    public ImageView monoImage;
    public ImageView muteImage;
    public TextView volumeText;
    public TextView inputText;
    public TextView couplingText;
    public TextView impedanceText;
    public ImageView powerImage;
    public TextView updateText;

    /**
     * The picker is allowed only for an unlocked input whose device reports non-null source
     * options.
     */
    private boolean canShowInput(Device4 device) {
        if (device.isInputLocked()) {
            return false;
        }
        return device.getSourceOptions() != null;
    }

    /**
     * Requires the mono control to be visible, a non-null mono setting and the host settings'
     * isDevicesMono flag. A missing host or settings returns false. The null check protects the
     * unboxing negation in onClick.
     */
    private boolean canToggleMono(Device4 device) {
        if (!device.isVisibleMono()) {
            return false;
        }
        if (device.getMonoSetting() == null) {
            return false;
        }
        if (control != null) {
            Settings settings = control.getMuteControl();
            if (settings != null) {
                return settings.isDevicesMono();
            }
        }
        return false;
    }

    /**
     * A tap is refused while isStereoFlag is set, the same state refreshStatus draws at 0.625. A
     * non-null getDim is required before onClick negates it.
     */
    private boolean canToggleMute(Device4 device) {
        if (device.isStereoFlag()) {
            return false;
        }
        if (device.getDim() == null) {
            return false;
        }
        if (control != null) {
            Settings settings = control.getMuteControl();
            if (settings != null) {
                return settings.isDevicesMute();
            }
        }
        return false;
    }

    /**
     * Blocks on isMonoFlag and on an unknown phase. Otherwise the host settings' isDevicesPhase
     * flag decides, and a missing host or missing settings gives false.
     */
    private boolean canTogglePhase(Device4 device) {
        if (device.isMonoFlag()) {
            return false;
        }
        if (device.getInvertedPhase() == null) {
            return false;
        }
        if (control != null) {
            Settings settings = control.getMuteControl();
            if (settings != null) {
                return settings.isDevicesPhase();
            }
        }
        return false;
    }

    /**
     * Tappable exactly when the volume text is drawn at alpha 255. A null isLimited (alpha 0) or
     * clipping (alpha 160) returns false.
     */
    private boolean canChangeVolume(Device4 device) {
        if (device.isLimited() == null) {
            return false;
        }
        return !device.isClipping();
    }

    /**
     * A tap calls applyDefaultInput when the device reports input type 2, and otherwise sets
     * display mode 2; never both.
     */
    private void toggleVolume(Device4 device) {
        if (device.isInputType((byte) 2)) {
            device.applyDefaultInput();
        } else {
            device.setDisplayMode((byte) 2);
        }
    }


    /**
     * Redraws all status views from the device. It relies on control being set for resources and
     * drawables: onResume checks this, and onDeviceEvent only calls it while started.
     */
    private void refreshStatus(Device4 device) {
        // Values 0 to 8 choose a channel label. Anything else, such as 9, falls to the
        // invalid-channel text.
        switch (device.getOutputValue()) {
            case 0:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_lr));
                break;
            case 1:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_left));
                break;
            case 2:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_right));
                break;
            case 3:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_lsrs));
                break;
            case 4:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_ls));
                break;
            case 5:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_rs));
                break;
            case 6:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_csub));
                break;
            case 7:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_center));
                break;
            case 8:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_sub));
                break;
            default:
                channelText.setText(control.getResources().getString(R.string.status_l1_channel_invalid));
                break;
        }

        // Phase icon: hidden (0) when unknown, 1.0 when inverted without the mono flag, 0.625 when
        // inverted with it, and 0.125 when not inverted.
        if (device.getInvertedPhase() == null) {
            phaseImage.setAlpha(0.0f);
        } else if (device.getInvertedPhase()) {
            if (!device.isMonoFlag()) {
                phaseImage.setAlpha(1.0f);
            } else {
                phaseImage.setAlpha(0.625f);
            }
        } else {
            phaseImage.setAlpha(0.125f);
        }

        // Unknown mono hides the icon and keeps whatever drawable it had last. Off swaps in the
        // stereo picture at 0.125, and on swaps in the mono picture at full alpha. Both drawables
        // are fetched again on every refresh.
        Boolean mono = device.getMonoSetting();
        if (mono == null) {
            monoImage.setAlpha(0.0f);
        } else if (!mono) {
            monoImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_stereo));
            monoImage.setAlpha(0.125f);
        } else {
            monoImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_mono));
            monoImage.setAlpha(1.0f);
        }


        // Mute icon: hidden when dim is unknown, 1.0 when dimmed without the stereo flag, 0.625
        // with it, and 0.125 when not dimmed.
        if (device.getDim() == null) {
            muteImage.setAlpha(0.0f);
        } else if (device.getDim()) {
            if (!device.isStereoFlag()) {
                muteImage.setAlpha(1.0f);
            } else {
                muteImage.setAlpha(0.625f);
            }
        } else {
            muteImage.setAlpha(0.125f);
        }
        volumeText.setText(device.getCurrentGainText());
        // Alpha 0 hides the volume when isLimited is null, 255 shows it when not clipping, and 160
        // dims it while clipping.
        if (device.isLimited() == null) {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(0));
        } else if (!device.isClipping()) {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(255));
        } else {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(160));
        }
        // Falls back to the unavailable text when the device has no current input info.
        Option input = device.getCurrentInputInfo();
        if (input == null) {
            inputText.setText(control.getResources().getString(R.string.status_input_unavailable));
        } else {
            inputText.setText(input.getText());
        }
        // The input lock dims the input, coupling and impedance texts alike to 160, matching
        // canShowInput's refusal to open the picker.
        if (!device.isInputLocked()) {
            inputText.setTextColor(inputText.getTextColors().withAlpha(255));
        } else {
            inputText.setTextColor(inputText.getTextColors().withAlpha(160));
        }
        // Blank without a selected input. Otherwise coupling 0 shows suggested-cap or direct
        // according to isPhaseFlagged, 1 shows the capacitive text, and any other value is blank.
        if (!device.hasInputSelected()) {
            couplingText.setText("");
        } else {
            switch (device.getInputCoupling()) {
                default:
                    couplingText.setText("");
                    break;
                case 0:
                    if (device.isPhaseFlagged()) {
                        couplingText.setText(
                                control.getResources().getString(R.string.status_l1_coupling_suggested_cap));
                    } else {
                        couplingText.setText(
                                control.getResources().getString(R.string.status_l1_coupling_direct));
                    }
                    break;
                case 1:
                    couplingText.setText(
                            control.getResources().getString(R.string.status_l1_coupling_capa));
                    break;
            }
        }
        if (!device.isInputLocked()) {
            couplingText.setTextColor(couplingText.getTextColors().withAlpha(255));
        } else {
            couplingText.setTextColor(couplingText.getTextColors().withAlpha(160));
        }
        if (!device.hasInputSelected()) {
            impedanceText.setText("");
        } else {
            // Impedance 0 is high-Z. Impedance 1 shows the 300-ohm string for analog input, the
            // 600-ohm string for digital input, and a blank for neither. Other values are blank.
            switch (device.getInputImpedance()) {
                default:
                    impedanceText.setText("");
                    break;
                case 0:
                    impedanceText.setText(
                            control.getResources().getString(R.string.status_l1_impedance_high_z));
                    break;
                case 1:
                    if (device.isAnalogInput()) {
                        impedanceText.setText(
                                control.getResources().getString(R.string.status_l1_impedance_300_ohm));
                    } else if (device.isDigitalInput()) {
                        impedanceText.setText(
                                control.getResources().getString(R.string.status_l1_impedance_600_ohm));
                    } else {
                        impedanceText.setText("");
                    }
                    break;
            }
        }
        if (!device.isInputLocked()) {
            impedanceText.setTextColor(impedanceText.getTextColors().withAlpha(255));
        } else {
            impedanceText.setTextColor(impedanceText.getTextColors().withAlpha(160));
        }


        // The power icon has only two states: full alpha when powered, 0.125 otherwise.
        if (device.isPowered()) {
            powerImage.setAlpha(1.0f);
        } else {
            powerImage.setAlpha(0.125f);
        }

        // Hint shown when the device needs an update
        String update = null;
        // Scopes are checked in order APP, KEY, WEB, and the first match wins. isAuthenticated is
        // consulted only when none match. A powered device switches the app-scope text to the x1
        // variant.
        if (device.matchesScope(Device2.AccessScope.APP)) {
            update = getString(R.string.status_update_web);
            if (device.isPowered()) {
                update = getString(R.string.status_update_web_x1);
            }
        } else if (device.matchesScope(Device2.AccessScope.KEY)) {
            update = getString(R.string.status_update_key);
        } else if (device.matchesScope(Device2.AccessScope.WEB)) {
            update = getString(R.string.status_update_web);
            if (control != null) {
                Settings settings = control.getMuteControl();
                // Within the WEB scope, a firmware updater setting of exactly 2 swaps in the
                // no-key text. Any other value, or a missing host or settings, keeps the web text.
                if ((settings != null) && (settings.getDevicesFirmwareUpdater() == 2)) {
                    update = getString(R.string.status_update_no_key);
                }
            }
        } else if (device.isAuthenticated()) {
            update = getString(R.string.status_update_app);
        }
        // With no hint, the view is GONE so it takes no space, and the text assigned in that
        // branch is not shown.
        if (update != null) {
            updateText.setVisibility(TextView.VISIBLE);
            updateText.setText(update);
        } else {
            updateText.setVisibility(TextView.GONE);
            updateText.setText(R.string.status_update_web);
        }
    }


    /**
     * Picker result handler; the control parameter hides the field. The option's id reaches the
     * device only while started and while a device is set.
     */
    @Override
    public void onInputSelected(Object control, Option value) {
        if (started) {
            Device4 device = super.getDevice();
            if (device != null) {
                device.selectInput(value.getId());
            }
        }
    }


    /**
     * Code and arg are ignored. An event for this device, or one with a null device, triggers a
     * full refreshStatus.
     */
    @Override
    public void onDeviceEvent(Device2 device, int code, int arg) {
        if (started) {
            Device4 myDevice = super.getDevice();
            if (device == null || device.equals(myDevice)) {
                refreshStatus(myDevice);
            }
        }
    }

    /**
     * control is cleared before the type check, so a host that is not a CHControl leaves it null
     * and onCreateView yields no view.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        control = null;
        if (context instanceof CHControl) {
            control = (CHControl) context;
        }
    }


    /**
     * Each case runs its can* guard before negating a Boolean getter, so null states are never
     * unboxed. Nothing is redrawn here; the views change on a later device event or resume.
     */
    @Override
    public void onClick(final View source) {
        if (started) {
            Device4 device = super.getDevice();
            if (device != null) {
                switch (source.getId()) {
                    case R.id.deviceL1StatusImageViewPhase:
                        if (canTogglePhase(device)) {
                            device.setInvertedPhase(!device.getInvertedPhase());
                        }
                        break;
                    case R.id.deviceL1StatusImageViewMono:
                        if (canToggleMono(device)) {
                            device.setMonoMode(!device.getMonoSetting());
                        }
                        break;
                    case R.id.deviceL1StatusImageViewMute:
                        if (canToggleMute(device)) {
                            device.setMonitor(!device.getDim());
                        }
                        break;
                    case R.id.deviceL1StatusTextViewVolume:
                        if (canChangeVolume(device)) {
                            toggleVolume(device);
                        }
                        break;
                    case R.id.deviceL1StatusTextViewInput:
                        if (canShowInput(device)) {
                            InputPickerDialog.InputPickerDialogs.show(source.getContext(), device, this);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Starts with no identity and started false, so no handler acts before onStart.
     */
    @Override
    public void onCreate(Bundle store) {
        super.onCreate(store);
        deviceIdentity = null;
        started = false;
    }


    /**
     * Builds the view only with a host, arguments and a device found for "deviceIdentity", and
     * returns null otherwise. setDevice is called on every path, with null on failure.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle store) {
        View view = null;
        Device4 device = null;
        deviceIdentity = null;
        if (control != null) {
            Bundle args = getArguments();
            if (args != null) {
                String identity = args.getString("deviceIdentity");
                device = DeviceFragment4.findDevice4(control, identity);
                if (device != null) {
                    deviceIdentity = identity;

                    // attachToRoot is false because the framework adds a fragment's returned view
                    // to the container itself.
                    view = LayoutInflater.from(control).inflate(R.layout.device_l1_status_fragment_v0103, container, false);
                    channelText = (TextView) view.findViewById(R.id.deviceL1StatusTextViewChannel);
                    // Phase, mono, mute, volume and input receive this click listener. Channel,
                    // coupling, impedance, power and update are display only.
                    phaseImage = (ImageView) view.findViewById(R.id.deviceL1StatusImageViewPhase);
                    phaseImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.master_phase));
                    phaseImage.setOnClickListener(this);
                    monoImage = (ImageView) view.findViewById(R.id.deviceL1StatusImageViewMono);
                    // The stereo picture is only the starting drawable; refreshStatus swaps it
                    // whenever the mono setting is known.
                    monoImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_stereo));
                    monoImage.setOnClickListener(this);
                    muteImage = (ImageView) view.findViewById(R.id.deviceL1StatusImageViewMute);
                    muteImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.volume_mute));
                    muteImage.setOnClickListener(this);
                    volumeText = (TextView) view.findViewById(R.id.deviceL1StatusTextViewVolume);
                    volumeText.setOnClickListener(this);
                    inputText = (TextView) view.findViewById(R.id.deviceL1StatusTextViewInput);
                    inputText.setOnClickListener(this);
                    couplingText = (TextView) view.findViewById(R.id.deviceL1StatusTextViewCoupling);
                    impedanceText = (TextView) view.findViewById(R.id.deviceL1StatusTextViewImpedance);
                    powerImage = (ImageView) view.findViewById(R.id.deviceL1StatusImageViewPower);
                    powerImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_power));
                    updateText = (TextView) view.findViewById(R.id.l1StatusDeviceLayoutTextView);
                }
            }
        }
        super.setDevice(device);
        return view;
    }


    /**
     * After this, onResume skips refreshStatus until a new onAttach provides a host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        control = null;
    }


    /**
     * Dismisses any open input picker through the dialog's static helper, but only for a started
     * fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (started) {
            InputPickerDialog.InputPickerDialogs.dismissCurrent();
        }
    }


    /**
     * Since device events are dropped while started is false, this redraw covers changes made
     * while stopped. It needs a bound service and a set device.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (control != null && control.isServiceBound()) {
            Device4 device = super.getDevice();
            if (device != null) {
                refreshStatus(device);
            }
        }
    }

    /**
     * started is raised together with registration and only when a device is set, which enables
     * the click, picker and event handlers.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (super.getDevice() != null) {
            control.addDeviceListener(this);
            started = true;
        }
    }

    /**
     * Removes the listener only if started and a device is still set, then lowers started
     * unconditionally.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (started) {
            if (super.getDevice() != null) {
                control.removeDeviceListener(this);
            }
        }
        started = false;
    }

    /**
     * Intentionally empty here; refreshStatus does the drawing for this fragment.
     */
    @Override
    public void refreshView() {
    }
}
