/*
 * Shows one P1 device's status in a fragment and lets the user change mute, high-pass filter,
 * input and EQ curve from it. The host comes from onAttach, and onCreateView resolves the device
 * from the "deviceIdentity" argument, inflates the layout and binds the views. onStart and onStop
 * register and unregister the fragment as a device listener, toggling the attached flag that gates
 * every callback. The high-pass filter is drawn as an image whose alpha shows its state. The
 * notice picks its text from several access scopes in priority order.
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
import device2.P1Device;

public class DeviceP1StatusFragmentV2 extends DeviceStatusFragment implements CHService.OnCHDeviceListener, View.OnClickListener, InputPickerDialog.InputPickerListener {

	/**
	 * The CHControl host, assigned in onAttach only for a matching context and cleared in
	 * onDetach; it also supplies the mute settings that the notice and mute checks read.
	 */
	public CHControl control;
	public TextView statusTextView;
	public String deviceIdentity;
	/**
	 * Set in onStart only when a device is bound and cleared in onStop; events, clicks and picker
	 * results are dropped while it is false.
	 */
	public boolean attached;
	public TextView channelTextView;
	public ImageView muteImageView;
	/**
	 * Image version of the filter indicator; its alpha, not a text color, carries the on, off and
	 * unknown states.
	 */
	public ImageView hpfImageView; 
	public TextView inputTextView;
	public TextView eqCurveTextView;
	public TextView impedanceTextView;
	public ImageView powerImageView;

	/** 
	 * The EQ curve can be changed while the device is unlocked
	 */

	private boolean isUnlocked(P1Device device) {
		// Guards the EQ curve click only; a locked device refuses it.
		if(!device.isLocked())
			return true;
		else 
			return false;
	}
	/** 
	 * The high-pass filter can be toggled while unlocked and its state is known
	 */
	private boolean canToggleHpf(P1Device device) {
		if(!device.isLocked())
		{
			// A null getSelectedOn means the filter state is unknown, and the click handler
			// negates this value, so null is rejected here.
			if(device.getSelectedOn() != null)
			{
				return true;
			}
		}else
			return false;

		return false;
	}

	/** 
	 * An input can be chosen while unlocked and source options exist
	 */
	private boolean canChooseInput(P1Device device) {
		if(!device.isLocked())
		{
			if(device.getSourceOptions() != null )
			{
				return true;
			}

			return false;
		}else
			return false;
	}

	/** 
	 * Mute can be toggled while the power flag is off, the mute state is known and the mute control allows it */
	private boolean canToggleMute(P1Device device)
	{	
		// Refused when the power flag is set or the mute state is unknown. Otherwise the result
		// comes from the host's mute settings, and it is false when the host or the settings are
		// missing.
		if(device.isPowerFlag())
			return false;

		if (device.getDim() == null)
			return false;

		if (control != null)
		{
			Settings muteControl = control.getMuteControl();
			if (muteControl != null)
				return muteControl.isDevicesMute();
		}

		return false;
	}

	/**
	 * Sets the device identity.
	 * @param deviceIdentity The device identity.
	 */
	public void setDeviceIdentity(String deviceIdentity) {
		this.deviceIdentity = deviceIdentity;
	}

	@Override
	public void onInputSelected(Object sender, Option iItem) {
		if(!attached)
			return;

		// Applies the option chosen in the input picker to the bound device; a null device leaves
		// it unapplied.
		P1Device device = super.getDevice3(); 

		if (device != null)
			device.selectSection(iItem);

	}

	@Override
	public void onDeviceEvent(Device2 sender, int deviceEvent, int what) {
		if(!attached)
			return;

		P1Device device = super.getDevice3();

		// A null sender refreshes for any event; an event from a different device is skipped.
		if (sender != null && !sender.equals(device)) return;

		refreshStatus(device);
	}

	@Override
	public void refreshView() {
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context); 
		this.control = null;
		// Only a CHControl context is kept, so with any other host onCreateView builds no view.
		if (context instanceof CHControl) this.control = (CHControl)context;
	}

	/** Handles clicks on the status views.
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		if(!attached)
			return;

		P1Device device = super.getDevice3(); 
		if (device == null) return;

		// Each case checks its guard before changing the device, which also guarantees that the
		// Boolean unboxed for negation is non-null.
		switch(v.getId()) {

		case R.id.deviceP1StatusImageViewMute:
			if (canToggleMute(device)) device.setMuteFlag(!device.getDim());
			break;

		case R.id.deviceP1StatusImageViewHPF:
			if(canToggleHpf(device))
				device.setSectionFlag(device.getSelectedItem(), !device.getSelectedOn());
			break;

		case R.id.deviceP1StatusTextViewInput:
			if(canChooseInput(device))
			{
				InputPickerDialog.InputPickerDialogs.show(v.getContext(), device, this);
			}
			break;

		case R.id.deviceP1StatusTextViewEQCurve:
			if(isUnlocked(device))
			{
				device.refreshEqCurve();
			}
			break;
		}
	}    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDeviceIdentity(null);
		this.attached = false;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		P1Device device = null;
		View contentView = null;
		this.deviceIdentity = null;

		// No host or no arguments means no view; setDevice still receives null below, leaving
		// onStart with nothing to register.
		if (this.control == null || this.getArguments() == null)
		{
			contentView = null;
		}
		else
		{
			String deviceIdentity = this.getArguments().getString("deviceIdentity");
			device = findDevice3(this.control, deviceIdentity);
			if (device != null)
			{
				this.deviceIdentity = deviceIdentity;
				// Inflated through the host context, not the inflater parameter.
				contentView = LayoutInflater.from(control).inflate(R.layout.device_p1_status_fragment_v0103, container, false);

				channelTextView =(TextView)contentView.findViewById(R.id.deviceP1StatusTextViewChannel); 
				muteImageView = (ImageView)contentView.findViewById(R.id.deviceP1StatusImageViewMute);
				muteImageView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.volume_mute));
				muteImageView.setOnClickListener(this);

				hpfImageView = (ImageView)contentView.findViewById(R.id.deviceP1StatusImageViewHPF);
				hpfImageView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.flt_highpass));
				hpfImageView.setOnClickListener(this);

				inputTextView = (TextView)contentView.findViewById(R.id.deviceP1StatusTextViewInput);
				inputTextView.setOnClickListener(this);

				eqCurveTextView = (TextView)contentView.findViewById(R.id.deviceP1StatusTextViewEQCurve);
				eqCurveTextView.setOnClickListener(this);

				impedanceTextView = (TextView)contentView.findViewById(R.id.deviceP1StatusTextViewImpedance);
				impedanceTextView.setOnClickListener(this);

				powerImageView = (ImageView)contentView.findViewById(R.id.deviceP1StatusImageViewPower);
				powerImageView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_power));
				statusTextView = (TextView)contentView.findViewById(R.id.p1StatusDeviceLayoutTextView);			
			}
		}

		// Reached on every path, so a failed lookup clears the base class's device to null.
		super.setDevice(device);

		return contentView;
	}


	@Override
	public void onDetach() {
		super.onDetach(); 
		this.control = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes both pickers that a click can open while attached.
		if (attached)
		{
			InputPickerDialog.InputPickerDialogs.dismissCurrent();
			WheelPickerDialog.WheelPickerLauncher.dismissCurrent();
		}
	}

	@Override	   
	public void onResume() 
	{
		super.onResume();

		// Refreshes only when the host's service is bound and the device was resolved, so the
		// views match the device after a pause.
		if (this.control != null && this.control.isServiceBound())
		{
			P1Device device = super.getDevice3(); 

			if (device != null)
			{
				this.refreshStatus(device);
			}
		}
	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// Listener registration and the attached flag both depend on the device that onCreateView
		// resolved.
		if (super.getDevice3() != null)
		{
			control.addDeviceListener(this);
			attached = true;
		}
	}

	@Override
	public void onStop() {

		super.onStop();

		// Undoes only the registration that onStart made; attached is reset on every path.
		if (attached && super.getDevice3() != null)	 
			control.removeDeviceListener(this);

		attached = false;
	}

	private void refreshStatus(P1Device device) {
		// Its text is shown on the input view, so the selected item must be present.
		Option iItem = device.getSelectedItem();

		channelTextView.setText(device.getChannelLabel(control));

		if (device.getDim() == null)
			muteImageView.setAlpha(0f);
		else if (device.getDim()) 
		{
			if(!device.isPowerFlag())
				muteImageView.setAlpha(1f); //255
			else
				muteImageView.setAlpha(0.625f); //160
		}
		else
			muteImageView.setAlpha(0.125f); //32

		//filter status 
		if(device.getSelectedOn() == null)
			hpfImageView.setAlpha(0f);
		else if (device.getSelectedOn()) 
		{
			// The filter icon follows the same pattern as mute: transparent when unknown, full or
			// 0.625 when on depending on lock, 0.125 when off.
			if(!device.isLocked())
				hpfImageView.setAlpha(1f);	
			else
				hpfImageView.setAlpha(0.625f);	
		}
		else
			hpfImageView.setAlpha(0.125f);

		//input status
		inputTextView.setText(iItem.getText());	

		// An offline device always shows its input at alpha 32; lock only matters when the device
		// is online.
		if (device.isOnlineNow()) 
		{
			if(!device.isLocked())
				inputTextView.setTextColor(inputTextView.getTextColors().withAlpha(255));	
			else
				inputTextView.setTextColor(inputTextView.getTextColors().withAlpha(160));		
		}
		else
			inputTextView.setTextColor(inputTextView.getTextColors().withAlpha(32));

		//eq status
		eqCurveTextView.setText(device.getEqCurveLabel(control));
		if(!device.isLocked())
			eqCurveTextView.setTextColor(eqCurveTextView.getTextColors().withAlpha(255));
		else
			eqCurveTextView.setTextColor(eqCurveTextView.getTextColors().withAlpha(160));

		//impedance status
		impedanceTextView.setText(device.getSelectedCartridge());	

		// Zero alpha hides the impedance text but keeps its space in the layout.
		if(!device.isDisplayVisible())
			impedanceTextView.setTextColor(impedanceTextView.getTextColors().withAlpha(0));
		else
		{
			if(!device.isLocked())
				impedanceTextView.setTextColor(impedanceTextView.getTextColors().withAlpha(255));
			else
				impedanceTextView.setTextColor(impedanceTextView.getTextColors().withAlpha(160));
		}

		//Power status
		if(device.isPowered())
		{
			powerImageView.setAlpha(1f);
		}
		else
		{
			powerImageView.setAlpha(0.125f);
		}

		//update notice
		String text = null;
		// Scopes are tried in order APP, KEY, WEB, then the status flag. For example, a WEB-scope
		// device whose host reports a firmware updater value of 2 shows the no-key text instead of
		// the web text.
		if (device.matchesScope(Device2.AccessScope.APP))
		{
			text = getString(R.string.status_update_web);
			if(device.isPowered())
				text = getString(R.string.status_update_web_x1);
		}
		else if (device.matchesScope(Device2.AccessScope.KEY))
		{
			text = getString(R.string.status_update_key);
		}
		else if (device.matchesScope(Device2.AccessScope.WEB) )
		{
			text = getString(R.string.status_update_web);
			if (control != null && control.getMuteControl() != null && control.getMuteControl().getDevicesFirmwareUpdater() == 2)
				text = getString(R.string.status_update_no_key);
		}
		else if (device.hasStatusFlag())
			text = getString(R.string.status_update_app);

		// With no notice the view is set to GONE and its text is reset to the web string;
		// otherwise it is shown with the chosen text.
		if (text == null) 
		{
			statusTextView.setVisibility(View.GONE);
			statusTextView.setText(R.string.status_update_web);
		}
		else 
		{
			statusTextView.setVisibility(View.VISIBLE);
			statusTextView.setText(text);
		}
	}

}
