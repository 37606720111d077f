/*
 * Shows the live status of one amplifier device and turns taps on three of its views into device
 * commands. onCreateView finds the device from the "deviceIdentity" argument through the attached
 * CHControl, inflates the layout and decodes the two meter bitmaps. onStart registers the fragment
 * as a device listener and sets ready, and onStop undoes both. Device events and onResume both
 * lead into updateViews, which sets every label and icon and then redraws the gain meter through
 * updateMeter.
 */
package ui.device;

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

import app.player.config.Settings;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import device2.AmplifierDevice;
import device2.Device2;

public class A1StatusFragment extends DeviceFragment implements
		CHService.OnCHDeviceListener,
        View.OnClickListener {
	
	/**
	 * Set from the fragment arguments in onCreateView only when the lookup finds a device, and
	 * null otherwise.
	 */
	public String deviceIdentity;
	/**
	 * Host activity when it is a CHControl, set in onAttach and cleared in onDetach; view
	 * creation, resources, settings and listener registration all go through it.
	 */
	public CHControl control;
	/**
	 * True only between onStart and onStop when a device was found and the listener was added;
	 * event and click handlers return early while it is false.
	 */
	public boolean ready;

	/**
	 * Fill width in pixels from the last meter redraw, so updateMeter can skip work when the
	 * rounded width has not moved.
	 */
	public int lastMeterWidth;
	/**
	 * Decoded in onCreateView. updateMeter takes its width and height from the empty bitmap and
	 * copies pixels from the full one at the same coordinates, so the two images are expected to
	 * line up.
	 */
	public Bitmap fullMeterBitmap;
	public Bitmap emptyMeterBitmap;

    public ImageView meterImage;
    public TextView inputText;
    public TextView classText;
    public ImageView muteImage;
    public TextView powerText;
    public TextView modeText;
    public TextView feedbackText;
    public TextView temperatureText;
    public TextView updateText;

	/**
	 * Muting is allowed only when the power flag is clear, the dim state is known and the host's
	 * mute settings exist; the answer is then whatever isDevicesMute reports, and every other case
	 * yields false.
	 */
	public final boolean canMute(AmplifierDevice device) {
	    if (device.isPowerFlagSet()) {
	        return false;
        }
		if (device.getDim() == null) {
			return false;
		}
		if (control != null) {
			Settings muteControl = control.getMuteControl();
			if (muteControl != null) {
				return muteControl.isDevicesMute();
			}
		}
		return false;
	}
	
	/**
	 * Works as a toggle: a tap while the device is in mode 2 restores the default mode, and any
	 * other tap selects mode 2.
	 */
	public final void togglePower(AmplifierDevice device) {
	    if (device.isModeEqualTo((byte) 2)) {
	        device.applyDefaultMode();
        } else {
            device.setMode((byte) 2);
        }
    }
    /**
     * Toggles between mode 3 and the default mode in the same way as togglePower.
     */
    public final void toggleTemperature(AmplifierDevice device) {
	    if (device.isModeEqualTo((byte) 3)) {
	        device.applyDefaultMode();
        } else {
            device.setMode((byte) 3);
        }
    }

    /**
     * Maps a gain fraction to a partly filled meter image. With a 200-pixel bitmap, power 0.5
     * gives 100, so the left 100 pixels of the full image are drawn over the empty one; power
     * 0.997 rounds to 199, and 199 + 1 reaches 200, so the full image is shown.
     */
    private void updateMeter(float power) {

        int width = emptyMeterBitmap.getWidth();
        int height = emptyMeterBitmap.getHeight();

        int screenWidth = Math.round(width * power);
        int screenWidth1 = screenWidth + 1;

        // Redrawing only when the rounded width changes avoids copying a bitmap on every device
        // event.
        if (lastMeterWidth != screenWidth) {

            lastMeterWidth = screenWidth;

            // The +1 snaps a meter that is one pixel short of full to the full image.
            if (power >= 1 || screenWidth1 >= width) {
                meterImage.setImageBitmap(fullMeterBitmap);
            } else if (power <= 0 || screenWidth <= 0) {
                meterImage.setImageBitmap(emptyMeterBitmap);
            } else {
                // draw the filled part of the meter over a copy of the empty one
                Rect fullRect = new Rect(0, 0, screenWidth, height);
                // Canvas needs a mutable bitmap, and the shared empty bitmap must stay untouched
                // for later redraws.
                Bitmap bm = emptyMeterBitmap.copy(emptyMeterBitmap.getConfig(), true);
                Canvas canvas = new Canvas(bm);
                canvas.drawBitmap(fullMeterBitmap, fullRect, fullRect, null);
                meterImage.setImageBitmap(bm);
            }

        }
	}
	
	/**
	 * Takes Object so that a null device fails the instanceof test and nothing is touched;
	 * otherwise each view is set from the device, with the meter last.
	 */
	private void updateViews(Object object) {
		if(object instanceof  AmplifierDevice) {

            AmplifierDevice device = (AmplifierDevice) object;

            inputText.setText(device.getSourceName());

            // A null Boolean counts as no flags. The class label is hidden by making its text
            // color fully transparent, so it keeps its place in the layout.
            Boolean hasErrorFlag = device.hasActiveFlags();
            if (hasErrorFlag != null && hasErrorFlag) {
                classText.setTextColor(classText.getTextColors().withAlpha(255));
            } else {
                classText.setTextColor(classText.getTextColors().withAlpha(0));
            }

            // Mute icon opacity: 0 when the dim state is unknown, 1 when dimmed with the power
            // flag clear, 0.625 when dimmed with the power flag set, and 0.125 when not dimmed.
            if (device.getDim() == null) {
                muteImage.setAlpha(0f);
            } else if (device.getDim()) {
                if (!device.isPowerFlagSet()) {
                    muteImage.setAlpha(1f);
                } else {
                    muteImage.setAlpha(0.625f);
                }
            } else {
                muteImage.setAlpha(0.125f);
            }

            powerText.setText(device.getGainLabel());

            // Indexes 1 and 2 share the bi-amp label and 4 and 5 the monaural label; any other
            // index blanks the text.
            switch (device.getModeIndex()) {
                case 0:
                    modeText.setText(control.getResources().getString(R.string.status_a1_mode_stereo));
                    break;
                case 1:
                case 2:
                    modeText.setText(control.getResources().getString(R.string.status_a1_mode_bi_amp));
                    break;
                case 3:
                    modeText.setText(control.getResources().getString(R.string.status_a1_mode_bridged));
                    break;
                case 4:
                case 5:
                    modeText.setText(control.getResources().getString(R.string.status_a1_mode_monaural));
                    break;
                default:
                    modeText.setText("");
            }

            feedbackText.setText(device.getFeedbackLabel());

            temperatureText.setText(device.getVolumeLabel());

            // update
            String updateStatusSubstitute = null;
            // APP scope takes precedence over the error flag; when neither applies, the text is
            // hidden and reset to the web string.
            if (device.matchesScope(Device2.AccessScope.APP)) {
                updateStatusSubstitute = getString(R.string.status_update_web);
            } else if (device.hasErrorFlag()) {
                updateStatusSubstitute = getString(R.string.status_update_app);
            }

            if (updateStatusSubstitute != null) {
                updateText.setVisibility(View.VISIBLE);
                updateText.setText(updateStatusSubstitute);
            } else {
                updateText.setVisibility(View.GONE);
                updateText.setText(R.string.status_update_web);
            }

            updateMeter(device.getGainValue());
        }
	}
	
	@Override
	public void refreshView() {
	}

	@Override
	public void onDeviceEvent(Device2 source, int event, int info) {
		// Events that arrive before onStart has finished or after onStop are ignored.
		if (!ready) return;

		AmplifierDevice device = super.getDevice();
		// A null source counts as relevant to every listener and refreshes the view; an event from
		// another device is dropped.
		if (source != null && !source.equals(device))
			return;
		
		updateViews(device);
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// Cleared first so that a host which is not a CHControl leaves control null, and
		// onCreateView then returns no view.
		control = null;
		if (activity instanceof CHControl)
			control = (CHControl) activity;
	}

	@Override
	public void onClick(View view) {
	    // Taps are ignored outside the started window and when no device is bound; ids other than
	    // the three registered views match no case.
	    if (!ready) return;

	    AmplifierDevice device = super.getDevice();
        if (device == null) return;

        switch (view.getId()) {
            case R.id.deviceA1StatusImageViewMute:
                if (canMute(device)) {
                    // canMute returns true only for a non-null getDim, so unboxing here cannot
                    // fail.
                    device.setMonitor(!device.getDim());
                }
                break;
            case R.id.deviceA1StatusTextViewPower:
                togglePower(device);
                break;
            case R.id.deviceA1StatusTextViewTemperature:
                toggleTemperature(device);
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
		// Reset so that a failed lookup leaves no identity from an earlier view.
		deviceIdentity = null;

		AmplifierDevice device = null;
		// Without a CHControl host, arguments or a matching device, no view is inflated and null
		// is returned.
		if (control != null && getArguments() != null) {
			String tDeviceIdentity = getArguments().getString("deviceIdentity");
			device = DeviceFragment.findDevice10(control, tDeviceIdentity);
			if (device != null)
			{
				deviceIdentity = tDeviceIdentity;
				// Inflates through the host's context rather than through the inflater passed in.
				LayoutInflater inflater_r = LayoutInflater.from(control);
				view = inflater_r.inflate(R.layout.device_a1_status_fragment_v0102, container, false);

				meterImage = (ImageView) view.findViewById(R.id.a1StatusDeviceLayoutImageView);
				fullMeterBitmap = BitmapFactory.decodeResource(control.getResources(), R.drawable.meter_full, null);
				emptyMeterBitmap = BitmapFactory.decodeResource(control.getResources(), R.drawable.meter_empty, null);
				inputText = (TextView) view.findViewById(R.id.deviceA1StatusTextViewInput);
				classText = (TextView) view.findViewById(R.id.deviceA1StatusTextViewClass);
				// The class label text is set only here; updateViews changes only its opacity.
				classText.setText(control.getResources().getString(R.string.status_a1_class_b));
                muteImage = (ImageView) view.findViewById(R.id.deviceA1StatusImageViewMute);
                muteImage.setImageResource(R.drawable.volume_mute);
                muteImage.setOnClickListener(this);
                powerText = (TextView) view.findViewById(R.id.deviceA1StatusTextViewPower);
                powerText.setOnClickListener(this);
                modeText = (TextView) view.findViewById(R.id.deviceA1StatusTextViewMode);
                feedbackText = (TextView) view.findViewById(R.id.deviceA1StatusTextViewFeedback);
                temperatureText = (TextView) view.findViewById(R.id.deviceA1StatusTextViewTemperature);
                temperatureText.setOnClickListener(this);
                updateText = (TextView) view.findViewById(R.id.a1StatusDeviceLayoutTextView);

                // -1 matches no width that a non-negative power can round to, so the first
                // updateMeter call always draws.
                lastMeterWidth = -1;
			}
		}

		// Stored even when null, so onStart then sees no device and skips listener registration.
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
		
		// Refreshes at once on resume only when the host's service is bound; otherwise the views
		// wait for the next device event.
		if (control != null && control.isServiceBound()) {
		    AmplifierDevice device = super.getDevice();
			if (device != null) {
				updateViews(device);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		AmplifierDevice device = super.getDevice();
		if (device != null) {
			// Registration and ready are set together, so onStop removes the listener only if it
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
		// Cleared in every case so that callbacks after stop do nothing.
		ready = false;
	}
	
}
