/*
 * Shows one device's status (channel, feedback, phase, mono, mute, volume, input, coupling,
 * impedance, update source) and turns taps on those views into device changes. onCreateView finds
 * the device from the "deviceIdentity" argument and inflates and binds views only when the host
 * and the device are both found. onStart registers the fragment as a device listener and sets
 * started, which every click, picker result and device event checks until onStop clears it.
 * onResume and each matching device event redraw all views through updateStatusViews. Each tap is
 * first checked by a can... method that reads device state and, for some taps, the host's mute
 * control.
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

import device2.Device2;
import device2.DeviceController4;
import device2.Option;

/**
 * A fragment containing a view that displays L10 status
 */
public class LegacyDeviceFragment extends ControlDeviceFragmentBase
		implements CHService.OnCHDeviceListener, View.OnClickListener, InputPickerDialog.InputPickerListener {
	/**
	 * Host activity, set in onAttach only when it is a CHControl and cleared in onDetach;
	 * updateStatusViews reads resources from it and the can... checks read its mute control.
	 */
	public CHControl control;
	
	/**
	 * Holds the argument id only after onCreateView found a device for it; otherwise it stays
	 * null.
	 */
	public String deviceIdentity;
	/**
	 * True only between an onStart that found a device and the next onStop; while false, clicks,
	 * picker results and device events are ignored.
	 */
	public boolean started;

	public TextView inputText;
	public TextView impedanceText;
	public TextView couplingText;
	
	public TextView channelText;
	public TextView feedbackText;
	public TextView volumeText;
	public ImageView phaseImage;
	public ImageView monoImage;
	public ImageView muteImage;
	
	public TextView updateText;
	
	/**
	 * The picker opens only when a device exists, its input status bit is clear and it offers
	 * source options; the same status bit dims the input text to alpha 160 in updateStatusViews.
	 */
	private boolean canShowInput() {
	    DeviceController4 device = this.getDevice();
	    if (device == null) {
	        return false;
	    }

	    if (device.hasInputStatusBit()) {
	        return false;
	    }

	    if (device.getSourceOptions() == null) {
            return false;
        }


	    return true;
	}

	/**
	 * Feedback needs only a device; no host setting is consulted.
	 */
	private boolean canToggleFeedback() {
	    DeviceController4 device = this.getDevice();
	    if (device == null) {
	        return false;
	    }
	    return true;
	}

	/**
	 * Mono needs the control to be visible, a known mono state, and the host's mute control to
	 * report devices mono; a missing host or mute control blocks the tap.
	 */
	private boolean canToggleMono() {
	    DeviceController4 device = this.getDevice();
	    if (device == null) {
	        return false;
	    }
	    if (!device.isMonoModeVisible()) {
            return false;
        }
        if (device.getMonoMode() == null) {
	        return false;
	    }

        if (control != null && control.getMuteControl() != null) {
		    return control.getMuteControl().isDevicesMono();
		}

		return false;
	}

	/**
	 * Mute needs a clear mute status bit, a known dim state and the host's mute control allowing
	 * it; with the status bit set, an active mute is drawn at 0.625 alpha and cannot be tapped.
	 */
	private boolean canToggleMute() {
        DeviceController4 device = this.getDevice();
        if (device == null) {
            return false;
        }
        if (device.hasMuteStatusBit()) {
            return false;
        }
        if (device.getDim() == null) {
            return false;
        }

		if (control != null && control.getMuteControl() != null) {
		    return control.getMuteControl().isDevicesMute();
		}

		return false;
	}

	/**
	 * A null phase state is rejected here, so onClick can negate getInvertedPhase without meeting
	 * null.
	 */
	private boolean canTogglePhase() {
	    DeviceController4 device = this.getDevice();
	    if (device == null) {
	        return false;
	    }
        // Same rule as for mute: hasPhaseStatusBit shows phase at 0.625 alpha and blocks the tap.
        if (device.hasPhaseStatusBit()) {
            return false;
        }
        if (device.getInvertedPhase() == null) {
            return false;
        }

		if (control != null && control.getMuteControl() != null) {
		    return control.getMuteControl().isDevicesPhase();
		}

		return false;
	}

	/**
	 * Volume taps need a known volume state that is not locked; updateStatusViews shows a locked
	 * volume at alpha 160 and hides an unknown one at alpha 0.
	 */
	private boolean canChangeVolume() {
	    DeviceController4 device = this.getDevice();
	    if (device == null) {
	        return false;
	    }
        if (device.isVolumeEnabled() == null) {
            return false;
        }
        if (device.isVolumeLocked()) {
            return false;
        }

        return true;

	}

	/**
	 * Any non-zero feedback counts as on, so a tap sets 0 to 100 and any other value to 0; a value
	 * of 40, for example, goes to 0.
	 */
	private void toggleFeedback() {
		DeviceController4 device = this.getDevice();
        if (device == null) {
            return;
        }

        if (device.getFeedback() == 0) {
            device.setFeedback((byte) 100);
        } else {
            device.setFeedback((byte) 0);
        }
	}

    /**
     * Display mode 2 is left through restoreDisplayMode rather than by setting another mode
     * value.
     */
    private void toggleVolume() {
        DeviceController4 device = this.getDevice();
        if (device == null) {
            return;
        }

        if (device.isDisplayMode((byte) 2)) {
            device.restoreDisplayMode();
        } else {
            device.setDisplayMode((byte) 2);
        }
    }

	/**
	 * Redraws every status view from the given device, relying on control and the view fields set
	 * in onCreateView.
	 */
	private void updateStatusViews(DeviceController4 device) {
		// Output channel mask of the device
		switch (device.getSlotChannelMask()) {
		case 1:
			channelText.setText(control.getResources()
					.getString(R.string.status_l10_channel_left));
			break;
		case 2:
			channelText.setText(control.getResources()
					.getString(R.string.status_l10_channel_right));
			break;
		case 3:
			channelText.setText(control.getResources()
					.getString(R.string.status_l10_channel_lr));
			break;
		case 4:
				channelText.setText(control.getResources()
						.getString(R.string.status_l10_channel_ls));
			break;
		case 8:
			channelText.setText(control.getResources()
					.getString(R.string.status_l10_channel_rs));
			break;
		case 12:
			channelText.setText(control.getResources()
					.getString(R.string.status_l10_channel_lsrs));
			break;
		case 16:
			channelText.setText(control.getResources()
					.getString(R.string.status_l10_channel_center));
			break;
		case 32:
			channelText.setText(control.getResources()
					.getString(R.string.status_l10_channel_sub));
			break;
		case 48:
			channelText.setText(control.getResources()
					.getString(R.string.status_l10_channel_csub));
			break;
		default:
			channelText.setText(control.getResources()
					.getString(R.string.status_l10_channel_invalid));
			break;
		}

		feedbackText.setText(control.getResources().getString(
				R.string.status_l10_global_feedback));
		// Dim the feedback label while feedback is off
		if (device.getFeedback() == 0) {
			feedbackText.setTextColor(feedbackText.getTextColors().withAlpha(
					32));
		} else {
			feedbackText.setTextColor(feedbackText.getTextColors().withAlpha(
					255));
		}

        // Alpha carries the state: 0 hides an unknown phase, 0.125 shows phase off, and 1.0 shows
        // phase on.
        if (device.getInvertedPhase() == null) {
			phaseImage.setAlpha(0.0f);
		}
        else if (device.getInvertedPhase()) {
            if (device.hasPhaseStatusBit()) {
				phaseImage.setAlpha(0.625f);
			} else {
				phaseImage.setAlpha(1.0f);
			}
		} else {
			phaseImage.setAlpha(0.125f);
		}

		Boolean channelMono = device.getMonoMode();
		// Unlike phase and mute, mono swaps the drawable as well as the alpha, so the icon itself
		// switches between the stereo and mono images.
		if (null == channelMono) {
				monoImage.setAlpha(0.0f);
		} else if (!channelMono) {
			monoImage.setImageDrawable(ContextCompat.getDrawable(control,
					R.drawable.channel_stereo));
			monoImage.setAlpha(0.125f);
		} else {
			monoImage.setImageDrawable(ContextCompat.getDrawable(control,
					R.drawable.channel_mono));
			monoImage.setAlpha(1.0f);
		}

		// Uses the same alpha scale as phase: 0 when unknown, 0.125 when off, 1.0 when on, and
		// 0.625 when on with the mute status bit set.
		if (device.getDim() == null) {
			muteImage.setAlpha(0.0f);
		} else if (device.getDim()) {
			if (device.hasMuteStatusBit()) {
				muteImage.setAlpha(0.625f);
			} else {
				muteImage.setAlpha(1.0f);
			}
		} else {
			muteImage.setAlpha(0.125f);
		}

		volumeText.setText(device.getCurrentInputVolumeText());

		if (device.isVolumeEnabled() == null) {
		    volumeText.setTextColor(volumeText.getTextColors().withAlpha(0));
		} else if (device.isVolumeLocked()) {
			volumeText.setTextColor(volumeText.getTextColors().withAlpha(160));
		} else {
			volumeText.setTextColor(volumeText.getTextColors().withAlpha(255));
		}

        // A null entry shows the unavailable string; the input status bit dims the input, coupling
        // and impedance texts alike to alpha 160.
        Option input = device.getCurrentInputEntry();

        if (input == null) {
			inputText.setText(control.getResources().getString(
					R.string.status_input_unavailable));
		} else {
			inputText.setText(input.getText());
		}
		if (device.hasInputStatusBit()) {
			inputText.setTextColor(inputText.getTextColors().withAlpha(160));
		} else {
			inputText.setTextColor(inputText.getTextColors().withAlpha(255));
		}

		// Coupling and impedance are blank when the device has no input type. Coupling 0 shows the
		// suggested_cap string instead of direct when the coupling status bit is set, and codes
		// other than 0 and 1 clear the text.
		if (!device.hasInputType()) {
			couplingText.setText("");
		} else {
            int coupling = device.getCurrentCoupling();
            switch (coupling) {
				case 0:
				    if (device.hasCouplingStatusBit()) {
				        couplingText.setText(control.getResources().getString(
		                        R.string.status_l10_coupling_suggested_cap));
				    } else {
				        couplingText.setText(control.getResources().getString(
                                R.string.status_l10_coupling_direct));
				    }
					break;
				case 1:
					couplingText
							.setText(control
									.getResources()
									.getString(
											R.string.status_l10_coupling_capa));
					break;
				default:
					couplingText.setText("");
					break;
			}
		}
		if (device.hasInputStatusBit()) {
			couplingText.setTextColor(couplingText.getTextColors().withAlpha(
					160));
		} else {
			couplingText.setTextColor(couplingText.getTextColors().withAlpha(
					255));
		}

		if (!device.hasInputType()) {
			impedanceText.setText("");
		} else {
            int impedance = device.getCurrentImpedance();
            switch (impedance) {
				// default shares the -1 branch, so any code other than 0 or 1, such as 2, clears
				// the text.
				default:
				case -1:
					impedanceText.setText("");
					break;
				case 0:
					impedanceText.setText(control.getResources().getString(
							R.string.status_l10_impedance_high_z));
					break;
				case 1:
				    // isCurrentInputUnbalanced is checked before isCurrentInputBalanced, so 300 ohm wins when both
				    // hold.
				    if (device.isCurrentInputUnbalanced()) {
				        impedanceText.setText(control.getResources().getString(
                                R.string.status_l10_impedance_300_ohm));
				    } else if (device.isCurrentInputBalanced()) {
						impedanceText.setText(control.getResources()
								.getString(
										R.string.status_l10_impedance_600_ohm));
					} else {
						impedanceText.setText("");
					}
					break;
			}
		}
		
		if (device.hasInputStatusBit()) {
			impedanceText.setTextColor(impedanceText.getTextColors().withAlpha(
					160));
		} else {
			impedanceText.setTextColor(impedanceText.getTextColors().withAlpha(
					255));
		}

		// The first matching scope wins, in the order APP, KEY, WEB, then remote control; when
		// none matches, the update line is hidden.
		String updateFromLong = null;
		

		if (device.matchesScope(Device2.AccessScope.APP)) {
			updateFromLong = getString(R.string.status_update_web);
		} else if (device.matchesScope(Device2.AccessScope.KEY)) {
			updateFromLong = getString(R.string.status_update_key);
		} else if (device.matchesScope(Device2.AccessScope.WEB)) {
			updateFromLong = getString(R.string.status_update_web);
			if (control != null && control.getMuteControl() != null) {
			    // Under the WEB scope, a firmware updater value of 2 from the host's mute control
			    // replaces the web text with the no_key text.
			    if (control.getMuteControl().getDevicesFirmwareUpdater() == 2) {
                    updateFromLong = getString(R.string.status_update_no_key);
                }
			}
			
		} else if (device.isRemoteControlled()) {
			updateFromLong = getString(R.string.status_update_app);
		}
		
		if (null != updateFromLong) {
			updateText.setVisibility(View.VISIBLE);
			updateText.setText(updateFromLong);
		} else {
			updateText.setVisibility(View.GONE);
			updateText.setText(R.string.status_update_web);
		}
	}

	@Override
    public void onInputSelected(Object source, Option option) {

        if (!started) {
            return;
        }

        DeviceController4 device = this.getDevice();
        if (device == null) {
            return;
        }

        device.selectInputEntry(option);
    }

    @Override
    public void onDeviceEvent(Device2 device2, int event, int componentId) {
		if (!started) {
			return;
		}

		// If device2 is null or the same object as we are viewing. 
			
		DeviceController4 device = this.getDevice();
        
        // A null device2 counts as an event for every device and always redraws; event and
        // componentId never narrow what is redrawn.
        if (device2 == null || device2.equals(device)) {
            this.updateStatusViews(device);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        control = null;

        try {
            control = (CHControl) activity;
        } catch (ClassCastException e) {
            return;
        }
    }

    /**
     * Every handled case checks its can... method first, and those methods reject a null phase,
     * mono or dim state, so the negations below never unbox null.
     */
    @Override
    public void onClick(View v) {
        if (!started) {
            return;
        }

        DeviceController4 device = this.getDevice();
        if (device == null) {
            return;
        }

        switch (v.getId()) {
            default:
                break;
            case R.id.deviceL10StatusImageViewPhase:
                if (canTogglePhase()) {
                    device.setInvertedPhase(!device.getInvertedPhase());
                }
                break;
            case R.id.deviceL10StatusImageViewMono:
                if (canToggleMono()) {
                    device.setMonoMode(!device.getMonoMode());
                }
                break;
            case R.id.deviceL10StatusImageViewMute:
                if (canToggleMute()) {
                    device.setMonitor(!device.getDim());
                }
                break;
            case R.id.deviceL10StatusTextViewInput:
                if (canShowInput()) {
                    InputPickerDialog.InputPickerDialogs.show(v.getContext(), device, this);
                }
                break;
            case R.id.deviceL10StatusTextViewFeedback:
                if (canToggleFeedback()) {
                    toggleFeedback();
                }
                break;
            case R.id.deviceL10StatusTextViewVolume:
                if (canChangeVolume()) {
                    toggleVolume();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceIdentity = null;
        started = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = null;

        deviceIdentity = null;
        DeviceController4 device = null;

        if (null != control && null != getArguments()) {
            String idpar = getArguments().getString("deviceIdentity");
            device = ControlDeviceFragmentBase.findDevice7(control, idpar);
            if (null != device) {
                deviceIdentity = idpar;

                // attachToRoot is false because the fragment framework adds the returned view to
                // the container itself.
                view = LayoutInflater.from(control).inflate(
                        R.layout.device_l10_status_fragment_v0103,
                        container, false);
                channelText = (TextView) view.findViewById(R.id.deviceL10StatusTextViewChannel);
                feedbackText = (TextView) view.findViewById(R.id.deviceL10StatusTextViewFeedback);
                feedbackText.setOnClickListener(this);

                phaseImage = (ImageView) view.findViewById(R.id.deviceL10StatusImageViewPhase);
                phaseImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.master_phase));
                phaseImage.setOnClickListener(this);

                monoImage = (ImageView) view.findViewById(R.id.deviceL10StatusImageViewMono);
                monoImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_stereo));
                monoImage.setOnClickListener(this);

                muteImage = (ImageView) view.findViewById(R.id.deviceL10StatusImageViewMute);
                muteImage.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.volume_mute));
                muteImage.setOnClickListener(this);

                volumeText = (TextView) view.findViewById(R.id.deviceL10StatusTextViewVolume);
                volumeText.setOnClickListener(this);
                inputText = (TextView) view.findViewById(R.id.deviceL10StatusTextViewInput);
                inputText.setOnClickListener(this);
                couplingText = (TextView) view.findViewById(R.id.deviceL10StatusTextViewCoupling);
                // Coupling and impedance get no click listener and only display values.
                impedanceText = (TextView) view.findViewById(R.id.deviceL10StatusTextViewImpedance);

                updateText = (TextView) view.findViewById(R.id.l10StatusDeviceLayoutTextView);
            }
        }

        // setDevice is called even with a null device.
        setDevice(device);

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
        if (started) {
            InputPickerDialog.InputPickerDialogs.dismissCurrent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (control == null || !control.isServiceBound()) {
            return;
        }

        DeviceController4 device = this.getDevice();
        if (device == null) {
            return;
        }

        this.updateStatusViews(device);
    }

    @Override
    public void onStart() {
        super.onStart();

        DeviceController4 device = this.getDevice();
        if (null != device) {
            control.addDeviceListener(this);
            started = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        DeviceController4 device = this.getDevice();
        if (started && null != device) {
            control.removeDeviceListener(this);
        }

        started = false;
    }

    @Override
    public void refreshView() {}
}
