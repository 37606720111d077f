/*
 * Shows a live status panel for one tracker device, found from the "deviceIdentity" fragment
 * argument through the host CHControl. onAttach stores the host, onCreateView finds the device and
 * wires the views, onStart registers for device events and sets listening, and onStop unregisters
 * and clears it. updateStatusViews redraws every indicator from the device state on resume and on
 * each matching event. Taps on the wave, output and level views trigger device actions or open an
 * output picker; these taps, device events and picker results are all ignored unless listening is
 * set.
 */
package ui.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import device2.Device2;
import device2.InputOption;
import device2.TrackerDevice2;

import java.util.Locale;

public class DeviceT10StatusFragment extends BaseFragment3 implements CHService.OnCHDeviceListener, View.OnClickListener, OutputPickerDialog.OutputListener {
    public CHControl control = null;
    public String deviceIdentity = null;
    /**
     * True only from a successful registration in onStart until onStop; the event, click,
     * selection and pause handlers do nothing while false.
     */
    public boolean listening = false;
    public TextView errorText = null;
    public TextView frequencyText = null;
    public ImageView waveImage = null;
    public TextView outputText = null;
    public ImageView lockImage = null;
    public TextView trackerText = null;
    public TextView levelText = null;
    public TextView statusText = null;

    /**
     * Level and wave taps are both allowed only while the device has an active slot.
     */
    public final boolean canToggleLevel(TrackerDevice2 d) {
        return d.hasActiveSlot();
    }

    /**
     * The output picker is offered only when the device reports a non-null services list.
     */
    public final boolean hasOutput(TrackerDevice2 d) {
        return d.getServices() != null;
    }

    public final boolean canToggleWave(TrackerDevice2 d) {
        return d.hasActiveSlot();
    }

    /**
     * Assumes onCreateView found a device, because the view fields are assigned only then. Each
     * indicator is chosen by an ordered chain of state checks, so the first matching state wins.
     */
    public final void updateStatusViews(TrackerDevice2 d) {
        if(d.isAudioEnabled()) {
            frequencyText.setText(getResources().getString(R.string.status_t10_warmingup));
        } else {
            frequencyText.setText(getResources().getString(R.string.status_t10_10000000));
        }

        // The error line is cleared on every refresh.
        errorText.setText(null);

        // update waves image
        if(d.isDisplayOn()) {
            // Display on takes precedence: sine shows; otherwise square shows only when output is
            // disabled, and in all other cases the image is blank.
            waveImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.wave_sine));
        } else {
            if(d.isOutputDisabled()) {
                waveImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.wave_square));
            } else {
                waveImage.setImageDrawable(null);
            }
        }
        // The wave dims to an eighth of full alpha without an active slot, the same condition
        // under which canToggleWave refuses taps.
        if (d.hasActiveSlot()) {
            waveImage.setAlpha(1.0f);
        } else {
            waveImage.setAlpha(0.125f);
        }
        // update waves image

        // update output
        outputText.setText(d.getActiveSlotInfo().getLabel());
        // The output label, and the level text below, fall to alpha 32 of 255 without an active
        // slot.
        if (d.hasActiveSlot()) {
            outputText.setTextColor(outputText.getTextColors().withAlpha(255));
        } else {
            outputText.setTextColor(outputText.getTextColors().withAlpha(32));
        }
        // update output

        // update locklight
        if(!d.isTrackerStateOn()) {
            // Lock order: tracker state off or display dimmed gives a steady locked icon, power
            // off gives unlocked, power on gives a blinking locked icon, and no match leaves the
            // icon as it was.
            lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));
            lockImage.setAnimation(null);
        } else {
            if(d.isDisplayDimmed()) {
                lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));
                lockImage.setAnimation(null);
            } else {
                if(d.isPowerOff()) {
                    lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_unlocked));
                    lockImage.setAnimation(null);
                } else {
                    if(d.isPowerOn()) {
                        // Starts the blink only when none is attached, so repeated refreshes do
                        // not restart it; the other branches set the animation to null so a later
                        // power-on starts a new one.
                        if(lockImage.getAnimation() == null) {
                            lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));
                            // Fades in over 666 ms and back out, repeating without end, so one
                            // full blink takes about 1.33 s after a 20 ms start delay.
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                            alphaAnimation.setDuration(666);
                            alphaAnimation.setStartOffset(20);
                            alphaAnimation.setRepeatMode(Animation.REVERSE);
                            alphaAnimation.setRepeatCount(Animation.INFINITE);
                            lockImage.startAnimation(alphaAnimation);
                        }
                    }
                }
            }
        }
        // update locklight

        // update trackerText
        if(!d.isTrackerStateOn()) {
            // Tracker text order: tracker state off gives internal, then GPS, then reference
            // input, else blank.
            trackerText.setText(getResources().getString(R.string.status_t10_internal));
        } else {
            if (d.isGpsSource()) {
                trackerText.setText(getResources().getString(R.string.status_t10_gps));
            } else {
                if (d.isReferenceSource()) {
                    float measuredValue = d.getMeasuredValue();
                    // A measured value of exactly 0 shows the reference-in label instead of a
                    // frequency.
                    if (measuredValue == 0.0f) {
                        trackerText.setText(getResources().getString(R.string.status_t10_referencein));
                    } else {
                        // Adding 0.5 before truncating rounds to the nearest Hz: 49.6 gives "50
                        // Hz"; Locale.US fixes the digit format.
                        String measuredString = String.format(Locale.US, "%d Hz", (int) (measuredValue + 0.5f));
                        trackerText.setText(measuredString);
                    }
                } else {
                    trackerText.setText(null);
                }
            }
        }
        // update trackerText

        // update level
        if(d.isOutputOff()) {
            // Output off shows low, output on shows high, and neither leaves the field blank.
            levelText.setText(getResources().getString(R.string.status_t10_level_lo));
        } else {
            if(d.isOutputOn()) {
                levelText.setText(getResources().getString(R.string.status_t10_level_hi));
            } else {
                levelText.setText(null);
            }
        }
        if (d.hasActiveSlot()) {
            levelText.setTextColor(levelText.getTextColors().withAlpha(255));
        } else {
            levelText.setTextColor(levelText.getTextColors().withAlpha(32));
        }
        // update level

        // update statusText
        String s = null;
        // Scope order: APP gives the web string, KEY the key string, WEB the web string unless the
        // mute control's firmware updater reports 2, and otherwise a slot fault gives the app
        // string.
        if (d.matchesScope(Device2.AccessScope.APP)) {
            s = getString(R.string.status_update_web);
        } else if (d.matchesScope(Device2.AccessScope.KEY)) {
            s = getString(R.string.status_update_key);
        } else if (d.matchesScope(Device2.AccessScope.WEB)) {
            s = getString(R.string.status_update_web);
            // Each link in the chain is null-checked, so a missing host or mute control keeps the
            // web string.
            if(control != null && control.getMuteControl() != null && control.getMuteControl().getDevicesFirmwareUpdater() == 2) {
                s = getString(R.string.status_update_no_key);
            }
        } else if (d.isSlotFault()) {
            s = getString(R.string.status_update_app);
        }
        // With no message the line is hidden, and its text is reset to the web string.
        if (s != null) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(s);
        } else {
            statusText.setVisibility(View.GONE);
            statusText.setText(R.string.status_update_web);
        }
        // update statusText

    }

    public DeviceT10StatusFragment() {
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        control = null;
        // The host is kept only when it is a CHControl; otherwise control stays null and
        // onCreateView returns no view.
        if (context instanceof CHControl) {
            control = (CHControl)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here and set again by onCreateView only when the device is found.
        deviceIdentity = null;
        listening = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        deviceIdentity = null;
        View resultView = null;

        TrackerDevice2 tempDevice = null;
        // With no host or no arguments, or an unknown identity, no view is inflated and the method
        // returns null.
        if((control != null) && (getArguments() != null)) {
            tempDevice = findRenderer(control, getArguments().getString("deviceIdentity"));
            if(tempDevice != null) {
                deviceIdentity = getArguments().getString("deviceIdentity");

                resultView = inflater.inflate(R.layout.device_t10_status_fragment_v0103, container, false);

                frequencyText = (TextView)resultView.findViewById(R.id.deviceT10StatusTextViewFreq);
                errorText = (TextView)resultView.findViewById(R.id.deviceT10StatusTextViewError);

                waveImage = (ImageView)resultView.findViewById(R.id.deviceT10StatusImageViewWave);
                // Sine is shown until the first updateStatusViews call picks the real image.
                waveImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.wave_sine));// default
                waveImage.setOnClickListener(this);

                outputText = (TextView)resultView.findViewById(R.id.deviceT10StatusTextViewOutput);
                outputText.setOnClickListener(this);

                lockImage = (ImageView)resultView.findViewById(R.id.deviceT10StatusImageViewLock);

                trackerText = (TextView)resultView.findViewById(R.id.deviceT10StatusTextViewTracker);

                levelText = (TextView)resultView.findViewById(R.id.deviceT10StatusTextViewLevel);
                levelText.setOnClickListener(this);

                statusText = (TextView)resultView.findViewById(R.id.t10StatusDeviceLayoutTextView);

            }
        }
        // Runs even when lookup failed, so tempDevice may be null here.
        setDevice(tempDevice);

        return resultView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached host is no longer referenced.
        control = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers only when the device still resolves; listening records this so onStop
        // unregisters exactly once.
        if(getRenderer() != null) {
            control.addDeviceListener(this);
            listening = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters only what onStart registered, then clears the flag in every case.
        if(listening && getRenderer() != null) {
            control.removeDeviceListener(this);

        }
        listening = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the current state only while the service is bound.
        if(control != null && control.isServiceBound()) {
            TrackerDevice2 d = getRenderer();
            if(d != null) {
                updateStatusViews(d);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the holder's current output picker, which a tap on the output label may have
        // opened.
        if(listening) {
            OutputPickerDialog.OutputPickerHolder.dismissCurrent();
        }
    }

    @Override
    public void onDeviceEvent(Device2 source, int eventCode, int componentId) {
        if(listening) {
            TrackerDevice2 t = getRenderer();
            // A null source refreshes as a general event; otherwise only events from this
            // fragment's device redraw it.
            if((source == null) || (source.equals(t))) {

                updateStatusViews(t);
            }
        }
    }

    @Override
    public void onOutputSelected(Object caller, InputOption option) {
        // Forwards the picked option to the device as its new slot selection.
        if(listening) {
            TrackerDevice2 d = getRenderer();
            if(d != null) {
                d.sendSlotSelection(option);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Taps act only while listening; wave and level taps need an active slot, and the output
        // tap needs services before the picker opens with this fragment as its listener.
        if(listening) {
            TrackerDevice2 d = getRenderer();
            if(d != null) {
                switch (view.getId()) {
                    case R.id.deviceT10StatusImageViewWave: {
                        if (canToggleWave(d)) {
                            d.refreshDisplayState();
                        }
                        break;
                    }
                    case R.id.deviceT10StatusTextViewOutput: {
                        if(hasOutput(d)){
                            OutputPickerDialog.OutputPickerHolder.show(view.getContext(), d, this);
                        }
                        break;
                    }
                    case R.id.deviceT10StatusTextViewLevel: {
                        if(canToggleLevel(d)) {
                            d.refreshOutputState();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

    }

}
