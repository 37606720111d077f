/*
 * Shows one audio device's status panel and, when its UPnP renderer has a stream, a now-playing
 * panel for music or radio instead. onAttach keeps the host CHControl. onCreateView finds the
 * device from the "deviceIdentity" argument and inflates the views. onStart subscribes to device
 * events, onResume attaches to the player connector, and onPause/onStop undo this in reverse.
 * Device and player callbacks redraw through updateStatus and updateNowPlaying, then call
 * scheduleRefresh, whose refreshTask shows exactly one of four layouts through setPanelMode. A
 * CoverTask counter holds back the switch to a player panel while album art is loading.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.upnp.ItemMetadata;
import com.zalvavex.android.chcontrol.upnp.PlayerControl;
import com.zalvavex.android.chcontrol.upnp.PlayerControl.PlayState;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

import device2.AudioDevice2;
import device2.Device2;
import device2.Option;
import app.cache.CachedBitmap;
import app.image.ImageLoader;
import app.image.ImageRequest;
import playlist2.SubscriptionListener;
import app.player.config.Settings;
import app.browse.task.Duration;

public class ModernDeviceFragment extends DeviceFragmentBase2 implements SubscriptionListener,
InputPickerDialog.InputPickerListener, CHService.OnCHDeviceListener, PlayerControl.PlayerListener, View.OnClickListener,
SeekBar.OnSeekBarChangeListener {
	public static final String TAG = "com.zalvavex.android.chcontrol.views.t";

	/**
	 * Set only when findDevice6 resolves the argument; stays null otherwise.
	 */
	public String deviceIdentity;
	public CHControl control;
	/**
	 * Gate checked by nearly every callback and drawing method. attachDevice sets it only when a
	 * UpnpManager exists; detachDevice leaves it set, and only onCreate and onStop clear it.
	 */
	public boolean attached;

	/**
	 * Main-looper handler, so CoverTask ticks and refreshTask retries run on the UI thread
	 * alongside the view code.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Null means no now-playing data has been handled yet. A task whose counter is zero counts as
	 * done, and refreshTask then allows a player panel.
	 */
	public CoverTask coverTask = null;
	/**
	 * While true, refreshTask always shows the DEVICE panel. refreshView flips it; onResume and
	 * setUserVisibleHint(false) clear it.
	 */
	public boolean pendingRefresh;

	/**
	 * Each value except NONE makes exactly one of the four layouts visible; NONE hides all of
	 * them.
	 */
	public enum PanelMode {
		NONE, TEXT, DEVICE, RENDERER, RADIO;
	}

	public ViewGroup deviceLayout;
	public ViewGroup rendererLayout;
	public ViewGroup messageLayout;
	public ViewGroup radioLayout;
	
	public ImageView loopButton;
	public ImageView shuffleButton;

	public ImageView muteButton;
	public ImageView monoButton;
	public ImageView phaseButton;

	public TextView frequencyView;
	public TextView volumeView;

	public TextView inputView;

	public ImageView lockView;
	public TextView clockView;
	public TextView powerView;
	public TextView temperatureView;

	public TextView statusView;

	public TextView messageText;
	public ImageView messageImage;

	public ImageView playerCover;

	public TextView titleView;
	public TextView genreView;
	public TextView albumView;
	public TextView artistView;

	public TextView fileInfoView;

	public TextView currentTimeView;
	public TextView durationView;
	public SeekBar progressBar;
	/**
	 * Thumb position when the drag started, restored by onStopTrackingTouch when no seek happens.
	 */
	public int lastSeekProgress;

	public ImageView backwardButton;
	public ImageView forwardButton;
	public ImageView playPauseButton;
	public ImageView stopButton;

	/**
	 * One instance is started on both play buttons in the PAUSED state and cleared on every state
	 * change.
	 */
	public Animation blinkAnimation;

	public TextView radioTitleView;
	public TextView radioSloganView;

	public ImageView radioCoverView;

	public TextView radioFileInfoView;

	public TextView radioTimeView;
	public SeekBar radioProgressBar;

	public ImageView radioPlayStopButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		AudioDevice2 device = null;
		deviceIdentity = null;
		// control is set in onAttach. With no host control, no arguments or an unknown identity,
		// no view is inflated and setDevice receives null.
		if (control != null && getArguments() != null) {
			String identity = getArguments().getString("deviceIdentity");
			device = DeviceFragmentBase2.findDevice6(control, identity);
			if (device != null) {
				deviceIdentity = identity;
				view = LayoutInflater.from(control).inflate(R.layout.device_i1i_status_fragment_v0103, container, false);

				deviceLayout = (ViewGroup) view.findViewById(R.id.i1StatusDeviceLayout);
				rendererLayout = (ViewGroup) view.findViewById(R.id.i1StatusRendererLayout);
				messageLayout = (ViewGroup) view.findViewById(R.id.i1StatusMessageLayout);
				radioLayout = (ViewGroup) view.findViewById(R.id.i1StatusRadioLayout);

				frequencyView = (TextView) view.findViewById(R.id.deviceI1StatusTextViewFreq);
				
				phaseButton = (ImageView) view.findViewById(R.id.deviceI1StatusImageViewPhase);
				phaseButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.master_phase));
				phaseButton.setOnClickListener(this);
				
				monoButton = (ImageView) view.findViewById(R.id.deviceI1StatusImageViewMono);
				monoButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_stereo));
				monoButton.setOnClickListener(this);
				
				muteButton = (ImageView) view.findViewById(R.id.deviceI1StatusImageViewMute);
				muteButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.volume_mute));
				muteButton.setOnClickListener(this);
				
				volumeView = (TextView) view.findViewById(R.id.deviceI1StatusTextViewVolume);
				volumeView.setOnClickListener(this);

				inputView = (TextView) view.findViewById(R.id.deviceI1StatusTextViewInput);
				inputView.setOnClickListener(this);

				lockView = (ImageView) view.findViewById(R.id.deviceI1StatusImageViewLock);
				clockView = (TextView) view.findViewById(R.id.deviceI1StatusTextViewClock);
				powerView = (TextView) view.findViewById(R.id.deviceI1StatusTextViewPower);
				powerView.setOnClickListener(this);

				temperatureView = (TextView) view.findViewById(R.id.deviceI1StatusTextViewTemperature);
				temperatureView.setOnClickListener(this);

				statusView = (TextView) view.findViewById(R.id.i1StatusDeviceLayoutTextView);

				messageText = (TextView) view.findViewById(R.id.messageTextView);
				messageImage = (ImageView) view.findViewById(R.id.messageImageView);

				playerCover = (ImageView) view.findViewById(R.id.upnpPlayerCover);

				titleView = (TextView) view.findViewById(R.id.upnpPlayerTitle);
				genreView = (TextView) view.findViewById(R.id.upnpPlayerGenre);
				albumView = (TextView) view.findViewById(R.id.upnpPlayerAlbum);
				artistView = (TextView) view.findViewById(R.id.upnpPlayerArtist);
				currentTimeView = (TextView) view.findViewById(R.id.upnpPlayerTimeCurrent);
				durationView = (TextView) view.findViewById(R.id.upnpPlayerDuration);
				fileInfoView = (TextView) view.findViewById(R.id.upnpPlayerFileInfo);
				progressBar = (SeekBar) view.findViewById(R.id.upnpPlayerProgressBar);
				backwardButton = (ImageView) view.findViewById(R.id.upnpPlayerImageBackward);
				playPauseButton = (ImageView) view.findViewById(R.id.upnpPlayerImagePlayPause);
				stopButton = (ImageView) view.findViewById(R.id.upnpPlayerImageStop);
				forwardButton = (ImageView) view.findViewById(R.id.upnpPlayerImageForward);

				shuffleButton = (ImageView) view.findViewById(R.id.upnpPlayerImageShuffle);
				loopButton = (ImageView) view.findViewById(R.id.upnpPlayerImageLoop);
				
				radioCoverView = (ImageView) view.findViewById(R.id.radioPlayerCover);
				radioTitleView = (TextView) view.findViewById(R.id.radioPlayerTitle);
				radioSloganView = (TextView) view.findViewById(R.id.radioPlayerSlogan);
				radioTimeView = (TextView) view.findViewById(R.id.radioPlayerTimeCurrent);
				radioFileInfoView = (TextView) view.findViewById(R.id.radioPlayerFileInfo);
				
				radioProgressBar = (SeekBar) view.findViewById(R.id.radioPlayerProgressBar);
				radioPlayStopButton = (ImageView) view.findViewById(R.id.radioPlayerImagePlayStop);
				
				// Placeholder content until the first status or now-playing update: an information
				// message, empty texts, "00:00" times and progress 0 of 100.
				messageText.setText(R.string.upnpDeviceNotAvailable);
				messageImage.setImageResource(R.drawable.message_information_mark);
				messageImage.setVisibility(View.VISIBLE);
				titleView.setText(null);
				artistView.setText(null);
				// findViewById returns null when the layout lacks an id. Album and genre are the
				// only views guarded for this, here and in updateNowPlaying.
				if (albumView != null) {
					albumView.setText(null);
				}
				if (genreView != null) {
					genreView.setText(null);
				}
				playerCover.setImageBitmap(null);
				currentTimeView.setText("00:00");
				durationView.setText("00:00");
				fileInfoView.setText(null);
				// No thumb drawable, so the bar only shows progress. Dragging still reaches the
				// listener registered below.
				progressBar.setThumb(null);
				progressBar.setMax(100);
				progressBar.setProgress(0);

				playerCover.setOnClickListener(this);
				backwardButton.setOnClickListener(this);
				playPauseButton.setOnClickListener(this);
				stopButton.setOnClickListener(this);
				forwardButton.setOnClickListener(this);
				
				shuffleButton.setOnClickListener(this);
				loopButton.setOnClickListener(this);
				
				progressBar.setOnSeekBarChangeListener(this);
				
				radioTitleView.setText(null);
				radioSloganView.setText(null);
				radioCoverView.setImageBitmap(null);
				radioTimeView.setText("00:00");
				radioFileInfoView.setText(null);
				radioProgressBar.setThumb(null);
				radioProgressBar.setMax(100);
				radioProgressBar.setProgress(0);
				// The radio bar is disabled and has no change listener, so radio playback is never
				// sought from here.
				radioProgressBar.setEnabled(false);
				radioCoverView.setOnClickListener(this);
				radioPlayStopButton.setOnClickListener(this);
				
				blinkAnimation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
				blinkAnimation.setDuration(500); // duration - half a second
				blinkAnimation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
				blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
				// REVERSE runs alpha 1→0 and then 0→1, so one full blink takes 1000 ms.
				blinkAnimation.setRepeatMode(Animation.REVERSE);

			}
		}
		// Called even with null, so getDevice returns null afterwards and the click, lifecycle and
		// refresh paths all return early.
		super.setDevice(device);
		return view;
	}

	/**
	 * Any host that is not a CHControl leaves control null, and onCreateView then inflates
	 * nothing.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		control = null;
		if (context instanceof CHControl) {
			control = (CHControl) context;
		}
	}

    /**
     * Works in two stages: first the device-panel views, then the player views. A device-panel id
     * runs its action, then matches none of the player ids. A missing UpnpManager stops only the
     * second stage.
     */
    @Override
    public void onClick(View view) {
        if (!attached) {
            return;
        }
        AudioDevice2 device = getDevice();
        if (device == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.deviceI1StatusImageViewPhase) {
            // The can* checks also ensure the Boolean getter is non-null before it is negated;
            // unboxing null would throw.
            if (canTogglePhase(device)) {
                device.setInvertedPhase(!device.getInvertedPhase());
            }
        } else if (id == R.id.deviceI1StatusImageViewMute) {
            if (canToggleMute(device)) {
                // The mute view passes the negation of getDim to setMonitor. The mono view below
                // passes the negation of getOutputEnabled to setRepeatFlag.
                device.setMonitor(!device.getDim());
            }
        } else if (id == R.id.deviceI1StatusImageViewMono) {
            if (canToggleMono(device)) {
                device.setRepeatFlag(!device.getOutputEnabled());
            }
        } else if (id == R.id.deviceI1StatusTextViewVolume) {
            toggleVolumeMode(device);
        } else if (id == R.id.deviceI1StatusTextViewInput) {
            if (canSelectInput(device)) {
                InputPickerDialog.InputPickerDialogs.show(view.getContext(), device, this);
            }
        } else if (id == R.id.deviceI1StatusTextViewTemperature) {
            toggleTemperatureMode(device);
        }
        UpnpManager upnp = getUpnpManager();
        if (upnp == null) {
            return;
        }
        // State is read once, before the branches, so every button acts on the same snapshot.
        PlayState playState = upnp.getConnector().getState();
        if (id == R.id.upnpPlayerCover) {
            TrackDetailsDialog3.TrackDetailsLauncher.showDetails(control, upnp.getConnector().getCurrentItem(), null, true);
        } else if (id == R.id.upnpPlayerImageBackward) {
            // When stopped with nothing selected, skipping backward or forward starts playback
            // through selectCurrentOrFirstAndPlay(false) instead of moving in the list. The play
            // button passes true.
            if (PlayState.STOPPED.equals(playState) && upnp.getBrowserHelper().getCurrent() == null) {
                upnp.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
            } else {
                upnp.getConnector().previous();
            }
        } else if (id == R.id.upnpPlayerImagePlayPause) {
            // STOPPED selects and plays, PAUSED resumes, PLAYING calls pausePlayback, and any
            // other state falls back to pause.
            if (PlayState.STOPPED.equals(playState)) {
                upnp.getBrowserHelper().selectCurrentOrFirstAndPlay(true);
            } else if (PlayState.PAUSED.equals(playState)) {
                upnp.getConnector().resume();
            } else if (PlayState.PLAYING.equals(playState)) {
                upnp.getConnector().pausePlayback();
            } else {
                upnp.getConnector().pause();
            }
        } else if (id == R.id.upnpPlayerImageStop) {
            upnp.getConnector().stopPlayback();
        } else if (id == R.id.upnpPlayerImageForward) {
            if (PlayState.STOPPED.equals(playState) && upnp.getBrowserHelper().getCurrent() == null) {
                upnp.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
            } else {
                upnp.getConnector().next();
            }
        } else if (id == R.id.upnpPlayerImageShuffle) {
            upnp.getBrowserHelper().toggleShuffle();
            // Redraws the loop and shuffle opacity right away rather than waiting for a player
            // callback.
            updateControlAlphas();
        } else if (id == R.id.upnpPlayerImageLoop) {
            upnp.getBrowserHelper().toggleRepeat();
            updateControlAlphas();
        } else if (id == R.id.radioPlayerCover) {
            RadioDetailsDialog.RadioDetailsLauncher.show3(control, upnp.getConnector().getCurrentItem(), null);
        } else if (id == R.id.radioPlayerImagePlayStop) {
            // The radio button has two outcomes: STOPPED and PAUSED both resume, and PLAYING and
            // any other state both pause.
            if (PlayState.STOPPED.equals(playState)) {
                upnp.getConnector().resume();
            } else if (PlayState.PAUSED.equals(playState)) {
                upnp.getConnector().resume();
            } else if (PlayState.PLAYING.equals(playState)) {
                upnp.getConnector().pause();
            } else {
                upnp.getConnector().pause();
            }
        }
    }

    /**
     * Callback from the picker that onClick opens. The chosen Option goes straight to selectTrack
     * on the current device.
     */
    @Override
    public void onInputSelected(Object tag, Option option) {
        if (!attached) {
            return;
        }
        AudioDevice2 device = getDevice();
        if (device == null) {
            return;
        }
        device.selectTrack(option);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceIdentity = null;
        attached = false;
    }

    /**
     * Paired with the removals in onStop. A non-null device means control was set when the view
     * was created, so control is not null-checked here.
     */
    @Override
    public void onStart() {
        super.onStart();
        AudioDevice2 device = getDevice();
        if (device != null) {
            control.addSubscription(device, this);
            control.addDeviceListener(this);
        }
    }

	/**
	 * A null source is treated as applying to this device too. Status is redrawn before the panel
	 * choice is re-evaluated.
	 */
	@Override
	public void onDeviceEvent(Device2 source, int mask, int offset) {
		if (attached) {
			AudioDevice2 device = getDevice();
			if (source == null || source.equals(device)) {
				updateStatus(device);
				scheduleRefresh();
			}
		}
	}

    /**
     * Each call with a stream available flips pendingRefresh. For example, the first call forces
     * the DEVICE panel and the second lets refreshTask choose a player panel again.
     */
    @Override
    public void refreshView() {
        if (attached) {
            AudioDevice2 device = getDevice();
            if (device != null && device.isStreamAvailable()) {
                pendingRefresh = !pendingRefresh;
                scheduleRefresh();
            }
        }
    }

    /**
     * Attaching waits for the bound service; onStarted attaches later otherwise. Clearing
     * pendingRefresh first lets the player panel be chosen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (control != null && control.isServiceBound()) {
            attachDevice();
            pendingRefresh = false;
            scheduleRefresh();
        }
    }

    /**
     * detachDevice hides all panels and drops the connector listener, but attached stays true
     * until onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (attached) {
            detachDevice();
        }
    }

    /**
     * Clearing attached makes player or device callbacks that arrive after unsubscribing do
     * nothing.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioDevice2 device = getDevice();
        if (control != null && device != null) {
            control.removeSubscription(device, this);
            control.removeDeviceListener(this);
        }
        attached = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        control = null;
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser) {
			pendingRefresh = false;
			scheduleRefresh();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		lastSeekProgress = seekBar.getProgress();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	/**
	 * A seek is sent only while PLAYING, with the raw progress value. Progress is in the units
	 * updateNowPlaying uses for max and progress. Otherwise, or if seek returns false, the thumb
	 * snaps back: a drag from 40 to 90 while paused ends at 40.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		UpnpManager upnp = getUpnpManager();
		if (!attached || upnp == null) {
			return;
		}

		PlayState playState = upnp.getConnector().getState();
		boolean seekSuccess = false;
		if (PlayState.PLAYING.equals(playState)) {
			seekSuccess = upnp.getConnector().seek(seekBar.getProgress());
		}

		if (!seekSuccess) {
			seekBar.setProgress(lastSeekProgress);
		}
	}

	/**
	 * A new item cancels any cover wait, because updateNowPlaying refuses to draw while an
	 * unfinished CoverTask exists. Clearing it lets the new item's art be requested.
	 */
	@Override
	public void onItemLoaded(UPNPContentItem item) {
		if (coverTask != null) {
			coverTask.cancel();
			coverTask = null;
		}
		if (attached) {
			refreshNowPlaying();
			scheduleRefresh();
		}
	}

	@Override
	public void onItemChanged(UPNPContentItem item) {
	}

	@Override
	public void onStarted() {
		if (control == null) {
			return;
		}
		attachDevice();
		scheduleRefresh();
	}

	/**
	 * Removing queued refreshTask retries stops a pending cover poll from switching back to a
	 * player panel after detach. The DEVICE panel then replaces the NONE that detachDevice set.
	 */
	@Override
	public void onStopped() {
		if (!attached) {
			return;
		}
		detachDevice();
		handler.removeCallbacks(refreshTask);
		setPanelMode(PanelMode.DEVICE);
	}

	@Override
	public void onStateChanged(PlayState playState) {
		if (!attached) {
			return;
		}
		if (playState == null) {
			return;
		}
		// Clearing both animations first means blinking continues only in the PAUSED case. The
		// radio button shows a stop icon while playing.
		playPauseButton.clearAnimation();
		radioPlayStopButton.clearAnimation();
		switch (playState) {
		case PAUSED:
			playPauseButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.player_play));
			playPauseButton.startAnimation(blinkAnimation);
			radioPlayStopButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.player_play));
			radioPlayStopButton.startAnimation(blinkAnimation);
			break;
		case STOPPED:
			playPauseButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.player_play));
			radioPlayStopButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.player_play));
			break;
		case PLAYING:
			playPauseButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.player_pause));
			radioPlayStopButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.player_stop));
			break;
		default:
			Log.w(TAG, "(" + this + ".onStateChange) dunno what to do with this state");
			break;
		}

		playState.getLabel();
	}

	/**
	 * Redraws the whole now-playing block to update the times. While a CoverTask is counting down,
	 * updateNowPlaying returns early, so the times freeze until it finishes.
	 */
	@Override
	public void onPositionChanged(long currentTime, long totalTime) {
		if (!attached) {
			return;
		}

		refreshNowPlaying();
	}

	/**
	 * True only when the device is not in standby, its dim state is known and the mute settings
	 * allow it. A missing control or settings object gives false.
	 */
	public final boolean canToggleMute(AudioDevice2 device) {
		if (device.isStandby()) {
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
	 * Same pattern as canToggleMute: output control must be visible, the output state known, and
	 * isDevicesMono must allow it.
	 */
	public final boolean canToggleMono(AudioDevice2 device) {
		if (!device.isOutputControlVisible()) {
			return false;
		}
		if (device.getOutputEnabled() == null) {
			return false;
		}
		if (control != null) {
			Settings muteControl = control.getMuteControl();
			if (muteControl != null) {
				return muteControl.isDevicesMono();
			}
		}
		return false;
	}

	/**
	 * Same pattern: the device must not be dimmed, its phase must be known, and isDevicesPhase
	 * must allow it.
	 */
	public final boolean canTogglePhase(AudioDevice2 device) {
		if (device.isDimmed()) {
			return false;
		}
		if (device.getInvertedPhase() == null) {
			return false;
		}
		if (control != null) {
			Settings muteControl = control.getMuteControl();
			if (muteControl != null) {
				return muteControl.isDevicesPhase();
			}
		}
		return false;
	}

	/**
	 * Switches between status byte 4 and whatever restoreStatus brings back. toggleTemperatureMode
	 * does the same with byte 5.
	 */
	public final void toggleVolumeMode(AudioDevice2 device) {
		if (device.isOutputState((byte) 4)) {
			device.restoreStatus();
		} else {
			device.setStatusByte((byte) 4);
		}
	}

	public final void toggleTemperatureMode(AudioDevice2 device) {
		if (device.isOutputState((byte) 5)) {
			device.restoreStatus();
		} else {
			device.setStatusByte((byte) 5);
		}
	}

	/**
	 * Input picking is refused while isOptionReady is true, and otherwise requires a non-null list
	 * of source options.
	 */
	public final boolean canSelectInput(AudioDevice2 device) {
		if (device.isOptionReady()) {
			return false;
		}
		return device.getSourceOptions() != null;
	}

	/**
	 * Null when there is no device or the device has no UPnP manager. Callers treat null as having
	 * no player.
	 */
	private UpnpManager getUpnpManager() {
		AudioDevice2 device = getDevice();
		if (device != null) {
			return device.getUpnpDevice();
		}
		return null;
	}

	/**
	 * Panel decision, checked in order. Not attached or no device does nothing. No manager or
	 * renderer device, or a forced refresh, gives DEVICE. An unpaired or powered-off device, or
	 * one lacking a secondary track or stream, gives DEVICE. No CoverTask yet gives DEVICE. An
	 * unfinished CoverTask polls again. Otherwise the current item decides.
	 */
	public Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			AudioDevice2 device = getDevice();
			if (!attached || device == null) {
				return;
			}
			UpnpManager upnpDevice = getUpnpManager();
			if (upnpDevice == null || upnpDevice.getDevice() == null || pendingRefresh) {
				setPanelMode(PanelMode.DEVICE);
				return;
			}
			if (!device.isPaired() || device.isPowerOff() || !device.hasSecondaryTrack() || !device.isStreamAvailable()) {
				setPanelMode(PanelMode.DEVICE);
			} else if (coverTask == null) {
				setPanelMode(PanelMode.DEVICE);
			} else if (!coverTask.isDone()) {
				// wait for the cover to finish loading before switching panels
				handler.removeCallbacks(refreshTask);
				// Removing the earlier post first keeps at most one retry queued. The whole
				// decision re-runs every 100 ms until the CoverTask counter reaches zero.
				handler.postDelayed(refreshTask, 100L);
			} else {
				UPNPContentItem currentItem = upnpDevice.getConnector().getCurrentItem();
				UPNPContentItem.IDType idType = currentItem != null ? currentItem.getIDType() : null;
                // With no current item, a null ID type is passed to isRadio.
                if (UPNPContentItem.IDType.isRadio(idType)) {
                    setPanelMode(PanelMode.RADIO);
                } else {
                    setPanelMode(PanelMode.RENDERER);
                }
			}
		}
	};

	private void attachDevice() {
		UpnpManager upnpDevice = getUpnpManager();
		if (upnpDevice == null) {
			return;
		}
		// Set before the calls below, because refreshNowPlaying, updateControlAlphas and
		// onStateChanged all return early while attached is false.
		attached = true;
		if (upnpDevice.getDevice() != null) {
			updateControlAlphas();
			refreshNowPlaying();
			onStateChanged(getUpnpManager().getConnector().getState());
			// The connector listener is added only when a renderer device exists. Device status is
			// drawn in either case.
			upnpDevice.getConnector().addListener(this);
		}
		AudioDevice2 device = getDevice();
		updateStatus(device);
	}

	/**
	 * Hides all panels and closes the three dialogs that act on the device or player before
	 * dropping the listener.
	 */
	private void detachDevice() {
		setPanelMode(PanelMode.NONE);
        TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
        RadioDetailsDialog.RadioDetailsLauncher.dismissCurrent();
        InputPickerDialog.InputPickerDialogs.dismissCurrent();
		UpnpManager upnpDevice = getUpnpManager();
		if (upnpDevice == null) {
			return;
		}
		upnpDevice.getConnector().removeListener(this);
	}

	private void refreshNowPlaying() {
		UpnpManager upnpDevice = getUpnpManager();
		if (!attached || upnpDevice == null) {
			return;
		}
		UPNPContentItem currentItem = upnpDevice.getConnector().getCurrentItem();
		// Only the stream metadata from getStream(null) is used. No current item gives null, which
		// draws placeholders.
		ItemMetadata metadata = currentItem != null ? currentItem.getStream(null) : null;
		updateNowPlaying(upnpDevice, metadata);
	}

	/**
	 * Returns false without drawing when not attached, while a CoverTask is unfinished, when no
	 * image loader exists, or when it has just started a cover wait. True means every view was
	 * updated.
	 */
	private boolean updateNowPlaying(UpnpManager upnpDevice, ItemMetadata metadata) {
		if (!attached || upnpDevice == null) {
			return false;
		}
		if (coverTask != null && !coverTask.isDone()) {
			return false;
		}
        ImageLoader loader = control.getPlayer();
		if (loader == null) {
			return false;
		}

		// Placeholder images are the defaults and are replaced only when album art comes back.
		Bitmap coverBitmap = loader.getNotesHuge();
		Bitmap radioBitmap = loader.getRadioHuge();
		String title = null;
		String genre = null;
		String album = null;
		String artist = null;
		String format = null;

		// Three cases. With no metadata, any cover wait is cancelled. With an art URI, the 960x960
		// image is requested. With no art, a finished CoverTask marks the cover as settled, so
		// refreshTask can show a player panel.
		if (metadata == null) {
			if (coverTask != null) {
				coverTask.cancel();
				coverTask = null;
			}
		} else if (metadata.albumArtUri != null) {
			if (coverTask == null || coverTask.isDone()) {
				final ItemMetadata stream = metadata;
				BitmapDrawable drawable = loader.requestAsync(new ImageRequest(stream.albumArtUri, 960, 960), new ImageLoader.LoadCallback() {
                    @Override
                    public void onLoaded(final ImageRequest request, final CachedBitmap bitmap) {
                        if (coverTask != null) {
                            coverTask.cancel();
                        }
                        String name = request.getName();
                        // Only a failed load of this exact URI clears coverUri, so the redraw
                        // below does not request the image again. A mismatched load keeps the
                        // URI.
                        if (name != null && name.equals(stream.albumArtUri) && bitmap == null) {
                            stream.albumArtUri = null;
                        }
                        // The redraw runs after cancel has zeroed the counter, so it is not
                        // blocked, and it requests the URI again. A non-null drawable then
                        // replaces the placeholders; otherwise they stay.
                        updateNowPlaying(upnpDevice, stream);
                        scheduleRefresh();
                    }
                }, true);
                // A drawable returned at once is used for both panels. A zero-count CoverTask then
                // records that the cover is settled.
                if (drawable != null) {
                    coverBitmap = drawable.getBitmap();
                    radioBitmap = drawable.getBitmap();
                    coverTask = new CoverTask();
                } else if (coverTask == null) {
                    // No image yet: a three-tick CoverTask redraws when it runs out, unless the
                    // loader callback cancels it first. Returning false leaves the views as they
                    // are until then.
                    coverTask = new CoverTask(new CompletionCallback() {
                        @Override
                        public void onFinished() {
                            updateNowPlaying(upnpDevice, stream);
                            scheduleRefresh();
                        }
                    });
                    handler.post(coverTask);
                    return false;
				}
			}
		} else if (coverTask == null) {
			coverTask = new CoverTask();
			scheduleRefresh();
		}

		// Only metadata with a title fills artist, album and genre, taking the first artist and
		// genre. Without a title, the unknown-title string is shown and the placeholders override
		// any loaded cover.
		if (metadata != null) {
			if (metadata.title != null) {
				title = metadata.title;
				if (metadata.artists != null) {
					artist = metadata.artists.get(0);
				}
				album = metadata.album;
				if (metadata.genres != null) {
					genre = metadata.genres.get(0);
				}
			} else {
				title = control.getResources().getString(R.string.upnpUnknownTitle);
				coverBitmap = loader.getNotesHuge();
				radioBitmap = loader.getRadioHuge();
			}
			AudioDevice2 device = getDevice();
			String codec = device != null ? device.getDeviceName() : null;
			// Format details are joined with " | ", and the device name is passed as the codec
			// argument.
			format = ItemMetadata.formatInfo(metadata, " | ", codec);
		} else {
			coverBitmap = loader.getNotesHuge();
			radioBitmap = loader.getRadioHuge();
		}

		titleView.setText(title);
		artistView.setText(artist);
		if (albumView != null) {
			albumView.setText(album);
		}
		if (genreView != null) {
			genreView.setText(genre);
		}
		playerCover.setImageBitmap(coverBitmap);
		fileInfoView.setText(format);

		// One Duration formatter is reused; setSeconds returns it for chaining. Duration and
		// position are cast to int for the bar's max and progress.
		long duration = upnpDevice.getConnector().getDuration();
		long position = upnpDevice.getConnector().getPosition();
        Duration formatter = new Duration();
		currentTimeView.setText(formatter.setSeconds(Long.valueOf(position)).toString());
		durationView.setText(formatter.setSeconds(Long.valueOf(duration)).toString());
		progressBar.setMax((int) duration);
		progressBar.setProgress((int) position);
		
		// The radio panel reuses the title, shows the artist as its slogan and shows only the
		// current time, without duration or progress.
		radioTitleView.setText(title);
		radioSloganView.setText(artist);
		radioCoverView.setImageBitmap(radioBitmap);
		radioFileInfoView.setText(format);
		radioTimeView.setText(formatter.setSeconds(Long.valueOf(position)).toString());
		return true;
	}

	/**
	 * Active modes are drawn at full opacity and inactive ones at 0.625.
	 */
	private void updateControlAlphas() {
		UpnpManager upnpDevice = getUpnpManager();
		if (!attached || upnpDevice == null) {
			return;
		}

		if (upnpDevice.getBrowserHelper().isRepeat()) {
			loopButton.setAlpha(1f);
		} else {
			loopButton.setAlpha(0.625f);
		}

		if (upnpDevice.getBrowserHelper().isShuffle()) {
			shuffleButton.setAlpha(1f);
		} else {
			shuffleButton.setAlpha(0.625f);
		}
	}

	/**
	 * Runs refreshTask synchronously instead of posting it. Removing callbacks first drops any
	 * queued 100 ms retry, so the fresh decision replaces it.
	 */
	private void scheduleRefresh() {
		AudioDevice2 audioDevice = getDevice();
		if (!attached || audioDevice == null) {
			return;
		}
		handler.removeCallbacks(refreshTask);
		refreshTask.run();
	}

	public final void setPanelMode (PanelMode mode) {
	    // Current visibilities are the starting values. Each case then assigns all four.
	    int messageMode = messageLayout.getVisibility();
	    int deviceMode = deviceLayout.getVisibility();
	    int playerMode = rendererLayout.getVisibility();
	    int  radioMode = radioLayout.getVisibility();

	    switch (mode) {
	        case NONE:
	                messageMode = View.GONE;
	                deviceMode = View.GONE;
	                playerMode = View.GONE;
	                radioMode = View.GONE;
	                break;
	        case TEXT:
	                messageMode = View.VISIBLE;
	                deviceMode = View.GONE;
	                playerMode = View.GONE;
	                radioMode = View.GONE;
	                break;
	        case DEVICE:
	                messageMode = View.GONE;
	                deviceMode = View.VISIBLE;
	                playerMode = View.GONE;
	                radioMode = View.GONE;
	                break;
	        case RENDERER:
	            messageMode = View.GONE;
	            deviceMode = View.GONE;
	            playerMode = View.VISIBLE;
	            radioMode = View.GONE;
	            break;
	        case RADIO:
	            messageMode = View.GONE;
	            deviceMode = View.GONE;
	            playerMode = View.GONE;
	            radioMode = View.VISIBLE;
	            break;
	    }

	    // Visibility is written only when it changes, leaving unchanged layouts alone.
	    if (messageMode != messageLayout.getVisibility()) {
	        messageLayout.setVisibility(messageMode);
	    }
        if (deviceMode != deviceLayout.getVisibility()) {
            deviceLayout.setVisibility(deviceMode);
        }
	    if (playerMode != rendererLayout.getVisibility()) {
	        rendererLayout.setVisibility(playerMode);
	    }
        if (radioMode != radioLayout.getVisibility()) {
            radioLayout.setVisibility(radioMode);
        }

		// Only the title in the visible player panel is marked selected. Both are unselected for
		// NONE, TEXT and DEVICE.
		radioTitleView.setSelected(radioMode == View.VISIBLE);
		titleView.setSelected(playerMode == View.VISIBLE);
	}

    /**
     * Needs a non-null device and control. Each indicator is hidden (alpha 0) when its value is
     * null. Otherwise an opacity level shows its state: for phase, 1 when inverted and not dimmed,
     * 0.625 when inverted and dimmed, 0.125 when not inverted.
     */
    public final void updateStatus(AudioDevice2 device) {
        frequencyView.setText(device.getQualityLabel());
		if (device.getQualityLabel() == null) {
			frequencyView.setTextColor(frequencyView.getTextColors().withAlpha(0));
		} else {
			frequencyView.setTextColor(frequencyView.getTextColors().withAlpha(255));
		}

        Boolean inverted = device.getInvertedPhase();
        if (inverted == null) {
            phaseButton.setAlpha(0);
        } else if (inverted) {
            if (!device.isDimmed()) {
                phaseButton.setAlpha(1f);
            } else {
                phaseButton.setAlpha(0.625f);
            }
        } else {
            phaseButton.setAlpha(0.125f);
        }

        // The mono view also switches its drawable: the stereo icon at 0.125 when false, the mono
        // icon at full opacity when true.
        Boolean monoChannel = device.getOutputEnabled();
        if (monoChannel == null) {
            monoButton.setAlpha(0);
        } else if (!monoChannel) {
            monoButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_stereo));
            monoButton.setAlpha(0.125f);
        } else {
            monoButton.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.channel_mono));
            monoButton.setAlpha(1f);
        }

        Boolean dimState = device.getDim();
        if (dimState == null) {
            muteButton.setAlpha(0);
        } else if (dimState) {
            if (!device.isStandby()) {
                muteButton.setAlpha(1f);
            } else {
                muteButton.setAlpha(0.625f);
            }
        } else {
            muteButton.setAlpha(0.125f);
        }

        volumeView.setText(device.getGainText());
		// Volume text alpha: 0 when getMuted is null, 255 when not playing, 160 when playing.
		if (device.getMuted() == null) {
			volumeView.setTextColor(volumeView.getTextColors().withAlpha(0));
		} else if (!device.isPlaying()) {
			volumeView.setTextColor(volumeView.getTextColors().withAlpha(255));
		} else {
			volumeView.setTextColor(volumeView.getTextColors().withAlpha(160));
		}

        Option trackInfo = device.getCurrentTrackInfo();
        if (trackInfo == null) {
            inputView.setText(control.getResources().getString(R.string.status_input_unavailable));
        } else {
            inputView.setText(trackInfo.getText());
        }

		// Input text alpha: 255 with a secondary track, power on and not muted; 160 when muted; 32
		// without a secondary track or when powered off.
		if (device.hasSecondaryTrack() && !device.isPowerOff()) {
			if (!device.isMuted()) {
				inputView.setTextColor(inputView.getTextColors().withAlpha(255));
			} else {
				inputView.setTextColor(inputView.getTextColors().withAlpha(160));
			}
		} else {
			inputView.setTextColor(inputView.getTextColors().withAlpha(32));
		}

		// The locked icon is used only when the power status is true and the device is not powered
		// off. The lock is hidden when the status is null or the device is off.
		if (device.getPowerStatus() == null || !device.getPowerStatus() || device.isPowerOff()) {
			lockView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_unlocked));
		} else {
			lockView.setImageDrawable(ContextCompat.getDrawable(control, R.drawable.status_locked));
		}

		if (device.getPowerStatus() == null || device.isPowerOff()) {
			lockView.setAlpha(0);
		} else if (device.getPowerStatus() && !device.isPowerOff()) {
			lockView.setAlpha(1f);
		} else {
			lockView.setAlpha(1f);
		}

		clockView.setText(device.getFormatLabel());
		if (device.getFormatLabel() == null) {
			clockView.setTextColor(clockView.getTextColors().withAlpha(0));
		} else {
			clockView.setTextColor(clockView.getTextColors().withAlpha(255));
		}
		powerView.setText(device.getStatusText());
        temperatureView.setText(device.getTemperatureText());

		// The first matching access scope picks the message. Under WEB scope, a firmware updater
		// setting of 2 swaps in the no-key text. When nothing matches, the view is hidden.
		String status = null;
		if (device.matchesScope(Device2.AccessScope.APP)) {
            status = getString(R.string.status_update_web);
		} else if (device.matchesScope(Device2.AccessScope.KEY)) {
            status = getString(R.string.status_update_key);
		} else if (device.matchesScope(Device2.AccessScope.WEB)) {
            status = getString(R.string.status_update_web);
			if (control != null && control.getMuteControl() != null && control.getMuteControl().getDevicesFirmwareUpdater() == 2) {
                status = getString(R.string.status_update_no_key);
			}
        } else if (device.hasSecondFlag()) {
            status = getString(R.string.status_update_app);
		}

		if (status != null) {
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(status);
		} else {
			statusView.setVisibility(View.GONE);
			statusView.setText(R.string.status_update_web);
		}
	}

	/**
	 * Called once when a CoverTask's counter runs out without being cancelled.
	 */
	public interface CompletionCallback {
		void onFinished();
	}

	/**
	 * Countdown on the shared handler. The no-argument form starts at zero, so it is already done
	 * and only marks the cover as settled. The callback form starts at 3: the first run leaves 2
	 * and reposts after 1000 ms, the next leaves 1, and the third reaches 0 and calls the
	 * callback, about 2 s after the first run.
	 */
	public class CoverTask implements Runnable {
		public int remaining;
		public CompletionCallback callback;

		public CoverTask() {
			this.remaining = 0;
			this.callback = null;
		}

		public CoverTask(CompletionCallback callback) {
			remaining = 3;
			this.callback = callback;
		}

		/**
		 * Zeroing the counter makes isDone true at once and removes queued ticks, so the callback
		 * is not called.
		 */
		public void cancel() {
			remaining = 0;
			handler.removeCallbacks(this);
		}

		public final boolean isDone() {
			return remaining == 0;
		}

		@Override
		public void run() {
			Log.i(TAG, "(" + this + ".mCoverTask) counter: " + remaining);
			remaining -= 1;
			if (remaining > 0) {
                handler.postDelayed(this, 1000L);
			} else {
				if (callback != null) {
					callback.onFinished();
				}
			}
		}
	}

}
