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

import app.player.config.Settings;
import device2.Device2;
import device2.DeviceSettings3;
import app.browse.task.Duration;

/**
 * Status and transport panel for the one device named by the "deviceIdentity" argument. Receives
 * device events from the CHControl host while started and forwards view clicks to that device's
 * controller.
 */
public class D1StatusFragment extends DeviceControlFragment implements View.OnClickListener,
        View.OnLongClickListener, TrackPickerDialog.OnTrackSelectedListener,
        CHService.OnCHDeviceListener, LayerPickerDialog.LayerListener {
    public TextView layerText;
    public TextView channelsText;
    public TextView totalText;
    public ImageView muteIcon;
    public TextView repeatText;
    public TextView trackText;
    public ImageView statusIcon;
    public TextView timeText;
    /**
     * Set only when the deviceIdentity argument resolved to a controller.
     */
    public String deviceId;
    public ImageView lockIcon;
    public TextView sampleRateText;
    public ImageView powerIcon;
    public ImageView phaseIcon;
    public TextView updateText;
    /**
     * True only between onStart and onStop, and only when a device listener was registered.
     */
    public boolean listening;

    /**
     * Host activity; non-null only between onAttach and onDetach, and only when the host is a
     * CHControl.
     */
    public CHControl control;

    public TextView fileInfo;
    public ImageView layerIcon;
    public ImageView backwardIcon;
    public ImageView pauseIcon;
    public ImageView ejectIcon;
    public ImageView forwardIcon;
    public ImageView loopIcon;

    /**
     * Can the device be muted right now?
     *
     * @param controller Device to check
     * @return Boolean; true if muting is available, false if not
     */
    public final boolean isMuteAvailable(DeviceSettings3 controller) {
        // No new mute toggle is accepted while a previous mute change is still pending.
        if(controller.isFlagM()) { // a mute change is still pending
            return false;
        }

        // if the mute state is unknown, return false
        if(controller.getDim() == null) {
            return false;
        }

        // get mute controller
        Settings mute = null;
        if(control != null) {
            mute = control.getMuteControl();
        }

        // check if the option is available and return
        if(mute != null) {
            // Availability follows the activity's mute settings; with no attached CHControl muting
            // is never available.
            return mute.isDevicesMute();
        }

        // if no mute controller exist, return false
        return false;
    }

    /**
     * Can the absolute phase be changed right now?
     *
     * @param controller Device to check
     * @return Boolean; true if absolute phase is available, false if not
     */
    public final boolean isPhaseAvailable(DeviceSettings3 controller) {
        if(controller.isSecondInverted()) { // a phase change is still pending
            return false;
        }

        // if the phase state is unknown, return false
        if(controller.getInvertedPhase() == null) {
            return false;
        }

        // get mute controller
        Settings mute = null;
        if(control != null) {
            mute = control.getMuteControl();
        }

        // check if the option is available and return
        if(mute != null) {
            // Phase availability is read from the same mute settings object as mute availability.
            return mute.isDevicesPhase();
        }

        // if no mute controller exist, return false
        return false;
    }

    /**
     * Time mode cannot be toggled in transport state 1 or 9; every other state, including unlisted
     * ones, allows it. State 1 is handled as no disc in refreshDisplay, and 9 is the state drawn
     * with the stop icon.
     */
    public final boolean canToggleTimeMode(DeviceSettings3 controller) {
        boolean canToggle = true;
        int transport = controller.getDisplayMode();
        if(transport == 1) {
            canToggle = false;
        } else if(transport == 9) {
            canToggle = false;
        }
        return canToggle;
    }

    /**
     * Display updates go through refreshDisplay; this override does nothing.
     */
    @Override
    public void refreshView() {
    }

    /**
     * Any host other than CHControl leaves control null, which makes onCreateView return no view.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // only keep the context if it is the CHControl activity
        control = null;
        if(context instanceof CHControl) {
            control = (CHControl) context;
        }

    }

    @Override
    public void onClick(View view) {
        if(!listening) {
            return;
        }

        DeviceSettings3 controller = super.getController();
        if(controller == null) {
            return;
        }

        int id = view.getId();

        if(id== R.id.deviceD1StatusImageViewMute) {
            if(this.isMuteAvailable(controller)) {
                // getMute() is not null here because isMuteAvailable returns false for an unknown
                // mute state, so the unboxing holds.
                boolean muted = controller.getDim();
                controller.setMonitor(!muted);
            }
        } else if(id== R.id.deviceD1StatusTextViewTrack) {
            // The track picker opens only when the disc reports tracks; with zero the click is
            // ignored.
            if(controller.getValue2() > 0) {
                TrackPickerDialog.TrackPickerHolder.show(this.control,
                        controller.getValue2(), this);
            }
        } else if(id== R.id.deviceD1StatusTextViewTime) {
            if(this.canToggleTimeMode(controller)) {
                controller.toggleTimeInfo();
            }
        } else if(id== R.id.deviceD1StatusImageViewPhase) {
            if(this.isPhaseAvailable(controller)) {
                // getPhase() is not null here because isPhaseAvailable returns false for an
                // unknown phase.
                boolean phase = controller.getInvertedPhase();
                controller.setInvertedPhase(!phase);
            }
        } else if(id == R.id.diskPlayerImageLayer) {
            // The layer picker opens only with two or more layers; refreshDisplay draws the layer
            // icon at full opacity under the same rule.
            if(controller.getSelectedCount() >= 2) {
                LayerPickerDialog.LayerPickerHolder.show(this.control,
                        controller.getSelectedLayerNames(), controller.getSelectedIndex(), this);
            }
        } else if(id == R.id.diskPlayerImageBackward) {
            controller.sendOutputQuery();
        } else if(id == R.id.diskPlayerImagePlay) {
            controller.sendInfoRequest();
        } else if(id == R.id.diskPlayerImagePause) {
            controller.sendOptionsRequest();
        } else if(id == R.id.diskPlayerImageStop) {
            controller.sendDisplayQuery();
        } else if(id == R.id.diskPlayerImageForward) {
            controller.sendNetworkQuery();
        } else if(id == R.id.diskPlayerImageEject) {
            // An open tray is always closed on a click; a closed tray opens only if either eject
            // capability is reported, otherwise the click does nothing.
            if(controller.isDisplayModeOneOrTwo()) {
                controller.sendTimeQuery();
            } else if(controller.isDisplayModeFour() || controller.isDisplayModeThree()) {
                controller.sendStatusQuery();
            }
        } else if(id == R.id.diskPlayerImageLoop) {
            controller.sendMode1Toggle();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts with no device and not listening; onCreateView and onStart set them.
        super.onCreate(savedInstanceState);

        deviceId = null;
        listening = false;
    }

    @Override
    public void onDeviceEvent(Device2 device, int event, int data) {
        // always check if the Fragment is in the "listening" state before any action
        boolean ok = this.listening;
        // A null device is treated as an event for every device and always refreshes; an event for
        // any other device is ignored. Events arriving before onStart or after onStop are dropped
        // because listening is false then.
        if(ok) { // first check the event target against active device
            DeviceSettings3 ctrl = super.getController();
            if(device != null) {
                if(!device.equals(ctrl)) {
                    return;
                }
            }

            refreshDisplay(ctrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DeviceSettings3 controller = null;

        // reset the device identity
        deviceId = null;

        View fragment_view = null;
        // Views are built only when the host is CHControl and the deviceIdentity argument resolves
        // to a controller; otherwise no view is returned and deviceId stays null.
        if(this.control != null && getArguments() != null) {
            String tmp_id  = getArguments().getString("deviceIdentity");
            controller = findController(this.control, tmp_id);
            if(controller != null) {
                deviceId = tmp_id;

                // create the view based on the fragment layout
                fragment_view = LayoutInflater.from(this.control)
                        .inflate(R.layout.device_d1_status_fragment_v0102, container, false);

                // Connect the views to their corresponding View-Type variables
                layerText = fragment_view.findViewById(R.id.deviceD1StatusTextViewLayer);
                channelsText = fragment_view.findViewById(R.id.deviceD1StatusTextViewChannels);
                totalText = fragment_view.findViewById(R.id.deviceD1StatusTextViewTotal);
                muteIcon = fragment_view.findViewById(R.id.deviceD1StatusImageViewMute);
                muteIcon.setOnClickListener(this);

                repeatText = fragment_view.findViewById(R.id.deviceD1StatusTextViewRepeat);

                trackText = fragment_view.findViewById(R.id.deviceD1StatusTextViewTrack);
                trackText.setOnClickListener(this);

                statusIcon = fragment_view.findViewById(R.id.deviceD1StatusImageViewStatus);

                timeText = fragment_view.findViewById(R.id.deviceD1StatusTextViewTime);
                timeText.setOnClickListener(this);

                lockIcon = fragment_view.findViewById(R.id.deviceD1StatusImageViewLock);
                sampleRateText = fragment_view
                        .findViewById(R.id.deviceD1StatusTextViewFS);

                powerIcon = fragment_view.findViewById(R.id.deviceD1StatusImageViewPower);
                phaseIcon = fragment_view.findViewById(R.id.deviceD1StatusImageViewPhase);
                phaseIcon.setOnClickListener(this);

                updateText = fragment_view.findViewById(R.id.d1StatusDeviceLayoutTextView);

                // connect player control views
                fileInfo = fragment_view.findViewById(R.id.diskPlayerFileInfo);

                layerIcon = fragment_view.findViewById(R.id.diskPlayerImageLayer);
                // Starts with the empty-disc picture until the first refreshDisplay sets the real
                // layer.
                layerIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                        R.drawable.player_cd_none));
                layerIcon.setOnClickListener(this);
                backwardIcon = fragment_view.findViewById(R.id.diskPlayerImageBackward);
                backwardIcon.setOnClickListener(this);
                backwardIcon.setOnLongClickListener(this);
                ImageView playIcon = fragment_view.findViewById(R.id.diskPlayerImagePlay);
                playIcon.setOnClickListener(this);
                playIcon.setOnLongClickListener(this);
                pauseIcon = fragment_view.findViewById(R.id.diskPlayerImagePause);
                pauseIcon.setOnClickListener(this);
                ImageView stopIcon = fragment_view.findViewById(R.id.diskPlayerImageStop);
                stopIcon.setOnClickListener(this);
                forwardIcon = fragment_view.findViewById(R.id.diskPlayerImageForward);
                forwardIcon.setOnClickListener(this);
                forwardIcon.setOnLongClickListener(this);
                ejectIcon = fragment_view.findViewById(R.id.diskPlayerImageEject);
                ejectIcon.setOnClickListener(this);
                loopIcon = fragment_view.findViewById(R.id.diskPlayerImageLoop);
                loopIcon.setOnClickListener(this);
            }
        }

        // Called even when no controller was found, so a missing or unknown deviceIdentity clears
        // the device; the returned view is then null and every later handler sees no controller.
        super.setDevice(controller);

        return fragment_view;
    }

    @Override
    public void onDetach() {
        // Cleared on detach so later handlers do not reach a detached activity.
        super.onDetach();

        // activity reference is invalid, clear it to prevent attempted use
        control = null;
    }

    @Override
    public boolean onLongClick(View view) {
        boolean handled = false;

        DeviceSettings3 controller = super.getController();
        if(controller != null) {
            int id = view.getId();
            // A long click on backward, forward or play opens the track picker instead; with no
            // tracks it returns false and leaves the long click unconsumed.
            if (id == R.id.diskPlayerImageBackward ||
                    id == R.id.diskPlayerImageForward ||
                    id == R.id.diskPlayerImagePlay) {
                if (controller.getValue2() > 0) {
                    TrackPickerDialog.TrackPickerHolder.show(this.control,
                            controller.getValue2(), this);
                    handled = true;
                }
            }
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Picker dialogs are dismissed only while listening, which holds only when this fragment
        // had a controller to open them for.
        if(this.listening) {
            LayerPickerDialog.LayerPickerHolder.dismissCurrent();
            TrackPickerDialog.TrackPickerHolder.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh the display once the service is bound
        if(this.control != null && this.control.isServiceBound()) {
            // No refresh happens here until the service is bound.
            final DeviceSettings3 ctrl = super.getController();
            if(ctrl != null) {
                refreshDisplay(ctrl);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered only when onCreateView set a controller; listening records
        // that, so onStop removes exactly what was added, and onClick and onDeviceEvent ignore
        // input while it is false.
        if(super.getController() != null) {
            this.control.addDeviceListener(this);
            listening = true; // flag that we are actively connected to the controller listener
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removal happens only if onStart registered the listener; the flag is cleared afterwards
        // in every case.
        if(listening) {
            if(super.getController() != null) {
                this.control.removeDeviceListener(this);
            }
        }

        listening = false; // clear listener control flag
    }

    @Override
    public void onTrackSelected(int track) {
        DeviceSettings3 controller = super.getController();
        if(controller != null) {
            controller.sendOutputSelect(track);
        }
    }

    @Override
    public void onItemPicked(int item) {
        DeviceSettings3 controller = super.getController();
        if(controller != null) {
            int[] layers = controller.getSelectedOutputs();
            // The picked item is an index into getLayers(); an index past the end is ignored. The
            // byte cast keeps only the low 8 bits of the layer value.
            if(item < layers.length) {
                controller.sendSelector((byte)layers[item]);
            }
        }
    }


    /**
     * Redraws every status view from the controller state. Needs the views from onCreateView and
     * an attached CHControl, since both are used without null checks. Transport state 1 is handled
     * as no disc throughout.
     */
    public final void refreshDisplay(DeviceSettings3 controller) {

        // retrieve the main status components from the controller
        int transport = controller.getDisplayMode();

        // check mute
        if(Boolean.TRUE.equals(controller.getDim())) { // in mute mode?
            this.muteIcon.setAlpha(1.0f);
        } else {
            this.muteIcon.setAlpha(0.125f);
        }

        // check if any players are available
        if(!controller.isFlagQ()) {

            // set layer to not available
            this.layerIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                    R.drawable.player_cd_none));
            // Without a player, every disc field is shown in its empty state and dimmed.
            this.layerIcon.setAlpha(0.125f);
            this.layerText.setText(R.string.status_d1_layer_none);
            this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(32)); // almost invisible color
            this.channelsText.setText(R.string.status_d1_channels_dm); // zero-state for the channel count
            this.channelsText.setTextColor(this.channelsText.getTextColors().withAlpha(32)); // almost invisible color

            // no layer available, set total to not available
            this.totalText.setTextColor(this.totalText.getTextColors().withAlpha(32));

            // loop state is zero off state
            loopIcon.setAlpha(0.125f);

            // repeat mode zero out
            this.repeatText.setText(R.string.status_d1_repeat_none);
            this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(32)); // almost invisible color

            // track none
            this.trackText.setText(R.string.status_d1_track_none);
            this.trackText.setTextColor(this.trackText.getTextColors().withAlpha(32)); // almost invisible color

            // set state icon to animate when searching
            if(controller.isHighBitSet()) {
                // Starting only when no animation is attached keeps repeated refreshes from
                // restarting the blink; it keeps running until a later refresh clears it.
                if (this.statusIcon.getAnimation() == null) {
                    statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                            R.drawable.player_play));
                    // make the status icon fully opaque since it may have been hidden before
                    this.statusIcon.setAlpha(1.0f);

                    // configure the fade animation
                    Animation fadeIt;
                    // Fades from transparent to opaque in 666 ms and reverses forever, so one full
                    // blink cycle takes 1332 ms.
                    fadeIt = new AlphaAnimation(0.0f, 1.0f);
                    fadeIt.setDuration(666);
                    fadeIt.setRepeatMode(Animation.REVERSE);
                    fadeIt.setRepeatCount(Animation.INFINITE);

                    // set new animation
                    this.statusIcon.startAnimation(fadeIt);
                }
            } else {
                // When not searching, the icon is hidden and any running blink is stopped.
                this.statusIcon.setAlpha(0.0f);
                // clear the status icon animation if any
                if (this.statusIcon.getAnimation() != null) {
                    this.statusIcon.clearAnimation();
                }
            }

            // time to show not searching
            this.timeText.setText(R.string.status_d1_time_zero);

            // with the tray open, show the time zero out state in almost invisible color
            if(controller.isDisplayModeOneOrTwo()) {
                // An open tray shows a dimmed zero time without starting a blink; a closed tray
                // blinks the zero time at full color.
                this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(32)); // almost invisible color
            } else { // otherwise blink the time text in regular color

                // only start the animation if the time text is not animating yet
                if (this.timeText.getAnimation() == null) {
                    // Full color is set only when a new blink starts; a blink already running
                    // keeps its current color.
                    this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));

                    // configure the fade animation
                    Animation fadeIt = new AlphaAnimation(0.0f, 1.0f);
                    fadeIt.setDuration(666);
                    fadeIt.setStartOffset(20);
                    fadeIt.setRepeatMode(Animation.REVERSE);
                    fadeIt.setRepeatCount(Animation.INFINITE);

                    // set new animation
                    this.timeText.startAnimation(fadeIt);
                }
            }
        }

        // player available
        else {
            // check layer
            switch(controller.getChannelMode()) {
                case 1:
                    // set layer to multi-channel SACD
                    this.layerIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                            R.drawable.player_sacd_multi));
                    this.layerText.setText(R.string.status_d1_layer_sacd);
                    this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(255));
                    this.channelsText.setText(R.string.status_d1_channels_dm);

                    // turn on or off channel type based on actual value
                    if (controller.isFlagR()) { // does this layer contain DM content?
                        this.channelsText.setTextColor(this.channelsText.getTextColors().withAlpha(255)); // full bright color
                    } else { // no, this layer does not include DM
                        this.channelsText.setTextColor(this.channelsText.getTextColors().withAlpha(32)); // almost invisible color
                    }
                    break;

                case 2:
                    this.layerIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                            R.drawable.player_sacd_stereo));
                    this.layerText.setText(R.string.status_d1_layer_sacd);
                    this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(255));
                    this.channelsText.setText(R.string.status_d1_channels_dm);
                    this.channelsText.setTextColor(this.channelsText.getTextColors().withAlpha(32)); // almost invisible color
                    break;

                case 3:
                    this.layerIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                            R.drawable.player_cd_stereo));
                    this.layerText.setText(R.string.status_d1_layer_cd);
                    this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(255));
                    this.channelsText.setText(R.string.status_d1_channels_dm);
                    this.channelsText.setTextColor(this.channelsText.getTextColors().withAlpha(32)); // almost invisible color
                    break;

                default:
                    // default is DM with un-known/un-available layer
                    this.layerIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                            R.drawable.player_cd_none));
                    this.layerText.setText(R.string.status_d1_layer_sacd);
                    // An unknown layer value hides the layer text completely with alpha 0, unlike
                    // the alpha 32 used for the other empty states.
                    this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(0));
                    this.channelsText.setText(R.string.status_d1_channels_dm);
                    this.channelsText.setTextColor(this.channelsText.getTextColors().withAlpha(32)); // almost invisible color
                    break;
            }

            // set the layer alpha based on the number of layers
            if(controller.getSelectedCount() >= 2) {
                // Mid opacity 0.625 marks a single-layer disc, where a click on the layer icon
                // opens no picker.
                this.layerIcon.setAlpha(1.0f);
            } else {
                this.layerIcon.setAlpha(0.625f);
            }

            // add in the total playback mode
            this.totalText.setText(R.string.status_d1_total);
            // Total mode lights only when a disc is present; in transport state 1 it stays dimmed
            // even if total mode is on.
            if(controller.isHighFlag() && transport != 1) {
                this.totalText.setTextColor(this.totalText.getTextColors().withAlpha(255));
            } else {
                this.totalText.setTextColor(this.totalText.getTextColors().withAlpha(32)); // almost invisible color
            }

            // Transport state 1 dims the loop icon, states 11 through 32 show it fully, and every
            // other state uses the mid opacity 0.625.
            if(transport == 1) {
                this.loopIcon.setAlpha(0.125f);
            } else if(transport >= 11 && transport <= 32) {
                this.loopIcon.setAlpha(1.0f);
            } else {
                this.loopIcon.setAlpha(0.625f);
            }

            // add in the repeat mode
            if(transport == 1) { // when there is no disc, the 'repeat' value is invalid
                this.repeatText.setText(R.string.status_d1_repeat_none);
                this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(32)); // almost invisible color
            } else {
                // Repeat values other than 0, 1 and 2 leave the previous text and color unchanged.
                switch(controller.getMode1()) {
                    case 0:
                        this.repeatText.setText(R.string.status_d1_repeat_none);
                        this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(32)); // almost invisible color
                        break;

                    case 2:
                        this.repeatText.setText(R.string.status_d1_repeat_disc);
                        this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(255));
                        break;

                    case 1:
                        this.repeatText.setText(R.string.status_d1_repeat_track);
                        this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(255));
                        break;
                }
            }

            // add in the track information if any
            if(controller.getValue1() > 0) {
                // the displayed track number is capped at 99
                this.trackText.setText(String.format(Locale.US, "%d",
                        Math.min(controller.getValue1(), 99)));
                // A track of 120 is therefore shown as "99"; Locale.US keeps the digits ASCII
                // whatever the device language.
                this.trackText.setTextColor(this.trackText.getTextColors().withAlpha(255));

                // check if the requested track is not synced yet
                if(controller.isSelectorHigh()) {
                    // The track number blinks while isTrackPending() is true and stops on the
                    // first refresh after it turns false.
                    if (this.trackText.getAnimation() == null) {
                        // configure the fade animation
                        Animation fadeIt = new AlphaAnimation(0.0f, 1.0f);
                        fadeIt.setDuration(666);
                        fadeIt.setStartOffset(20);
                        fadeIt.setRepeatMode(Animation.REVERSE);
                        fadeIt.setRepeatCount(Animation.INFINITE);

                        // set new animation
                        this.trackText.startAnimation(fadeIt);
                    }
                } else {
                    // if the track number is synced, clear any animation
                    this.trackText.clearAnimation();
                }
            } else {
                this.trackText.setText(R.string.status_d1_track_none);
                this.trackText.setTextColor(this.trackText.getTextColors().withAlpha(32)); // almost invisible color
                this.trackText.clearAnimation();
            }

            // set the 'searching' icon state
            if(controller.isDisplayModeOneOrTwo()) {
                // hide the status icon while the tray is open
                this.statusIcon.setAlpha(0.0f);
                // The blink is stopped as well as hidden, so it does not resume when the tray
                // closes until a refresh starts it again.
                this.statusIcon.clearAnimation();
            } else {
                // The labelled block lets transport state 1 skip both the opacity reset and the
                // blink logic below; every other path falls through and ends with a fully opaque
                // icon.
                statusUpdate:
                {
                    // Skip direction wins over searching, and searching wins over the transport
                    // state, so a skip in progress always shows a skip arrow whatever the
                    // transport reports.
                    if (controller.getMode2() == 2) { // skipping backward?
                        this.statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                R.drawable.player_skip_backward));
                    } else if (controller.getMode2() == 1) { // skipping forward?
                        this.statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                R.drawable.player_skip_forward));
                    } else if (controller.isHighBitSet()) { // is searching right now?
                        this.statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                R.drawable.player_play));
                    } else {
                        // check transport mode to provide visual feedback
                        switch (transport) {
                            case 1: // no disc: hide the icon and skip the animation below
                                this.statusIcon.setAlpha(0.0f);
                                this.statusIcon.clearAnimation();
                                break statusUpdate;
                            case 4:
                                statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                        R.drawable.player_play));
                                break;
                            case 5:
                                statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                        R.drawable.player_pause));
                                break;
                            case 7:
                                statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                        R.drawable.player_play));
                                break;
                            case 8:
                                statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                        R.drawable.player_pause));
                                break;
                            case 9:
                                statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                        R.drawable.player_stop));
                                break;
                            case 11:
                            case 12:
                                statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                        R.drawable.player_play));
                                break;
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                                statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                        R.drawable.player_play));
                                break;
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                            case 31:
                            case 32:
                                statusIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                                        R.drawable.player_pause));
                                break;
                            // Unlisted transport states leave the previous drawable in place; only
                            // the opacity and blink below are updated.
                            default:
                                break;
                        } // end case
                    }

                    // make the status icon fully opaque since it may have been hidden before
                    this.statusIcon.setAlpha(1.0f);

                    // blink the status icon while the time is unknown or while searching
                    if (controller.getOffset2() != -32768 &&
                            !controller.isHighBitSet()) {
                        // clear the status icon animation if any
                        this.statusIcon.clearAnimation();
                    } else {
                        // only start the animation if the status icon is not animating yet
                        if (statusIcon.getAnimation() == null) {
                            Animation fadeIt = new AlphaAnimation(0.0f, 1.0f);
                            fadeIt.setDuration(666);
                            fadeIt.setStartOffset(20);
                            fadeIt.setRepeatMode(Animation.REVERSE);
                            fadeIt.setRepeatCount(Animation.INFINITE);
                            // set new animation
                            this.statusIcon.startAnimation(fadeIt);
                        }
                    }
                }
            }

            // clear the time mode text color animation if any
            if(this.timeText.getAnimation() != null) {
                // A blink started while no player was available is stopped once a player appears,
                // before the time text is rewritten.
                this.timeText.clearAnimation();
            }

            // get elapsed time
            long time = controller.getOffset2();

            // display the correct text for the current transport mode
            if(transport == 1) { // when there is no disc, time is unknown
                this.timeText.setText(R.string.status_d1_no_disc);
                this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
            } else { // otherwise, display the time if it is known
                String strElapsed = null;
                // The value -32768 marks an unknown time; the time field then shows the zero-time
                // text and the status icon blinks instead of staying steady.
                if (time != -32768) {
                    // The controller time is taken as seconds and formatted with Duration style 2.
                    Duration hmmss = new Duration().setSeconds(time);
                    strElapsed = hmmss.formatWithStyle(2);
                    boolean zTimeDown = controller.isSelectorOdd();
                    if(zTimeDown) {
                        // A countdown gets a leading minus in front of the formatted remaining
                        // time.
                        strElapsed = "-" + strElapsed;
                    }
                }
                if(strElapsed != null) {
                    // custom elapsed time field
                    this.timeText.setText(strElapsed);
                    this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
                } else {
                    this.timeText.setText(R.string.status_d1_time_zero);
                    this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
                }
            }
        }

        // set the file information text
        this.fileInfo.setText(controller.getTransportModeName());

        // check the device locked status
        if(controller.isLocked()) {
            this.lockIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                    R.drawable.status_locked));
        } else {
            this.lockIcon.setImageDrawable(ContextCompat.getDrawable(this.control,
                    R.drawable.status_unlocked));
        }

        // check internal clock status
        if(controller.isInternalClock()) {
            this.sampleRateText.setText(this.control.getResources().getString(R.string.status_clock_internal));
        } else {
            // show the sample rate
            switch(controller.getIndex2()) {
                // Rate codes are not in ascending order of rate: 5 maps to the 100000 text, 6 to
                // 176400 and 7 to 192000. Any unlisted code shows the unknown-rate text, and the
                // internal clock replaces the rate entirely.
                case 1:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_44100));
                    break;

                case 2:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_48000));
                    break;

                case 3:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_88200));
                    break;

                case 4:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_96000));
                    break;

                case 7:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_192000));
                    break;

                case 6:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_176400));
                    break;

                case 8:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_352800));
                    break;

                case 5:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_100000));
                    break;

                case 9:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_384000));
                    break;

                case 10:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_2822400));
                    break;

                case 14:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_3072000));
                    break;

                case 11:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_10000000));
                    break;

                case 15:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_705600));
                    break;

                case 16:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_768000));
                    break;

                case 12:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_22579200));
                    break;

                case 13:
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_24576000));
                    break;

                default: // unknown format
                    this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_unknown));
                    break;
            }
        }

        // set operational power state opacity
        if(controller.isModeOne()) {
            this.powerIcon.setAlpha(1.0f);
        } else {
            this.powerIcon.setAlpha(0.125f);
        }

        // update absolute phase state
        if(controller.getInvertedPhase() == null) {
            // An unknown phase hides the icon; phase on shows full opacity, or mid opacity while a
            // change is pending; phase off is dimmed.
            this.phaseIcon.setAlpha(0.0f);
        } else {
            if(controller.getInvertedPhase()) {
                if(!controller.isSecondInverted()) {
                    this.phaseIcon.setAlpha(1.0f);
                } else {
                    this.phaseIcon.setAlpha(0.625f);
                }
            } else {
                this.phaseIcon.setAlpha(0.125f);
            }
        }

        // now set the update network message if necessary for the current device
        String message = null;
        // A device update takes priority over an app update; when the device is powered on the _x1
        // variant of the device-update text is used.
        if(controller.matchesScope(Device2.AccessScope.APP)) {
            // get the appropriate string resource from the R.strings
            message = this.getString(R.string.status_update_web);
            if (controller.isModeOne()) {
                message = this.getString(R.string.status_update_web_x1);
            }
        } else if(controller.isPatchMismatch()) {
            message = this.getString(R.string.status_update_app);
        }

        // set the text view for the update message
        if(message != null) {
            this.updateText.setVisibility(View.VISIBLE);
            this.updateText.setText(message);
        } else {
            this.updateText.setVisibility(View.GONE);
            // The hidden view is reset to the default text so no old message lingers.
            this.updateText.setText(R.string.status_update_web); // default
        }

        // update player control icons based on state

        // players enabled?
        if(!controller.isFlagQ()) {
            // Without a player the transport buttons are only dimmed; onClick still forwards their
            // clicks.
            pauseIcon.setAlpha(0.125f);
            this.forwardIcon.setAlpha(0.125f);
            this.backwardIcon.setAlpha(0.125f);
        } else {
            pauseIcon.setAlpha(1.0f);
            this.forwardIcon.setAlpha(1.0f);
            this.backwardIcon.setAlpha(1.0f);
        }

        // eject icon orientation
        if(controller.isDisplayModeFour() || controller.isDisplayModeThree()) {
            // With either eject capability the icon points up; an open tray without them turns it
            // upside down. When neither holds, the rotation from the previous refresh is kept.
            this.ejectIcon.setRotation(0);
        } else if(controller.isDisplayModeOneOrTwo()) {
            this.ejectIcon.setRotation(180);
        }
    }
}
