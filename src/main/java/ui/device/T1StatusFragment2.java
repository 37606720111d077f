/*
 * Shows the live status of one tracker device, covering the frequency line, waveform, selected
 * output, lock state, tracker source, signal level and an update notice, and lets taps change the
 * output, waveform or level. onCreateView finds the device from the "deviceIdentity" argument
 * through the host CHControl. onStart registers for device events and sets ready, and onStop
 * removes the listener and clears ready. Device events and onResume call updateViews to rewrite
 * the views. Tapping the output opens an OutputPickerDialog whose choice comes back through
 * onOutputSelected, and onPause dismisses that picker.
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

import java.util.Locale;

import device2.Device2;
import device2.InputOption;
import device2.TrackerDevice;

public class T1StatusFragment2 extends T1DeviceFragment implements
		CHService.OnCHDeviceListener,
        View.OnClickListener,
        OutputPickerDialog.OutputListener {
	
	/**
	 * Set in onCreateView only when the lookup finds a device.
	 */
	public String deviceIdentity;
	/**
	 * The host activity when it is a CHControl; it supplies drawables, settings and listener
	 * registration, and is null after onDetach.
	 */
	public CHControl control;
	/**
	 * True only between a successful onStart and onStop; event, click and selection handlers do
	 * nothing while it is false.
	 */
	public boolean ready;
	
	public TextView freqText;
	public TextView errorText;
	public ImageView waveImage;
	public TextView outputText;
	public ImageView lockImage;
	public TextView trackerText;
	public TextView levelText;
	public TextView updateText;
	
	/**
	 * Both the wave toggle and the level toggle depend only on whether the device reports an
	 * active output.
	 */
	private boolean isWaveToggleable(TrackerDevice device) {
	    return device.hasActiveOutput();
    }

    /**
     * True when the device reports an active reference and outputs to pick from. The output text
     * opens the picker only in that case.
     */
    private boolean hasOutput(TrackerDevice device) {
	    return device.getActiveRef() != null && device.getServices() != null;
    }

    private boolean isLevelToggleable(TrackerDevice device) {
        return device.hasActiveOutput();
    }

	/**
	 * Rewrites each status view from the device's current state on every event and resume, so most
	 * branches set or clear their view rather than keep earlier values; the lock icon is the
	 * exception when no case matches.
	 */
	private void updateViews(TrackerDevice device) {
	    if (device.isAutoRefresh()) {
	        // Auto-refresh shows the warming-up text; otherwise the fixed frequency string is
	        // shown.
	        freqText.setText(getResources().getString(R.string.status_t1_warmingup));
        } else {
	        freqText.setText(getResources().getString(R.string.status_t1_10000000));
        }
	    // The error line is cleared on every refresh.
	    errorText.setText(null);

	    //set the wave
        if (device.isSineWaveform()) {
            waveImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.wave_sine));
        } else if (device.isSquareWaveform()) {
            waveImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.wave_square));
        } else {
            waveImage.setImageDrawable(null);
        }
        // Without an active output the wave icon stays but is dimmed to 0.125 opacity; the output
        // and level texts use a text alpha of 32 for the same condition.
        if (device.hasActiveOutput()) {
            waveImage.setAlpha(1f);
	    } else {
            waveImage.setAlpha(0.125f);
        }

        //set the output
        outputText.setText(device.getActiveRef() != null ? device.getActiveRef().getLabel() : null);
	    if (device.hasActiveOutput()) {
	        outputText.setTextColor(outputText.getTextColors().withAlpha(255));
        } else {
	        outputText.setTextColor(outputText.getTextColors().withAlpha(32));
        }

	    //set the lock
	    if (!device.isTrackerOn()) {
	        lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));
	        lockImage.setAnimation(null);
        } else if(device.isPageDisplay()) {
            lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));
            lockImage.setAnimation(null);
        } else if(device.isPageTracker()) {
            lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_unlocked));
            lockImage.setAnimation(null);
        } else if (device.isPageShortcuts() && lockImage.getAnimation() == null) {
            lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));
            // Fades from transparent to opaque over 666 ms and back, repeating without end after a
            // 20 ms start offset.
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(666);
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            lockImage.startAnimation(anim);
        }

	    //set the tracker
        if (!device.isTrackerOn()) {
            trackerText.setText(getResources().getString(R.string.status_t1_internal));
        } else if (device.isTrackerSourceGps()) {
            trackerText.setText(getResources().getString(R.string.status_t1_gps));
        } else if (device.isReferenceIn()) {
            // The getTemperature value is shown in hertz here; 0 falls back to the plain
            // reference-in label.
            float referenceInFreq = device.getTemperature();
            if (referenceInFreq == 0) {
                trackerText.setText(getResources().getString(R.string.status_t1_referencein));
            } else {
                // Adding 0.5 before truncating rounds positive values half up, so 49.6 becomes 50
                // and prints "50 Hz"; Locale.US keeps the number format independent of the device
                // locale.
                int referenceInFreqInt = (int) (referenceInFreq + 0.5f);
                trackerText.setText(String.format(Locale.US, "%d Hz", referenceInFreqInt));
            }
        } else {
            trackerText.setText(null);
        }

	    //set the level
        if (device.isLevelLow()) {
            levelText.setText(getResources().getString(R.string.status_t1_level_lo));
        } else if (device.isLevelHigh()) {
            levelText.setText(getResources().getString(R.string.status_t1_level_hi));
        } else {
            levelText.setText(null);
        }
	    if (device.hasActiveOutput()) {
            levelText.setTextColor(levelText.getTextColors().withAlpha(255));
        } else {
            levelText.setTextColor(levelText.getTextColors().withAlpha(32));
        }

        //set the update status
        String updateStatus = null;
        // Checked in order: APP scope, KEY scope, WEB scope, then the fault flag. Under WEB scope
        // the message switches to the no-key text when the host's mute settings report a firmware
        // updater value of 2.
        if (device.matchesScope(Device2.AccessScope.APP)) {
            updateStatus = getString(R.string.status_update_web);
        } else if (device.matchesScope(Device2.AccessScope.KEY)) {
            updateStatus = getString(R.string.status_update_key);
        } else if (device.matchesScope(Device2.AccessScope.WEB)) {
            updateStatus = getString(R.string.status_update_web);
            if (control != null && control.getMuteControl() != null && control.getMuteControl().getDevicesFirmwareUpdater() == 2){
                updateStatus = getString(R.string.status_update_no_key);
            }
        } else if (device.hasFaultFlag()) {
            updateStatus = getString(R.string.status_update_app);
        }

        // With no message the view is hidden and its text reset to the web string.
        if (updateStatus != null)
        {
            updateText.setVisibility(View.VISIBLE);
            updateText.setText(updateStatus);
        }
        else
        {
            updateText.setVisibility(View.GONE);
            updateText.setText(R.string.status_update_web);
        }
	}
	
	@Override
	public void refreshView() {
	}
	
	@Override
	public void onOutputSelected(Object source, InputOption ref) {
        // Selections that arrive after onStop are dropped; otherwise the chosen reference is sent
        // to the current device.
        if (!ready) return;
		
		TrackerDevice device = super.getDevice();
		if (device != null) {
			device.sendOutputRef(ref);
		}
	}
	
	@Override
	public void onDeviceEvent(Device2 source, int event, int info) {
		// Only events received while started are handled.
		if (!ready) return;
		
		TrackerDevice device = super.getDevice();
		// A null source refreshes this view, and events from other devices are skipped; a null
		// device with a non-null source also returns here.
		if (source != null && !source.equals(device))
			return;
		
		updateViews(device);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		control = null;
		// Reset first, so a host that is not a CHControl leaves control null and onCreateView
		// builds no view.
		if (activity instanceof CHControl)
			control = (CHControl) activity;
	}

	@Override
	public void onClick(View view) {
        // Only the output text, wave icon and level text have this listener. The picker opens only
        // when hasOutput holds, and the wave and level taps need an active output.
        if (!ready) return;

        TrackerDevice device = super.getDevice();
        if (device == null) return;

        switch (view.getId()) {
            case R.id.deviceT1StatusTextViewOutput:
                if (hasOutput(device)) {
                    OutputPickerDialog.OutputPickerHolder.show(view.getContext(), device, this);
                }
                break;
            case R.id.deviceT1StatusImageViewWave:
                if(isLevelToggleable(device)) {
                    device.refreshOutputWaveform();
                }
                break;
            case R.id.deviceT1StatusTextViewLevel:
                if(isWaveToggleable(device)) {
                    device.refreshOutputLevel();
                }
                break;
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		deviceIdentity = null;
		ready = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Cleared so that a failed lookup leaves no identity from an earlier view.
		deviceIdentity = null;

		TrackerDevice device = null;
		// A missing host, missing arguments or an unknown identity leaves the view null.
		if (control != null && getArguments() != null) {
			String tDeviceIdentity = getArguments().getString("deviceIdentity");
			device = T1DeviceFragment.findDevice9(control, tDeviceIdentity);
			if (device != null)
			{
				deviceIdentity = tDeviceIdentity;
				
				// Inflates with the inflater passed in; the sine drawable is shown until the first
				// updateViews sets the real waveform.
				view = inflater.inflate(R.layout.device_t1_status_fragment_v0103, container, false);
				freqText = (TextView) view.findViewById(R.id.deviceT1StatusTextViewFreq);
				errorText = (TextView) view.findViewById(R.id.deviceT1StatusTextViewError);

                waveImage = (ImageView) view.findViewById(R.id.deviceT1StatusImageViewWave);
				waveImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.wave_sine));
                waveImage.setOnClickListener(this);

                outputText = (TextView) view.findViewById(R.id.deviceT1StatusTextViewOutput);
                outputText.setOnClickListener(this);

                lockImage = (ImageView) view.findViewById(R.id.deviceT1StatusImageViewLock);
				trackerText = (TextView) view.findViewById(R.id.deviceT1StatusTextViewTracker);

				levelText = (TextView) view.findViewById(R.id.deviceT1StatusTextViewLevel);
                levelText.setOnClickListener(this);

				updateText = (TextView) view.findViewById(R.id.t1StatusDeviceLayoutTextView);
			}
		}

		// Stored even when null, so onStart finds no device and does not register.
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
		
		// Dismisses the current output picker through its holder while pausing, but only if the
		// fragment had started with a device.
		if (ready) {
            OutputPickerDialog.OutputPickerHolder.dismissCurrent();
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes right away only while the host's service is bound; otherwise the next device
		// event does it.
		if (control != null && control.isServiceBound()) {
			TrackerDevice device = super.getDevice();
			if (device != null) {
				updateViews(device);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		TrackerDevice device = super.getDevice();
		if (device != null) {
			// The listener and ready are set together so that onStop removes only a listener that
			// was added.
			control.addDeviceListener(this);
			ready = true;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (ready && super.getDevice() != null) {
			control.removeDeviceListener(this);
		}
		// Cleared in every case so that later callbacks and selections are ignored.
		ready = false;
	}
	
}
