/*
 * Shows one P1 device's status in a fragment and lets the user change mute, high-pass filter,
 * input and EQ curve from it. onAttach captures the CHControl host, then onCreateView resolves the
 * device from the "deviceIdentity" argument, inflates the layout, wires the clickable views and
 * passes the device to the base class. onStart registers the fragment as a device listener and
 * sets attached, and onStop undoes both. While attached, device events and onResume redraw every
 * view through refreshStatus, and each click runs a can* check before it changes the device.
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

public class DeviceP1StatusFragment extends DeviceStatusFragment implements CHService.OnCHDeviceListener, View.OnClickListener, InputPickerDialog.InputPickerListener {

	/**
	 * Host activity, set in onAttach only when the context is a CHControl and cleared in onDetach;
	 * it supplies labels, the mute settings and the device listener registry.
	 */
	public CHControl control;
	public TextView statusTextView;
	/**
	 * Holds a value only after onCreateView has resolved the argument identity to a device;
	 * onCreate and the start of onCreateView both reset it to null.
	 */
	public String deviceIdentity;
	/**
	 * True from onStart to onStop, and only when a device was bound and the listener was
	 * registered; every callback returns early while it is false, so the view fields are never
	 * touched before inflation.
	 */
	public boolean attached;
	public TextView channelTextView;
	public ImageView muteImageView;
	public TextView hpfTextView;
	public TextView inputTextView;
	public TextView eqCurveTextView;
	public TextView impedanceTextView;
	public ImageView powerImageView;

	/** The EQ curve can be changed while the device is unlocked */
	public final boolean isUnlocked(P1Device device) {
		// Only the EQ curve click uses this; while the device is locked that click does nothing.
		if(!device.isLocked())
			return true;
		else 
			return false;
	}

	/** The high-pass filter can be toggled while unlocked and its state is known */
	public final boolean canToggleHpf(P1Device device) {
		// getSelectedOn is a nullable Boolean, and null means the filter state is unknown, so
		// toggling is refused even on an unlocked device.
		if(!device.isLocked())
		{
			if(device.getSelectedOn() != null)
			{
				return true;
			}
		}else
			return false;

		return false;  
	}

	/** An input can be chosen while unlocked and source options exist */
	public final boolean canChooseInput(P1Device device) {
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

	/** Mute can be toggled while the power flag is off, the mute state is known and the mute control allows it */
	public final boolean canToggleMute(P1Device device)
	{	
		// The power flag and an unknown mute state are rejected before the settings are read.
		// Without a host or its mute settings the answer is false; when both exist, isDevicesMute
		// alone decides.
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

	public final void refreshStatus(P1Device device) {
		// The text of the selected item is shown on the input view further down, so this item must
		// be non-null here.
		Option iItem = device.getSelectedItem();

		channelTextView.setText(device.getChannelLabel(control));
		// Mute has three display states: an unknown state hides the icon, a muted device is drawn
		// full or dimmed depending on the power flag, and an unmuted one is faint. For example,
		// dim true with the power flag on gives 0.625.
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

		//hpf status 
		if(device.getSelectedOn() == null)
			hpfTextView.setTextColor(hpfTextView.getTextColors().withAlpha(0));
		else if (device.getSelectedOn()) 
		{
			if(!device.isLocked())
				hpfTextView.setTextColor(hpfTextView.getTextColors().withAlpha(255));	
			else
				hpfTextView.setTextColor(hpfTextView.getTextColors().withAlpha(160));	
		}
		else
			hpfTextView.setTextColor(hpfTextView.getTextColors().withAlpha(32));

		//input status
		inputTextView.setText(iItem.getText());	

		// Online state is checked before lock, so an offline device gets alpha 32 whether it is
		// locked or not.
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

		// Hidden impedance text is made fully transparent instead of removed, so the view keeps
		// its place in the layout.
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

		// Notice priority: APP scope first, with its own text while powered, then the status flag.
		// Otherwise no notice.
		if (device.matchesScope(Device2.AccessScope.APP))
		{
			text = getString(R.string.status_update_web);
			if(device.isPowered())
				text = getString(R.string.status_update_web_x1);
		}
		else if (device.hasStatusFlag())
			text = getString(R.string.status_update_app);

		// With no notice the view is set to GONE, so it takes no space; its text is still reset to
		// the web string resource.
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
	
	
	/*
	 * Refreshes the status when this device (or any device) changes.
	 */
	@Override
	public void onDeviceEvent(Device2 sender, int deviceEvent, int what) {
		if(!attached)
			return;

		P1Device device = super.getDevice3();

		// A null sender is treated as a change to every device and still triggers a refresh;
		// events from any other device are ignored.
		if (sender != null && !sender.equals(device)) return;

		refreshStatus(device);
	}
	
	@Override
	public void refreshView() {
	}

	@Override
	public void onInputSelected(Object sender, Option iItem) {
		// Callback from the input picker; the chosen option reaches the device only while the
		// fragment is still attached.
		if(!attached)
			return;
		
		P1Device device = super.getDevice3(); 
		
		if (device != null)
			device.selectSection(iItem);

	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Cleared first, so a context that is not a CHControl leaves control null, and
		// onCreateView then returns no view.
		this.control = null;
		if (context instanceof CHControl) this.control = (CHControl)context;
	}

	@Override
	public void onClick(View v) {
		if(!attached)
			return;

		P1Device device = super.getDevice3(); 
		if (device == null) return;
		
		// Each case runs its guard first; the guards also make sure the Boolean values negated
		// here are non-null before they are unboxed.
		switch(v.getId()) {
		case R.id.deviceP1StatusImageViewMute:
			if (canToggleMute(device)) device.setMuteFlag(!device.getDim());
			break;

		case R.id.deviceP1StatusTextViewHpf:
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		P1Device device = null;
		View contentView = null;
		this.deviceIdentity = null;

		// Without a host or arguments no view is built. The null device still goes to setDevice
		// below, so onStart registers nothing and the fragment stays inactive.
		if (this.control == null || this.getArguments() == null){
			contentView = null;
		}
		else{
			String deviceIdentity = this.getArguments().getString("deviceIdentity");
			device = DeviceStatusFragment.findDevice3(this.control, deviceIdentity);
			if (device != null){
				this.deviceIdentity = deviceIdentity;
				contentView = LayoutInflater.from(control).inflate(R.layout.device_p1_status_fragment_v0102, container, false);

				channelTextView =(TextView)contentView.findViewById(R.id.deviceP1StatusTextViewChannel);
				muteImageView = (ImageView)contentView.findViewById(R.id.deviceP1StatusImageViewMute);
				muteImageView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.volume_mute));
				muteImageView.setOnClickListener(this);
				hpfTextView = (TextView)contentView.findViewById(R.id.deviceP1StatusTextViewHpf);
				hpfTextView.setText(control.getResources().getString(R.string.status_p1_hpf));
				hpfTextView.setOnClickListener(this);
				inputTextView = (TextView)contentView.findViewById(R.id.deviceP1StatusTextViewInput);
				inputTextView.setOnClickListener(this);
				eqCurveTextView = (TextView)contentView.findViewById(R.id.deviceP1StatusTextViewEQCurve);
				eqCurveTextView.setOnClickListener(this);
				impedanceTextView = (TextView)contentView.findViewById(R.id.deviceP1StatusTextViewImpedance);
				powerImageView = (ImageView)contentView.findViewById(R.id.deviceP1StatusImageViewPower);
				powerImageView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_power));
				statusTextView = (TextView)contentView.findViewById(R.id.p1StatusDeviceLayoutTextView);
			}
		}

		// Called on every path, even with null, so the base class always holds the result of this
		// lookup.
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
		// The picker can only be opened by a click while attached, so it is dismissed only in that
		// state.
		if (attached) 
			InputPickerDialog.InputPickerDialogs.dismissCurrent();
	}
	@Override
	public void onResume() 
	{
		super.onResume();

		// Redraws only once the host's service is bound and a device was resolved, so the views
		// catch up with changes made while paused.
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

		// Depends on the device resolved in onCreateView; setting attached here is what turns on
		// event, click and picker handling.
		if (super.getDevice3() != null)
		{
			control.addDeviceListener(this);
			attached = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unregisters only what onStart registered; attached is cleared on every path, so later
		// events and clicks are ignored.
		if (attached && super.getDevice3() != null)	 
			control.removeDeviceListener(this);

		attached = false;
	}
}
