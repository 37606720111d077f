/*
 * Shows the live status of one M10 device. onCreateView resolves the device from the
 * "deviceIdentity" argument and the CHControl host set in onAttach, inflates the layout and wires
 * the clickable views to onClick. onStart registers the page as a device listener and sets
 * listening, which gates every event, click and input-picker callback until onStop unregisters it.
 * bindStatus repaints labels, icon alphas, the update banner and the level meter from the device,
 * on each onResume and each matching device event. Clicks pass through the can* checks before
 * changes are sent to the device.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import app.player.config.Settings;
import device2.Device2;
import device2.M10Device;
import device2.Option;

/**
 * A page that summarizes one M10 device using the 0103 status layout.
 */
public class M10StatusFragment extends PageView0 implements CHService.OnCHDeviceListener, View.OnClickListener, InputPickerDialog.InputPickerListener {

    /**
     * Set only in onCreateView once the argument resolves to a device; reset to null in onCreate
     * and at the start of each onCreateView.
     */
    public String deviceIdentity;

    /**
     * The host activity, or null when the host is not a CHControl or after onDetach; the settings
     * lookups and onCreateView test it for null.
     */
    public CHControl control;
    /**
     * True only between a successful registration in onStart and the next onStop; callbacks and
     * clicks do nothing while it is false.
     */
    public boolean listening;
    public ImageView layoutImageView;
    /**
     * Decoded in onCreateView; setMeterFraction takes the meter size from emptyMeter and copies
     * fullMeter pixels into that frame.
     */
    public Bitmap emptyMeter;
    public Bitmap fullMeter;

    // Cached
    public int meterWidth;

    public TextView inputView;
    public ImageView filterView;
    public ImageView phaseView;
    public ImageView muteView;
    public TextView powerView;
    public TextView modeView;
    public TextView feedbackView;
    public TextView temperatureView;
    public TextView statusUpdateView;

    /**
     * Accepts any object but acts only on an M10Device, so a null or other device leaves every
     * view unchanged.
     */
    private void bindStatus(Object o) {
        if (o instanceof M10Device) {
            M10Device device = ((M10Device)o);

            inputView       .setText(device.getInputLabel());
            // The input label is fully opaque when not locked, alpha 160 when locked, and
            // alpha 32 when offline.
            if (device.isOnlineNow()) {
                if (!device.isLocked()) {
                    inputView.setTextColor(inputView.getTextColors().withAlpha(255));
                } else {
                    inputView.setTextColor(inputView.getTextColors().withAlpha(160));
                }
            } else {
                inputView.setTextColor(inputView.getTextColors().withAlpha(32));
            }
            // null is tested first because the next branch unboxes the Boolean. An unknown state
            // hides the icon; on gives 1.0, or 0.625 when locked; off gives 0.125. Phase
            // follows the same rule; mute uses isPowerOn() instead.
            if (device.isFilterOn() == null) {
                filterView.setAlpha(0.0f);
            } else if (device.isFilterOn()) {
                if (!device.isLocked()) {
                    filterView.setAlpha(1.0f);
                } else {
                    filterView.setAlpha(0.625f);
                }
            } else {
                filterView.setAlpha(0.125f);
            }
            if (device.getInvertedPhase() == null) {
                phaseView.setAlpha(0.0f);
            } else if (device.getInvertedPhase()) {
                if (!device.isLocked()) {
                    phaseView.setAlpha(1.0f);
                } else {
                    phaseView.setAlpha(0.625f);
                }
            } else {
                phaseView.setAlpha(0.125f);
            }
            // Unlike filter and phase, whether the icon is hidden depends on getDim(), while the
            // on/off state comes from isMuteOn().
            if (device.getDim() == null) {
                muteView.setAlpha(0.0f);
            } else if (device.isMuteOn()) {
                if (!device.isPowerOn()) {
                    muteView.setAlpha(1.0f);
                } else {
                    muteView.setAlpha(0.625f);
                }
            } else {
                muteView.setAlpha(0.125f);
            }
            powerView.setText(device.getPowerText());
            // Power mode indexes map pairwise onto labels: 0 stereo, 1 and 2 bi-amp, 3 bridged, 4
            // and 5 monaural; any other index, such as -1, clears the text.
            switch (device.getPowerModeIndex()) {
                case 0:
                    modeView.setText(this.control.getResources().getString(R.string.status_m10_mode_stereo));
                    break;
                case 1:
                case 2:
                    modeView.setText(this.control.getResources().getString(R.string.status_m10_mode_bi_amp));
                    break;
                case 3:
                    modeView.setText(this.control.getResources().getString(R.string.status_m10_mode_bridged));
                    break;
                case 4:
                case 5:
                    modeView.setText(this.control.getResources().getString(R.string.status_m10_mode_monaural));
                    break;
                default:
                    modeView.setText("");
            }
            feedbackView    .setText(device.getDisplayNameText());
            temperatureView .setText(device.getTemperatureText());
            String updateText = null;
            // The first matching scope wins, so this order matters. APP and WEB both show the web
            // text; WEB switches to the no-key text when getDevicesFirmwareUpdater() returns 2.
            if (device.matchesScope(Device2.AccessScope.APP)) {
                updateText = this.getString(R.string.status_update_web);
            } else if (device.matchesScope(Device2.AccessScope.KEY)) {
                updateText = this.getString(R.string.status_update_key);
            } else if (device.matchesScope(Device2.AccessScope.WEB)) {
                updateText = this.getString(R.string.status_update_web);
                if (control != null) {
                    if (control.getMuteControl() != null) {
                        if (control.getMuteControl().getDevicesFirmwareUpdater() == 2) {
                            updateText = this.getString(R.string.status_update_no_key);
                        }
                    }
                }
            } else if (device.isCheckingFlag()) {
                updateText = this.getString(R.string.status_update_app);
            }

            // With no matching scope and no check in progress, the banner is removed from the
            // layout (GONE) and its text is reset to the web message.
            if (updateText != null) {
                statusUpdateView.setVisibility(View.VISIBLE);
                statusUpdateView.setText(updateText);
            } else {
                statusUpdateView.setVisibility(View.GONE);
                statusUpdateView.setText(R.string.status_update_web);
            }

            setMeterFraction(device.getLevelRatio());
        }
    }

    /**
     * Set the volume meter fraction to be displayed.
     * @param fraction the input ratio (from 0 to 1f).
     */
    private void setMeterFraction(float fraction) {
        int fullWidth = emptyMeter.getWidth();
        int fullHeight = emptyMeter.getHeight();
        // Rounds to whole pixels, e.g. a 200 px meter at 0.5 gives 100; when that equals the
        // cached meterWidth nothing is redrawn, so level changes within one pixel cost no bitmap
        // work.
        int newWidth = Math.round(fullWidth * fraction);
        if (meterWidth != newWidth) {
            Bitmap bitmap;
            meterWidth = newWidth;
            // Near-full widths snap to the full image: at 200 px, fraction 0.996 rounds to 199,
            // and 199 + 1 >= 200 selects fullMeter. Zero or negative widths select emptyMeter.
            if (fraction >= 1f || meterWidth + 1 >= fullWidth) {
                bitmap = fullMeter;
            } else if (fraction <= 0f || meterWidth <= 0) {
                bitmap = emptyMeter;
            } else {
                Rect rect = new Rect(0, 0, meterWidth, fullHeight);
                // Draws on a mutable copy because Canvas needs a mutable bitmap, and painting onto
                // emptyMeter itself would alter the empty image that later calls reuse. Using the
                // same rect as source and destination copies the left meterWidth pixels of
                // fullMeter in place.
                bitmap = emptyMeter.copy(emptyMeter.getConfig(), true);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(fullMeter, rect, rect, null);
            }
            layoutImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The filter can be toggled only when the device is not locked and its state is known.
     */
    public final boolean canToggleFilter(M10Device device) {
        if (device.isLocked()) {
            return false;
        }
        return device.isFilterOn() != null;
    }

    /**
     * Input can be changed whenever the device reports an input list, whatever its lock state.
     */
    public final boolean canChangeInput(M10Device device) {
        return device.getInputList() != null;
    }

    /**
     * {@code true} if the mute state is known, the device is not powered on and the settings allow muting devices.
     * @param device a non-null device
     */
    public final boolean canToggleMute(M10Device device) {
        if (device.isPowerOn()) {
            return false;
        }
        if (device.getDim() == null) {
            return false;
        }
        // Settings come from control.getMuteControl(); with no host or no settings the answer is
        // false.
        Settings settings = null;
        if (control != null) {
            settings = control.getMuteControl();
        }
        return settings == null ? false : settings.isDevicesMute();
    }

    /**
     * {@code true} if the phase state is known, the device is not locked and the settings allow changing the phase.
     * @param device a non-null device
     */
    public final boolean canTogglePhase(M10Device device) {
        if (device.isLocked()) {
            return false;
        }
        if (device.getInvertedPhase() == null) {
            return false;
        }
        Settings settings = null;
        if (control != null) {
            settings = control.getMuteControl();
        }
        return settings == null ? false : settings.isDevicesPhase();
    }

    /**
     * Power and temperature clicks follow one pattern with different bytes. When isPowerByte
     * matches the byte (2 here, 3 in toggleTemperature), sendInputPower() is called; otherwise
     * setDimming is called with that byte.
     */
    public final void togglePower(M10Device device) {
        if (device.isPowerByte((byte) 2)) {
            device.sendInputPower();
        } else {
            device.setDimming((byte) 2);
        }
    }

    public final void toggleTemperature(M10Device device) {
        if (device.isPowerByte((byte) 3)) {
            device.sendInputPower();
        } else {
            device.setDimming((byte) 3);
        }
    }

    /**
     * Forwards the chosen option id to the device as the new channel; ignored after onStop or when
     * the device no longer resolves.
     */
    @Override
    public void onInputSelected(Object sender, Option option) {
        if (listening) {
            M10Device device = getDevice2();
            if (device != null) {
                device.selectChannel(option.getId());
            }
        }
    }

    /**
     * A null sender counts as a change for any device, so the page rebinds; events for other
     * devices are ignored.
     */
    @Override
    public void onDeviceEvent(Device2 device2, int what, int data) {
        if (listening) {
            M10Device device = getDevice2();
            if (device2 == null || device2.equals(device)) {
                bindStatus(device);
            }
        }
    }

    /**
     * Resets control first, so a host that is not a CHControl leaves it null, and onCreateView
     * then returns no view.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        control = null;
        if (context instanceof CHControl) {
            control = (CHControl) context;
        }
    }

    @Override
    public void onClick(View v) {
        if (listening) {
            M10Device device = getDevice2();
            if (device != null) {
                switch (v.getId()) {
                    // Input opens a picker whose result returns through onInputSelected; power and
                    // temperature are sent without any can* check.
                    case R.id.deviceM10StatusTextViewInput:
                        if (canChangeInput(device)) {
                            InputPickerDialog.InputPickerDialogs.show(v.getContext(), device, this);
                        }
                        break;
                    case R.id.deviceM10StatusTextViewPower:
                        togglePower(device);
                        break;
                    case R.id.deviceM10StatusTextViewTemperature:
                        toggleTemperature(device);
                        break;
                    case R.id.deviceM10StatusImageViewPhase:
                        // The can* checks run first; for phase and filter they also ensure the
                        // Boolean is non-null before the negation unboxes it.
                        if (canTogglePhase(device)) {
                            device.setInvertedPhase(!device.getInvertedPhase());
                        }
                        break;
                    case R.id.deviceM10StatusImageViewMute:
                        if (canToggleMute(device)) {
                            device.setMuteOn(!device.isMuteOn());
                        }
                        break;
                    case R.id.deviceM10StatusImageViewFilter:
                        if (canToggleFilter(device)) {
                            device.setFilterOn(!device.isFilterOn());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Each instance starts with no device identity and not listening; onCreateView and onStart set
     * these.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceIdentity = null;
        listening = false;
    }

    @Override
    public void refreshView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns a null view when there is no host, no arguments, or no device for the identity;
        // setDevice still runs on every path, with the device or with null.
        M10Device device = null;
        deviceIdentity = null;
        View view = null;
        if (control != null && getArguments() != null) {
            String identity = getArguments().getString("deviceIdentity");
            device = PageView0.findDevice2(control, identity);
            if (device != null) {
                this.deviceIdentity = identity;
                LayoutInflater inflater2 = LayoutInflater.from(control);
                view = inflater2.inflate(R.layout.device_m10_status_fragment_v0103, container, false);
                layoutImageView = view.findViewById(R.id.m10StatusDeviceLayoutImageView);
                // Decoded once per created view; setMeterFraction either hands these bitmaps out
                // directly or copies from them.
                fullMeter = BitmapFactory.decodeResource(control.getResources(), R.drawable.meter_full, null);
                emptyMeter = BitmapFactory.decodeResource(control.getResources(), R.drawable.meter_empty, null);
                inputView           = view.findViewById(R.id.deviceM10StatusTextViewInput);
                inputView       .setOnClickListener(this);
                filterView          = view.findViewById(R.id.deviceM10StatusImageViewFilter);
                filterView      .setImageResource(R.drawable.flt_lowpass);
                filterView      .setOnClickListener(this);
                phaseView           = view.findViewById(R.id.deviceM10StatusImageViewPhase);
                phaseView       .setImageResource(R.drawable.master_phase);
                phaseView       .setOnClickListener(this);
                muteView            = view.findViewById(R.id.deviceM10StatusImageViewMute);
                muteView        .setImageResource(R.drawable.volume_mute);
                muteView        .setOnClickListener(this);
                powerView           = view.findViewById(R.id.deviceM10StatusTextViewPower);
                powerView       .setOnClickListener(this);
                modeView            = view.findViewById(R.id.deviceM10StatusTextViewMode);
                feedbackView        = view.findViewById(R.id.deviceM10StatusTextViewFeedback);
                temperatureView     = view.findViewById(R.id.deviceM10StatusTextViewTemperature);
                temperatureView .setOnClickListener(this);
                statusUpdateView    = view.findViewById(R.id.m10StatusDeviceLayoutTextView);
                // -1 never equals a width rounded from a fraction between 0 and 1, so the first
                // setMeterFraction always sets an image, even at level 0.
                meterWidth = -1;
            }
        }
        super.setDevice(device);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        control = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when there is no host control.
        if (control != null && control.isServiceBound()) {
            M10Device device = getDevice2();
            if (device != null) {
                bindStatus(device);
            }
        }
    }

    /**
     * Registration, and with it every callback, happens only when getDevice2() resolves a device.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDevice2() != null) {
            control.addDeviceListener(this);
            listening = true;
        }
    }

    /**
     * Unregisters only if onStart registered and the device still resolves; listening is cleared
     * in every case, so late callbacks are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (listening && getDevice2() != null) {
            control.removeDeviceListener(this);
        }
        listening = false;
    }

}
