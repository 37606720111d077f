/*
 * Shows and edits the live state of one P10 device inside its host CHControl activity.
 * onCreateView finds the device from the deviceIdentity argument and wires each status view to
 * onClick. onStart registers the fragment as a device listener and sets attached, which gates
 * clicks, device events and picker results; onStop undoes both. Each click first asks the matching
 * can method whether the device state and the host's Settings allow the action, then sends the
 * change to the device. The views are redrawn only by updateView, on device events and on resume.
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
import device2.Option;
import device2.P10Device;

public class DeviceP10StatusFragment extends DeviceFragment implements CHService.OnCHDeviceListener, View.OnClickListener, InputPickerDialog.InputPickerListener {
    /**
     * Set from the fragment argument in onCreateView only when a matching device is found, and
     * cleared in onCreate.
     */
    public String deviceIdentity;
    /**
     * The host activity when it is a CHControl, set in onAttach and cleared in onDetach. While it
     * is null, the mono, mute and phase checks return false.
     */
    public CHControl control;
    /**
     * True only from an onStart that found the device until the next onStop.
     */
    public boolean attached;

    public TextView channelView;
    public TextView feedbackView;
    public ImageView phaseView;
    public ImageView monoView;
    public ImageView muteView;
    public ImageView hpfView;

    public TextView inputView;
    public TextView eqCurveView;
    public TextView impedanceView;
    public TextView statusView;

    /**
     * Feedback may always be toggled, whatever the device state.
     */
    private boolean canToggleFeedback(final P10Device device) {
        return true;
    }

    /**
     * Mono can be toggled only on an available device with a known mono state, and only when the
     * host Settings allow mono control. Without a host it is refused.
     */
    private boolean canToggleMono(final P10Device device) {
        if (!device.isAvailable()) return false;

        if (device.getPowerState() == null) return false;

        if (control != null) {
            final Settings muteControl = control.getMuteControl();
            return muteControl != null && muteControl.isDevicesMono();
        }
        return false;
    }

    /**
     * While isLocked, input, EQ, impedance and HPF are all blocked. updateView dims
     * exactly those views (alpha 160 or 0.625) to match.
     */
    private boolean canShowInput(final P10Device device) {
        if (device.isLocked()) return false;

        return device.getSourceOptions() != null;
    }

    private boolean canToggleEqCurve(final P10Device device) {
        if (device.isLocked()) return false;
        return true;
    }

    private boolean canShowImpedance(final P10Device device) {
        if (device.isLocked()) return false;

        if (!device.isDetailVisible()) return false;
        return true;
    }

    private boolean canToggleHpf(final P10Device device) {
        if (device.isLocked()) return false;
        return device.getUpdaterState() != null;
    }

    /**
     * Mute is refused while the phase is reported inverted, while the mute state (read from
     * getDim) is unknown, or when the host Settings do not allow mute control.
     */
    private boolean canToggleMute(final P10Device device) {
        if (device.isPhaseInverted()) return false;

        if (device.getDim() == null) return false;

        if (control != null) {
            final Settings muteControl = control.getMuteControl();
            return muteControl != null && muteControl.isDevicesMute();
        }
        return false;
    }

    /**
     * This is the mirror of canToggleMute: phase is refused while the device is muted, while its
     * phase state is unknown, or without the Settings permission.
     */
    private boolean canTogglePhase(final P10Device device) {
        if (device.isMuted()) return false;

        if (device.getInvertedPhase() == null) return false;

        if (control != null) {
            final Settings muteControl = control.getMuteControl();
            return muteControl != null && muteControl.isDevicesPhase();
        }
        return false;
    }

    private void toggleFeedback(final P10Device device) {
        device.resetTapeCurve();
    }

    private void toggleMono(final P10Device device) {
        // Negates the mono state read from getPowerState, which canToggleMono has already checked
        // for null. Unboxing a null would throw.
        device.setMonoMode(!device.getPowerState());
    }

    private void showInput(final P10Device device) {
        if (control != null) {
            // The picked option comes back through onInputSelected, which sends it only while
            // attached.
            InputPickerDialog.InputPickerDialogs.show(control, device, this);
        }
    }

    private void toggleEqCurve(final P10Device device) {
        device.resetPhonoCurve();
    }

    private void showImpedance(final P10Device device) {
        if (control != null) {
            // Runs the device's click handling for the selected option, passing this fragment's
            // root view.
            device.clickItem(device.getSelectedItem(), getView());
        }
    }

    private void toggleHpf(final P10Device device) {
        // Relies on canToggleHpf having checked that getUpdaterState is non-null. The new state is
        // applied to the selected option.
        device.setItemState(device.getSelectedItem(), !device.getUpdaterState());
    }

    private void toggleMute(final P10Device device) {
        // Relies on canToggleMute having checked that getDim is non-null.
        device.setMuted(!device.getDim());
    }

    private void togglePhase(final P10Device device) {
        // Relies on canTogglePhase having checked that getInvertedPhase is non-null.
        device.setPhaseInverted(!device.getInvertedPhase());
    }

    @Override
    public void refreshView() {
        // nothing here
    }

    public void setDeviceIdentity(String deviceIdentity) {
        this.deviceIdentity = deviceIdentity;
    }

    /**
     * Redraws every status view from the device. Icons follow one alpha scheme: 0 hides an unknown
     * state, 0.125 shows it off, 1 shows it on, and 0.625 shows it on but blocked by another
     * state. Text colors use 255 for active, 160 for locked and 128 / 4 = 32 for faded.
     */
    private void updateView(final P10Device device) {

        channelView.setText(device.getChannelLabel(control));

        feedbackView.setText(control.getResources().getString(R.string.status_p10_global_feedback));
        // An active feedback state fades the label to alpha 32; an inactive one leaves it fully
        // opaque.
        if (device.getFeedbackState()) {
            feedbackView.setTextColor(feedbackView.getTextColors().withAlpha(128 / 4));
        } else {
            feedbackView.setTextColor(feedbackView.getTextColors().withAlpha(255));
        }

        // Phase inverted while muted gives 0.625, inverted and not muted gives 1, and not inverted
        // gives 0.125.
        if (device.getInvertedPhase() == null) {
            phaseView.setAlpha(0f);
        } else if (device.getInvertedPhase()) {
            if (!device.isMuted()) {
                phaseView.setAlpha(1f);
            } else {
                phaseView.setAlpha(0.625f);
            }
        } else {
            phaseView.setAlpha(0.125f);
        }

        // The mono state also swaps the icon: the stereo drawable at 0.125 when off, the mono
        // drawable at 1 when on.
        final Boolean mono = device.getPowerState();
        if (mono == null) {
            monoView.setAlpha(0f);
        } else if (!mono) {
            monoView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_stereo));
            monoView.setAlpha(0.125f);
        } else {
            monoView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_mono));
            monoView.setAlpha(1f);
        }

        if (device.getDim() == null) {
            muteView.setAlpha(0f);
        } else if (device.getDim()) {
            if (!device.isPhaseInverted()) {
                muteView.setAlpha(1f);
            } else {
                muteView.setAlpha(0.625f);
            }
        } else {
            muteView.setAlpha(0.125f);
        }

        if (device.getUpdaterState() == null) {
            hpfView.setAlpha(0f);
        } else if (device.getUpdaterState()) {
            if (!device.isLocked()) {
                hpfView.setAlpha(1f);
            } else {
                hpfView.setAlpha(0.625f);
            }
        } else {
            hpfView.setAlpha(0.125f);
        }

        final Option option = device.getSelectedItem();
        inputView.setText(option.getText());
        // Input text is faded to 32 when the device is not online, whatever the lock state. When
        // it is online, the lock decides between 255 and 160.
        if (device.isOnlineNow()) {
            if (!device.isLocked()) {
                inputView.setTextColor(inputView.getTextColors().withAlpha(255));
            } else {
                inputView.setTextColor(inputView.getTextColors().withAlpha(160));
            }
        } else {
            inputView.setTextColor(inputView.getTextColors().withAlpha(128 / 4));
        }

        eqCurveView.setText(device.getEqLabel(control));
        if (!device.isLocked()) {
            eqCurveView.setTextColor(eqCurveView.getTextColors().withAlpha(255));
        } else {
            eqCurveView.setTextColor(eqCurveView.getTextColors().withAlpha(160));
        }

        impedanceView.setText(device.getMaxLevel());
        // Impedance text is made fully transparent rather than hidden when details are off, so the
        // view keeps its place in the layout.
        if (!device.isDetailVisible()) {
            impedanceView.setTextColor(impedanceView.getTextColors().withAlpha(0));
        } else if (!device.isLocked()) {
            impedanceView.setTextColor(impedanceView.getTextColors().withAlpha(255));
        } else {
            impedanceView.setTextColor(impedanceView.getTextColors().withAlpha(160));
        }


        // Checks run in a fixed order and the first match wins: APP, then KEY, then WEB, then
        // isDisplayStatus. APP and WEB both show the status_update_web text. WEB switches to
        // status_update_no_key when the host Settings report firmware updater mode 2.
        String status = null;
        if (device.matchesScope(Device2.AccessScope.APP)) {
            status = getString(R.string.status_update_web);
        } else if (device.matchesScope(Device2.AccessScope.KEY)) {
            status = getString(R.string.status_update_key);
        } else if (device.matchesScope(Device2.AccessScope.WEB)) {
            status = getString(R.string.status_update_web);

            if (control != null && control.getMuteControl() != null && control.getMuteControl().getDevicesFirmwareUpdater() == 2) {
                status = getString(R.string.status_update_no_key);
            }
        } else if (device.isDisplayStatus()) {
            status = getString(R.string.status_update_app);
        }

        if (status != null) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(status);
        } else {
            // With no status, the view is hidden and its text reset to a default string.
            statusView.setVisibility(View.GONE);
            statusView.setText(R.string.status_update_web);
        }
    }

    @Override
    public void onDeviceEvent(final Device2 device2, final int eventCode, final int componentId) {
        // Events that arrive before onStart or after onStop are ignored.
        if (!attached) return;

        final P10Device device = getP10Device();
        // A null device2 is treated as a match and also refreshes the view.
        if (device2 == null || device2.equals(device)) {
            updateView(device);
        }
    }

    @Override
    public void onInputSelected(Object listener, Option item) {
        if (!attached) return;

        final P10Device device = getP10Device();
        // The picked option is sent only if the device can still be found.
        if (device != null) {
            device.sendItem(item);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Cleared first so that a context that is not a CHControl leaves control null instead of a
        // previous host.
        this.control = null;
        if (context instanceof CHControl) {
            this.control = (CHControl) context;
        }
    }

    @Override
    public void onClick(final View v) {
        if (!attached) return;

        final P10Device device = getP10Device();
        if (device == null) return;

        // Each case sends its change only when the matching can method allows it; a refused click
        // does nothing.
        switch (v.getId()) {
            case R.id.deviceP10StatusTextViewFeedback:
                if (canToggleFeedback(device)) {
                    toggleFeedback(device);
                    return;
                }
                break;
            case R.id.deviceP10StatusImageViewPhase:
                if (canTogglePhase(device)) {
                    togglePhase(device);
                    return;
                }
                break;
            case R.id.deviceP10StatusImageViewMono:
                if (canToggleMono(device)) {
                    toggleMono(device);
                    return;
                }
                break;
            case R.id.deviceP10StatusImageViewMute:
                if (canToggleMute(device)) {
                    toggleMute(device);
                    return;
                }
                break;
            case R.id.deviceP10StatusImageViewHPF:
                if (canToggleHpf(device)) {
                    toggleHpf(device);
                }
                break;
            case R.id.deviceP10StatusTextViewInput:
                if (canShowInput(device)) {
                    showInput(device);
                    return;
                }
                break;
            case R.id.deviceP10StatusTextViewEQCurve:
                if (canToggleEqCurve(device)) {
                    toggleEqCurve(device);
                    return;
                }
                break;
            case R.id.deviceP10StatusTextViewImpedance:
                if (canShowImpedance(device)) {
                    showImpedance(device);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are reset here. onCreateView sets the identity and onStart sets attached.
        setDeviceIdentity(null);
        this.attached = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        P10Device device = null;

        setDeviceIdentity(null);
        // Without a host, arguments or a matching device, no view is inflated and null is
        // returned, so every view field stays unset.
        if (control != null && getArguments() != null) {
            final String identity = getArguments().getString("deviceIdentity");
            device = findP10Device(control, identity);
            if (device != null) {
                setDeviceIdentity(identity);
                view = LayoutInflater.from(control).inflate(R.layout.device_p10_status_fragment_v0103, container, false);
                channelView = (TextView) view.findViewById(R.id.deviceP10StatusTextViewChannel);
                feedbackView = (TextView) view.findViewById(R.id.deviceP10StatusTextViewFeedback);
                feedbackView.setOnClickListener(this);

                phaseView = (ImageView) view.findViewById(R.id.deviceP10StatusImageViewPhase);
                phaseView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.master_phase));
                phaseView.setOnClickListener(this);

                monoView = (ImageView) view.findViewById(R.id.deviceP10StatusImageViewMono);
                monoView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_stereo));
                monoView.setOnClickListener(this);

                muteView = (ImageView) view.findViewById(R.id.deviceP10StatusImageViewMute);
                muteView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.volume_mute));
                muteView.setOnClickListener(this);

                hpfView = (ImageView) view.findViewById(R.id.deviceP10StatusImageViewHPF);
                hpfView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.flt_highpass));
                hpfView.setOnClickListener(this);

                inputView = (TextView) view.findViewById(R.id.deviceP10StatusTextViewInput);
                inputView.setOnClickListener(this);

                eqCurveView = (TextView) view.findViewById(R.id.deviceP10StatusTextViewEQCurve);
                eqCurveView.setOnClickListener(this);

                impedanceView = (TextView) view.findViewById(R.id.deviceP10StatusTextViewImpedance);
                impedanceView.setOnClickListener(this);
                statusView = (TextView) view.findViewById(R.id.p10StatusDeviceLayoutTextView);
            }
        }
        // setDevice receives null in that case as well.
        setDevice(device);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.control = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any open input or wheel picker is closed on pause, but only while attached.
        if (attached) {
            InputPickerDialog.InputPickerDialogs.dismissCurrent();
            WheelPickerDialog.WheelPickerLauncher.dismissCurrent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is removed in onStop, so changes made while stopped are picked up by this
        // refresh. Skipped when there is no host control.
        if (control != null && control.isServiceBound()) {
            final P10Device device = getP10Device();
            if (device != null) {
                updateView(device);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final P10Device device = getP10Device();
        if (device != null) {
            // Registration and the attached flag are set together, so onStop removes the listener
            // only after it was added here.
            control.addDeviceListener(this);
            attached = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (attached) {
            final P10Device device = getP10Device();
            if (device != null) {
                control.removeDeviceListener(this);
            }
        }
        // Reset even when no listener was registered, which blocks further clicks and events until
        // the next onStart.
        attached = false;
    }

}
