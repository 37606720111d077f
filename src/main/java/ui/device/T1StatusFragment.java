/*
 * Shows the live status of one TrackerDevice and turns taps into device requests. onAttach keeps
 * the host CHControl, and onCreateView finds the device from the "deviceIdentity" argument and
 * binds the views. onStart subscribes and sets registered, onPause closes any open output picker,
 * and onStop unsubscribes and clears the flag. While registered, a tap on the waveform or level
 * requests a fresh value. A tap on the output label opens OutputPickerDialog, whose choice comes
 * back through onOutputSelected. Events and bound resumes redraw every field through updateView.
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

public class T1StatusFragment extends T1DeviceFragment implements CHService.OnCHDeviceListener, View.OnClickListener, OutputPickerDialog.OutputListener
{
	public String deviceId;
	public CHControl control;
	/**
	 * True only from onStart to onStop when a device was found; onClick, onOutputSelected,
	 * onDeviceEvent and onPause act only while it is set.
	 */
	public boolean registered;

	public TextView freqText;
	public TextView errorText;

	public ImageView waveImage;
	public TextView outputText;

	public ImageView lockImage;

	public TextView trackerText;
	public TextView levelText;

	public TextView updateText;

	@Override
	public void onOutputSelected(Object sender, InputOption option)
	{
		// A choice that arrives after onStop is dropped rather than sent to the device.
		if ( registered )
		{
			TrackerDevice device	= getDevice();
			if ( device != null )
			{
				device.sendOutputRef(option);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if ( registered )
		{
			TrackerDevice device	= getDevice();
			if ( device != null )
			{
				switch ( view.getId() )
				{
					case R.id.deviceT1StatusImageViewWave:
						if ( isWaveEnabled(device) )
						{
							device.refreshOutputWaveform();
						}
					break;
					case R.id.deviceT1StatusTextViewOutput:
						if ( hasSource(device) )
						{
							// onPause closes this picker through
							// OutputPickerHolder.dismissCurrent().
							OutputPickerDialog.OutputPickerHolder.show(view.getContext(), device, this);
						}
					break;
					case R.id.deviceT1StatusTextViewLevel:
						if ( isLevelEnabled(device) )
						{
							device.refreshOutputLevel();
						}
					break;
				}
			}
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		control	= null;
		if ( context instanceof CHControl )
		{
			control	= (CHControl)context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		deviceId	= null;
		registered	= false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Without a control or a matching device the view stays null and a null device is stored,
		// so onStart skips registering.
		deviceId				= null;
		TrackerDevice device	= null;
		View view				= null;

		if ( (control != null) && (getArguments() != null) )
		{

			String argDeviceId	= getArguments().getString("deviceIdentity");
			device	= findDevice9(control, argDeviceId);
			if ( device != null )
			{

				deviceId	= argDeviceId;
				view	= inflater.inflate(R.layout.device_t1_status_fragment_v0102, container, false);

				freqText		= view.findViewById(R.id.deviceT1StatusTextViewFreq);
				errorText		= view.findViewById(R.id.deviceT1StatusTextViewError);

				waveImage		= view.findViewById(R.id.deviceT1StatusImageViewWave);
				waveImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.wave_sine));
				waveImage.setOnClickListener(this);

				outputText		= view.findViewById(R.id.deviceT1StatusTextViewOutput);
				outputText.setOnClickListener(this);

				lockImage		= view.findViewById(R.id.deviceT1StatusImageViewLock);

				trackerText		= view.findViewById(R.id.deviceT1StatusTextViewTracker);

				levelText		= view.findViewById(R.id.deviceT1StatusTextViewLevel);
				levelText.setOnClickListener(this);

				updateText		= view.findViewById(R.id.t1StatusDeviceLayoutTextView);
			}
		}

		super.setDevice(device);
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if ( super.getDevice() != null )
		{
			control.addDeviceListener(this);
			registered	= true;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if ( (control != null) && control.isServiceBound() )
		{
			TrackerDevice device	= getDevice();
			if ( device != null )
			{
				updateView(device);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if ( registered )
		{
			OutputPickerDialog.OutputPickerHolder.dismissCurrent();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if ( (registered) && (super.getDevice() != null) )
		{
			control.removeDeviceListener(this);
		}
		registered	= false;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		control	= null;
	}

	@Override
	public void refreshView()
	{
	}

	@Override
	public void onDeviceEvent(Device2 device, int deviceType, int eventType)
	{
		if ( registered )
		{
			TrackerDevice selected	= getDevice();
			// A null device counts as an event for every device, so the selected one is redrawn
			// too.
			if ( (device == null) || device.equals(selected) )
			{
				updateView(selected);
			}
		}
	}

	/**
	 * The output picker is offered only once the device reports an active reference.
	 */
	public final boolean hasSource(TrackerDevice device)
	{
		return (device.getActiveRef() != null);
	}

	/**
	 * Level and waveform taps both need an active output, the same test updateView uses to dim
	 * their views.
	 */
	public final boolean isLevelEnabled(TrackerDevice device)
	{
		return device.hasActiveOutput();
	}

	public final boolean isWaveEnabled(TrackerDevice device)
	{
		return device.hasActiveOutput();
	}

	public final void updateView(TrackerDevice device)
	{
		// While auto refresh is on, the frequency line shows a warming-up text, otherwise a fixed
		// string; the error line is cleared on every update.
		if ( device.isAutoRefresh() )
		{
			freqText.setText(getResources().getString(R.string.status_t1_warmingup));
		}else{
			freqText.setText(getResources().getString(R.string.status_t1_10000000));
		}
		errorText.setText(null);

		if ( device.isSineWaveform() )
		{
			waveImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.wave_sine));
		}else if ( device.isSquareWaveform() )
		{
			waveImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.wave_square));
		}else{
			waveImage.setImageDrawable(null);
		}
		// The waveform icon and the output and level labels dim together when no output is active:
		// 0.125 view alpha for the icon and 32 of 255 text alpha for the labels.
		if ( device.hasActiveOutput() )
		{
			waveImage.setAlpha(1.0f);
		}else{
			waveImage.setAlpha(0.125f);
		}

		// getActiveRef() may be null before a source is reported; the label is then left blank.
		outputText.setText(hasSource(device) ? device.getActiveRef().getLabel() : null);
		if ( device.hasActiveOutput() )
		{
			outputText.setTextColor(outputText.getTextColors().withAlpha(255));
		}else{
			outputText.setTextColor(outputText.getTextColors().withAlpha(32));
		}

		// States are checked in order. Tracker off and the display page show a static lock, the
		// tracker page an unlock, and the shortcuts page a blinking lock; if none match, the icon
		// is left as it was.
		if ( !device.isTrackerOn() )
		{
			lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));
			lockImage.setAnimation(null);
		}else if ( device.isPageDisplay() )
		{
			lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));
			lockImage.setAnimation(null);
		}else if ( device.isPageTracker() )
		{
			lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_unlocked));
			lockImage.setAnimation(null);
		}else if ( device.isPageShortcuts() )
		{
			// Starting only when no animation is attached keeps repeated updates from restarting
			// the blink. The other branches clear it, so a later return to this page starts it
			// again.
			if ( lockImage.getAnimation() == null )
			{
				lockImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));

				// Fades from invisible to opaque over 666 ms after a 20 ms offset, then reverses,
				// forever.
				Animation blink	= new AlphaAnimation(0.0f, 1.0f);
				blink.setDuration(666/*ms*/);
				blink.setStartOffset(20);
				blink.setRepeatMode(Animation.REVERSE);
				blink.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
				lockImage.startAnimation(blink);
			}
		}

		if ( !device.isTrackerOn() )
		{
			trackerText.setText(getResources().getString(R.string.status_t1_internal));
		}else if ( device.isTrackerSourceGps() )
		{
			trackerText.setText(getResources().getString(R.string.status_t1_gps));
		}else if ( device.isReferenceIn() )
		{
			// A reading of exactly 0 shows the reference-in label. Otherwise it is rounded to the
			// nearest hertz: 49.6 becomes (int)50.1 = 50, giving "50 Hz", with Locale.US fixing
			// the digit format.
			float freq	= device.getTemperature();
			if ( freq == 0.0f )
			{
				trackerText.setText(getResources().getString(R.string.status_t1_referencein));
			}else{
				String text	= String.format(Locale.US, "%d Hz", (int)(freq + 0.5f));
				trackerText.setText(text);
			}
		}else{
			trackerText.setText(null);
		}

		// A low level takes precedence if both low and high are reported.
		if ( device.isLevelLow() )
		{
			levelText.setText(getResources().getString(R.string.status_t1_level_lo));
		}else if ( device.isLevelHigh() )
		{
			levelText.setText(getResources().getString(R.string.status_t1_level_hi));
		}else{
			levelText.setText(null);
		}

		if ( device.hasActiveOutput() )
		{
			levelText.setTextColor(levelText.getTextColors().withAlpha(255));
		}else{
			levelText.setTextColor(levelText.getTextColors().withAlpha(32));
		}

		String text	= null;
		// Shows the web text for APP scope, otherwise the app text when a fault flag is set, and
		// hides the line when neither applies.
		if ( device.matchesScope(Device2.AccessScope.APP) )
		{
			text	= getString(R.string.status_update_web);
		}else{
			if ( device.hasFaultFlag() )
			{
				text	= getString(R.string.status_update_app);
			}
		}
		if ( text != null )
		{
			updateText.setVisibility(View.VISIBLE);
			updateText.setText(text);
		}else{
			updateText.setVisibility(View.GONE);
			updateText.setText(R.string.status_update_web);
		}
	}
}
