/*
 * Shows the live status of one AmplifierDevice2 and turns taps into device commands. onAttach
 * keeps the hosting CHControl, and onCreateView finds the device from the "deviceIdentity"
 * argument and binds the views. onStart subscribes to device events and sets registered; onStop
 * unsubscribes and clears it. That flag gates clicks and event refreshes. Each event for this
 * device, a null broadcast, or a resume with the service bound redraws every field through
 * updateView, which finally repaints the meter only if its pixel width changed.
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

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import app.player.config.Settings;
import device2.AmplifierDevice2;
import device2.Device2;

public class A15StatusFragment extends A15DeviceFragment implements CHService.OnCHDeviceListener, View.OnClickListener
{
	public CHControl control;
	public String deviceId;
	/**
	 * True only from onStart to onStop when a device was found; onClick and onDeviceEvent do
	 * nothing while it is false, and onStop unsubscribes only when it is set.
	 */
	public boolean registered;

	public ImageView meterImage;
	public Bitmap fullBitmap;
	public Bitmap emptyBitmap;
	/**
	 * Last filled meter width in pixels. onCreateView sets it to -1 so the first updateMeter call
	 * normally draws, and an unchanged width skips all bitmap work.
	 */
	public int meterWidth;

	public TextView inputText;
	public TextView classText;
	public ImageView muteImage;
	public TextView powerText;
	public TextView modeText;
	public TextView feedbackText;
	public TextView temperatureText;

	public TextView updateText;

	@Override
	public void onClick(View view)
	{
		if ( registered )
		{
			AmplifierDevice2 device	= getDevice();
			if ( device != null )
			{
				switch ( view.getId() )
				{
					case R.id.deviceA15StatusImageViewMute:
						// canMute also rejects a null getDim(), which the negation below could not
						// unbox.
						if ( canMute(device) )
						{
							device.setMonitor(!device.getDim());
						}
					break;
					case R.id.deviceA15StatusTextViewPower:
						togglePower(device);
					break;
					case R.id.deviceA15StatusTextViewTemperature:
						toggleTemperature(device);
					break;
				}
			}
		}
	}

	@Override
	public void refreshView()
	{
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

		// Without a control or a matching device the method returns a null view and stores a null
		// device, so onStart then skips registering.
		deviceId	= null;
		AmplifierDevice2 device	= null;
		View view				= null;

		if ( (control != null) && (getArguments() != null) )
		{

			String argDeviceId	= getArguments().getString("deviceIdentity");
			device	= findDevice8(control, argDeviceId);
			if ( device != null )
			{

				deviceId	= argDeviceId;
				inflater	= LayoutInflater.from(control);
				view	= inflater.inflate(R.layout.device_a15_status_fragment_v0103, container, false);

				meterImage	= view.findViewById(R.id.a15StatusDeviceLayoutImageView);
				fullBitmap	= BitmapFactory.decodeResource(control.getResources(), R.drawable.meter_full, null);
				emptyBitmap	= BitmapFactory.decodeResource(control.getResources(), R.drawable.meter_empty, null);

				inputText		= view.findViewById(R.id.deviceA15StatusTextViewInput);

				classText		= view.findViewById(R.id.deviceA15StatusTextViewClass);
				classText.setText(control.getResources().getString(R.string.status_a1_class_b));

				muteImage		= view.findViewById(R.id.deviceA15StatusImageViewMute);
				muteImage.setImageResource(R.drawable.volume_mute);
				muteImage.setOnClickListener(this);

				powerText		= view.findViewById(R.id.deviceA15StatusTextViewPower);
				powerText.setOnClickListener(this);

				modeText		= view.findViewById(R.id.deviceA15StatusTextViewMode);
				feedbackText	= view.findViewById(R.id.deviceA15StatusTextViewFeedback);
				temperatureText	= view.findViewById(R.id.deviceA15StatusTextViewTemperature);
				temperatureText.setOnClickListener(this);

				updateText		= view.findViewById(R.id.a15StatusDeviceLayoutTextView);
				meterWidth	= -1;
			}
		}

		// Stored even when null, so super.getDevice() tells the later lifecycle steps whether a
		// view was built.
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
			AmplifierDevice2 device	= getDevice();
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
	public void onDeviceEvent(Device2 device, int deviceType, int eventType)
	{
		if ( registered )
		{
			AmplifierDevice2 selected	= getDevice();
			// A null device counts as an event for every device, so the selected one is redrawn
			// too.
			if ( (device == null) || device.equals(selected) )
			{
				updateView(selected);
			}
		}
	}

	/**
	 * Muting is offered only when no mute request is pending, the dim state is known, and the
	 * host's mute settings exist and allow device mute; any missing piece gives false.
	 */
	public final boolean canMute(AmplifierDevice2 device)
	{
		if ( device.isMuteSent() )
		{
			return false;
		}

		if ( device.getDim() == null )
		{
			return false;
		}

		if ( control != null )
		{
			Settings settings	= control.getMuteControl();
			if ( settings != null )
			{
				return settings.isDevicesMute();
			}
		}
		return false;
	}

	/**
	 * Toggles between display mode 2 and whatever restoreDisplayMode returns to, so a second tap
	 * undoes the first.
	 */
	public final void togglePower(AmplifierDevice2 device)
	{
		if ( device.isModeEquals((byte)2) )
		{
			device.restoreDisplayMode();
		}else{
			device.setDisplayMode((byte)2);
		}
	}

	/**
	 * Same toggle with mode 3; tapping here while in mode 2 goes straight to mode 3 rather than
	 * restoring first.
	 */
	public final void toggleTemperature(AmplifierDevice2 device)
	{
		if ( device.isModeEquals((byte)3) )
		{
			device.restoreDisplayMode();
		}else{
			device.setDisplayMode((byte)3);
		}
	}

	public final void updateView(Object object)
	{
		if ( object instanceof AmplifierDevice2 )
		{
			AmplifierDevice2 device	= (AmplifierDevice2)object;

			inputText.setText(device.getSelectionLabel());

			// A null result counts as false; the label is made fully transparent rather than
			// hidden, so it keeps its layout space.
			Boolean isClassA	= device.hasAlert();
			if ( (isClassA != null) && isClassA )
			{
				classText.setTextColor(classText.getTextColors().withAlpha(0xff));
			}else{
				classText.setTextColor(classText.getTextColors().withAlpha(0x00));
			}

			// Mute icon opacity encodes four states: unknown dim state hides it, dimmed and
			// settled is opaque, dimmed with a request pending is 0.625, and not dimmed is faint
			// at 0.125.
			if ( device.getDim() == null )
			{
				muteImage.setAlpha(0.0f);
			}else if ( device.getDim() )
			{
				if ( !device.isMuteSent() )
				{
					muteImage.setAlpha(1.0f);
				}else{
					muteImage.setAlpha(0.625f);
				}
			}else{
				muteImage.setAlpha(0.125f);
			}

			powerText.setText(device.getVolumeLabel());

			// Indices 0 to 5 map to stereo (0), bi-amp (1, 2), bridged (3) and mono (4, 5); any
			// other value clears the label.
			switch ( device.getAmpModelIndex() )
			{
				case 0:
					modeText.setText(control.getResources().getString(R.string.status_a1_mode_stereo));
				break;
				case 4:
				case 5:
					modeText.setText(control.getResources().getString(R.string.status_a1_mode_monaural));
				break;
				case 3:
					modeText.setText(control.getResources().getString(R.string.status_a1_mode_bridged));
				break;
				case 1:
				case 2:
					modeText.setText(control.getResources().getString(R.string.status_a1_mode_bi_amp));
				break;
				default:
					modeText.setText("");
				break;
			}

			feedbackText.setText(device.getFeedbackLabel());
			temperatureText.setText(device.getAverageLevel());

			// The first matching scope wins. APP and WEB show the same text, except that WEB
			// switches to the no-key text when the host's firmware updater setting equals 2.
			String text	= null;
			if ( device.matchesScope(Device2.AccessScope.APP) )
			{
				text	= getString(R.string.status_update_web);
			}else if ( device.matchesScope(Device2.AccessScope.KEY) )
			{
				text	= getString(R.string.status_update_key);
			}else if ( device.matchesScope(Device2.AccessScope.WEB) )
			{
				text	= getString(R.string.status_update_web);
				if ( (control != null) && (control.getMuteControl() != null) )
				{
					if ( control.getMuteControl().getDevicesFirmwareUpdater() == 2 )
					{
						text	= getString(R.string.status_update_no_key);
					}
				}
			}else if ( device.hasFlagTwo() )
			{
				text	= getString(R.string.status_update_app);
			}
			if ( text != null )
			{
				updateText.setVisibility(View.VISIBLE);
				updateText.setText(text);
			}else{
				updateText.setVisibility(View.GONE);
				updateText.setText(R.string.status_update_web);
			}

			updateMeter(device.getBrightnessLevel());
		}
	}

	/**
	 * Reveals the left part of the full bitmap over the empty one, sized from the empty bitmap for
	 * a level expected in 0..1. For width 200 and level 0.5, xp is 100 and xe 101, so pixels 0 to
	 * 99 come from the full image. At level 0.996, xp rounds to 199 and xe reaches 200, so the
	 * full bitmap is shown unchanged.
	 */
	public final void updateMeter(float level)
	{
		int width	= emptyBitmap.getWidth();
		int height	= emptyBitmap.getHeight();

		int xp		= Math.round( ((float)width * level) );
		int xe		= xp + 1;

		if ( meterWidth != xp )
		{
			meterWidth	= xp;

			Bitmap bitmap;
			if ( (level >= 1.0f) || (xe >= width) )
			{
				bitmap		= fullBitmap;
			}else if ( (level <= 0.0f) || (xp <= 0) )
			{
				bitmap		= emptyBitmap;
			}else{

				// draw the filled part of the meter over a copy of the empty one
				Rect part	= new Rect(0, 0, xp, height);
				// Canvas can draw only into a mutable bitmap, and the shared empty image must stay
				// untouched for later calls.
				bitmap		= emptyBitmap.copy(emptyBitmap.getConfig(), true);

				Canvas canvas	= new Canvas(bitmap);
				canvas.drawBitmap(fullBitmap, part, part, null);
			}
			meterImage.setImageBitmap(bitmap);
		}
	}
}
