/*
 * Shows a message screen for a device: optional text and an optional image, chosen by resource ids
 * from the fragment arguments, with the layout's three buttons hidden. The host must be a
 * CHControl activity, which onAttach stores and onDetach clears. onCreateView reads the arguments,
 * resolves the device through the base class and hands it to setDevice. onStart and onStop keep
 * the started flag in step with the fragment's visibility.
 */
package ui.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;

import device2.Device2;

public class DeviceMessageFragment extends BaseDeviceFragment {
	
	public CHControl control;
	public boolean started;
	public String deviceIdentity;

	/**
	 * Null arguments are left out of the bundle, so onCreateView falls back to its defaults for
	 * them.
	 */
	public static DeviceMessageFragment newInstance(String deviceIdentity, Integer deviceStringResId, Integer deviceImageResId) {
		DeviceMessageFragment fragment = new DeviceMessageFragment();
		Bundle args = new Bundle();
		if (deviceIdentity != null) args.putString("deviceIdentity", deviceIdentity);
		if (deviceStringResId != null) args.putInt("deviceStringResId", deviceStringResId);
		if (deviceImageResId != null) args.putInt("deviceImageResId", deviceImageResId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Cleared first so that a host which is not a CHControl leaves control null, and
		// onCreateView then builds no view.
		control = null;
		if (context instanceof CHControl) 
			control = (CHControl)context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceIdentity = null;
		started = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		Device2 device = null;
		Integer imageId = null;
		Integer textId = null;
		deviceIdentity = null;
		// Without a CHControl host or without arguments no view is built, yet setDevice below
		// still runs, with a null device.
		if (control != null && getArguments() != null) {
			String deviceIdentity = getArguments().getString("deviceIdentity", "*");
			// A missing identity reads as "*", which, like an explicit "*", means no device is
			// looked up and deviceIdentity stays null.
			if (deviceIdentity != null && !deviceIdentity.equalsIgnoreCase("*")) {
				device = findDevice(control, deviceIdentity);
				this.deviceIdentity = deviceIdentity;
			}
			// A "text:image" string such as "12:34" gives text id 12 and image id 34. A part that
			// is missing or not a number leaves that id null, so its view is hidden.
			String deviceResIds = getArguments().getString("deviceResIdsString", null);
			if (deviceResIds != null) {
				String[] resources = deviceResIds.split(":");
				if (resources.length > 0) {
					try {
						textId = Integer.parseInt(resources[0]);
					} catch (NumberFormatException e) {
						textId = null;
					}
				}
				if (resources.length > 1) {
					try {
						imageId = Integer.parseInt(resources[1]);
					} catch (NumberFormatException e) {
						imageId = null;
					}
				}
			} else {
				imageId = getArguments().getInt("deviceImageResId", 0);
				textId = getArguments().getInt("deviceStringResId", 0);
			}
			view = inflater.inflate(R.layout.device_message_fragment, container, false);
			final ImageView imageView = (ImageView)view.findViewById(R.id.messageImageView);
			final TextView textView = (TextView)view.findViewById(R.id.messageTextView);
			final Button buttonOne = (Button)view.findViewById(R.id.messageButton1);
			final Button buttonTwo = (Button)view.findViewById(R.id.messageButton2);
			final Button buttonThree = (Button)view.findViewById(R.id.messageButton3);
			// A zero or null id hides the view, and so does any exception thrown while the
			// resource is resolved.
			if (textId != null && textId != 0) {
				try {
					textView.setText(textId);
					textView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
               		textView.setVisibility(View.GONE);
				}
			} else textView.setVisibility(View.GONE);
			if (imageId != null && imageId != 0) {
               	try {
               		imageView.setVisibility(View.VISIBLE);
               		imageView.setImageDrawable(ContextCompat.getDrawable(control, imageId));
               	} catch (Exception e) {
               		imageView.setVisibility(View.GONE);
               	}
			} else {
               	imageView.setVisibility(View.GONE);
          	}
			buttonOne.setVisibility(View.GONE);
			buttonTwo.setVisibility(View.GONE);
			buttonThree.setVisibility(View.GONE);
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
		control.isServiceBound();
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		started = false;
	}

	@Override
	public void refreshView() {
		
	}

}
