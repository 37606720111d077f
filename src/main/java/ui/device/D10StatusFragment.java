/*
 * Shows and drives the live status of one player device, chosen by an identity passed in the
 * fragment arguments. onCreateView resolves the device through ControlFragment.findControl,
 * inflates the layout and wires the click and long-click handlers. onStart registers for device
 * events only when a device is selected, and onStop removes that registration. Each device event,
 * and each resume, redraws the widgets through updateView, which reads the device's current state
 * into images, texts, alphas and blink animations. Taps become commands on the selected device,
 * and the track and layer pickers report back through onTrackSelected and onItemPicked.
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

import app.player.config.Settings;

import device2.Device2;
import device2.PlayerDevice;

import app.browse.task.Duration;

import java.util.Locale;

public class D10StatusFragment extends ControlFragment implements View.OnClickListener
        , View.OnLongClickListener
        , TrackPickerDialog.OnTrackSelectedListener
        , CHService.OnCHDeviceListener, LayerPickerDialog.LayerListener {
//   ------------------------------------------------------------------------------------------- ##
    public CHControl control;
    /**
     * Identity of the device shown; set only when onCreateView found a matching device, otherwise
     * null.
     */
    public String deviceIdentity;
    /**
     * True from an onStart that found a selected device until the next onStop; it gates device
     * events, taps and picker dismissal.
     */
    public boolean started;

    /**
     * Text views filled by updateView; they are assigned only when onCreateView found the device.
     */
    public TextView fileInfoText, layerText, updateText, sampleRateText,
            repeatText, totalText, trackText,
            timeText;

    /**
     * Image views whose alpha doubles as a state indicator: 1.0 active, 0.625 present but limited,
     * 0.125 dimmed, 0 hidden.
     */
    public ImageView muteImage, statusImage, layerImage, lockImage,
            phaseImage, backwardImage, forwardImage,
            loopImage, ejectImage, pauseImage;

    @Override
    public void refreshView() {
    }

//   ------------------------------------------------------------------------------------------- ##
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cleared first so a host that is not a CHControl leaves no reference from an earlier
        // attach.
        this.control = null;
        if (context instanceof CHControl) {
            this.control = (CHControl) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on creation; onCreateView and onStart set them again.
        this.deviceIdentity = null;
        this.started        = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Cleared on every view creation so a failed lookup leaves no identity from a previous
        // view.
        this.deviceIdentity = null;

        PlayerDevice player = null;
        View fragmentView = null;
        // Without a host or arguments nothing is inflated and null is returned, so the fragment
        // shows no UI.
        if (this.control != null && getArguments() != null) {
            // Get device identity from bundle
            Bundle        arguments = getArguments();
            final String identity  = arguments.getString("deviceIdentity");
            // Looks up the device among the host's controls; a null result also leaves the view
            // uninflated.
            player = ControlFragment.findControl(this.control, identity);

            if (player != null) {
                this.deviceIdentity = identity;
                // attachToRoot is false because the fragment manager adds the returned view to the
                // container itself.
                fragmentView = LayoutInflater.from(this.control).inflate(R.layout.device_d10_status_fragment_v0103, container, false);

                this.layerText      = fragmentView.findViewById(R.id.deviceD10StatusTextViewLayer);
                this.totalText      = fragmentView.findViewById(R.id.deviceD10StatusTextViewTotal);

                this.muteImage      = fragmentView.findViewById(R.id.deviceD10StatusImageViewMute);
                this.muteImage.setOnClickListener(this);

                this.repeatText     = fragmentView.findViewById(R.id.deviceD10StatusTextViewRepeat);
                this.trackText      = fragmentView.findViewById(R.id.deviceD10StatusTextViewTrack);
                this.trackText.setOnClickListener(this);

                this.statusImage    = fragmentView.findViewById(R.id.deviceD10StatusImageViewStatus);
                this.timeText       = fragmentView.findViewById(R.id.deviceD10StatusTextViewTime);
                this.timeText.setOnClickListener(this);
                this.lockImage      = fragmentView.findViewById(R.id.deviceD10StatusImageViewLock);
                this.sampleRateText = fragmentView.findViewById(R.id.deviceD10StatusTextViewFS);
                this.phaseImage     = fragmentView.findViewById(R.id.deviceD10StatusImageViewPhase);
                this.phaseImage.setOnClickListener(this);



                this.updateText     = fragmentView.findViewById(R.id.d10StatusDeviceLayoutTextView);
                this.fileInfoText = fragmentView.findViewById(R.id.deviceD10PlayerFileInfo);


                this.layerImage     = fragmentView.findViewById(R.id.deviceD10PlayerImageLayer);
                // Starts with the empty-disc artwork until updateView shows the actual layer.
                this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_cd_none));
                this.layerImage.setOnClickListener(this);

                this.backwardImage  = fragmentView.findViewById(R.id.deviceD10PlayerImageBackward);
                this.backwardImage.setOnClickListener(this);
                // Long presses on backward, play and forward open the track picker instead of
                // their tap action.
                this.backwardImage.setOnLongClickListener(this);

                // Play and stop are kept as locals because updateView never changes them; only
                // their taps matter.
                ImageView playImage = fragmentView.findViewById(R.id.deviceD10PlayerImagePlay);
                playImage.setOnClickListener(this);
                playImage.setOnLongClickListener(this);

                this.pauseImage     = fragmentView.findViewById(R.id.deviceD10PlayerImagePause);
                this.pauseImage.setOnClickListener(this);

                ImageView stopImage = fragmentView.findViewById(R.id.deviceD10PlayerImageStop);
                stopImage.setOnClickListener(this);

                this.forwardImage = fragmentView.findViewById(R.id.deviceD10PlayerImageForward);
                this.forwardImage.setOnClickListener(this);
                this.forwardImage.setOnLongClickListener(this);

                this.ejectImage     = fragmentView.findViewById(R.id.deviceD10PlayerImageEject);
                this.ejectImage.setOnClickListener(this);

                this.loopImage      = fragmentView.findViewById(R.id.deviceD10PlayerImageLoop);
                this.loopImage.setOnClickListener(this);

            }
            
        }

        // Handed to the base class on every path, including null when the lookup failed; the
        // lifecycle methods and handlers read it back through getSelectedDevice.
        super.setDevice(player);

        return (fragmentView);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check if device is currently selected
        PlayerDevice player = super.getSelectedDevice();
        // The listener is registered only with a selected device, and started records that
        // registration so onStop removes exactly what was added.
        if (player != null) {
            this.control.addDeviceListener(this);
            this.started = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws at once so the screen shows current state without waiting for the next device
        // event; skipped while the service is not bound.
        if (this.control != null && this.control.isServiceBound()) {
            // Get currently selected player device
            PlayerDevice player = super.getSelectedDevice();
            if (player != null) {
                this.updateView(player);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Check if device is currently selected
        if (this.started) {
            // Closes any open picker so it cannot report a choice after the fragment stops
            // listening.
            LayerPickerDialog.LayerPickerHolder.dismissCurrent();
            TrackPickerDialog.TrackPickerHolder.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Check if device is currently selected
        if (this.started && super.getSelectedDevice() != null) {
            // Mirrors the registration made in onStart; started is then cleared regardless, so
            // events and taps are ignored until the next onStart.
            this.control.removeDeviceListener(this);
        }
        this.started = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped so the detached fragment holds no reference to the host activity.
        this.control = null;
    }

    @Override
    public void onDeviceEvent(Device2 device, int what, int value) {
        // Events arriving after onStop are ignored.
        if (this.started) {
            PlayerDevice player = super.getSelectedDevice();
            // A null device acts as an event for all devices and refreshes the view; events for
            // other devices are skipped.
            if (device == null || device.equals(player)) {
                this.updateView(player);
            }
        }
    }

//   ------------------------------------------------------------------------------------------- ##
    public final boolean canMute(PlayerDevice player) {
        // Check if mute is disabled
        if (player.isPowerOn()) {
            // While isPowerOn is true the mute tap does nothing.
            return (false);
        }

        // Check if mute state is unknown
        if (player.getDim() == null) {
            // getDim is a Boolean; null means unknown, and onClick unboxes it for the toggle, so
            // null must stop here.
            return (false);
        }

        // Check if mute control is allowed by settings
        if (this.control != null) {
            // The final answer comes from the host's settings; with no host or no settings, mute
            // stays disabled.
            Settings settings = this.control.getMuteControl();
            if (settings != null) {
                return (settings.isDevicesMute());
            }
        }

        return (false);
    }

    /**
     * Mirrors canMute for phase inversion: blocked while isTimeFlag is set, when the phase is
     * unknown (null, which onClick would otherwise unbox), or when settings deny it.
     */
    public final boolean canPhase(PlayerDevice player) {
        // Check if phase is disabled
        if (player.isTimeFlag()) {
            return (false);
        }

        // Check if phase state is unknown
        if (player.getInvertedPhase() == null) {
            return (false);
        }

        // Check if phase control is allowed by settings
        if (this.control != null) {
            Settings settings = this.control.getMuteControl();
            if (settings != null) {
                return (settings.isDevicesPhase());
            }
        }

        return (false);
    }

    public final boolean canSeek(PlayerDevice player) {
        // Seeking is refused for disc states 5 and 8; every other state, including unlisted ones,
        // allows it.
        int playMode = player.getDiscState();
        return (playMode != 5 && playMode != 8);
    }

    /**
     * Redraws every widget from the device state and needs the views from onCreateView. Animations
     * start only when none is running, so repeated calls do not restart a blink. Without
     * isRoutingFlag the disc area shows its empty placeholders; otherwise layer, total, loop,
     * repeat, track, status and time come from the device. File info, lock, sample rate, phase,
     * update notice, transport and eject are set on both paths.
     */
    public final void updateView(PlayerDevice player) {
        int playMode = player.getDiscState();

        // Boolean.TRUE.equals treats null like false, so an unknown mute state draws dimmed.
        if (Boolean.TRUE.equals(player.getDim())) {
            this.muteImage.setAlpha(1.0F);
        } else {
            this.muteImage.setAlpha(0.125F);
        }

        // Check if a disc is present
        if (!player.isRoutingFlag()) {
            // No disc: every disc-related widget is dimmed, to text alpha 32 or view alpha 0.125,
            // and shows its "none" string.
            this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_cd_none));
            this.layerImage.setAlpha(0.125F);
            this.layerText.setText(R.string.status_d1_layer_none);
            this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(32));
            this.totalText.setTextColor(this.totalText.getTextColors().withAlpha(32));
            this.loopImage.setAlpha(0.125F);

            this.repeatText.setText(R.string.status_d1_repeat_none);
            this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(32));

            this.trackText.setText(R.string.status_d1_track_none);
            this.trackText.setTextColor(this.trackText.getTextColors().withAlpha(32));

            if (player.hasExtraFlag()) {
                // Check if not animating
                if (this.statusImage.getAnimation() == null) {
                    this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                    this.statusImage.setAlpha(1.0F);

                    // Fades 0 to 1 over 666 ms, then reverses and repeats forever, so the icon
                    // pulses until clearAnimation is called.
                    Animation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(666);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setRepeatCount(Animation.INFINITE);

                    this.statusImage.startAnimation(animation);
                }
            } else {
                // The icon is hidden and any blink left from an earlier update is stopped.
                this.statusImage.setAlpha(0.0F);
                if (this.statusImage.getAnimation() != null) {
                    this.statusImage.clearAnimation();
                }
            }

            // Set time
            this.timeText.setText(R.string.status_d1_time_zero);

            // Check if tray is open
            if (player.isDiscOpen()) {
                // An open tray dims the zero time; with the tray closed and no disc it blinks
                // instead.
                this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(32));
            } else {
                // Check if not animating
                if (this.timeText.getAnimation() == null) {
                    this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));

                    Animation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(666);
                    animation.setStartOffset(20);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setRepeatCount(Animation.INFINITE);

                    this.timeText.startAnimation(animation);
                }
            }
        } else {
            // Layer artwork and label by routing mode: 2 picks the CD artwork with a label chosen
            // from getPhaseBits, 1 and 4 pick the two SACD artworks, and any other mode keeps the
            // label text but makes it invisible with alpha 0.
            switch (player.getRoutingMode()) {
            case 2:

                this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_cd_stereo));

                int displayMode = player.getPhaseBits();
                // Phase bits 1, 2 and 4 give the layer_cd_mqa string, 3 gives layer_cd_mqa_s, and
                // any other value the plain CD string.
                switch (displayMode) {
                case 1:
                case 2:
                case 4:
                    this.layerText.setText(R.string.status_d1_layer_cd_mqa);
                    break;

                case 3:
                    this.layerText.setText(R.string.status_d1_layer_cd_mqa_s);
                    break;

                default:
                    this.layerText.setText(R.string.status_d1_layer_cd);
                    break;
                }

                this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(255));
                break;

            case 1:
                this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_sacd_stereo));
                this.layerText.setText(R.string.status_d1_layer_sacd);
                this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(255));
                break;

            case 4:
                this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_sacd_multi));
                this.layerText.setText(R.string.status_d1_layer_sacd);
                this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(255));
                break;

            default:
                this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_cd_none));
                this.layerText.setText(R.string.status_d1_layer_sacd);
                this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(0));
                break;
            }

            // Get available layers
            if (player.getSubCount() >= 2) {
                this.layerImage.setAlpha(1.0F);
            } else {
                this.layerImage.setAlpha(0.625F);
            }

            // Set total
            this.totalText.setText(R.string.status_d1_total);

            // Total lights up only while isDsdActive and the disc state is not 5.
            if (player.isDsdActive() && playMode != 5) {
                this.totalText.setTextColor(this.totalText.getTextColors().withAlpha(255));
            } else {
                this.totalText.setTextColor(this.totalText.getTextColors().withAlpha(32));
            }

            // Loop mode
            if (playMode == 5) {
                this.loopImage.setAlpha(0.125F);
            } else if (playMode < 9) {
                this.loopImage.setAlpha(0.625F);
            } else {
                this.loopImage.setAlpha(1.0F);
            }

            // Get repeat mode
            if (playMode == 5) {
                this.repeatText.setText(R.string.status_d1_repeat_none);
                this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(32));
            } else {
                // Sync codes 0, 1 and 2 select none, track and disc repeat; any other code leaves
                // the previous text and color as they were.
                switch (player.getSyncCode()) {
                case 0:
                    this.repeatText.setText(R.string.status_d1_repeat_none);
                    this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(32));
                    break;

                case 1:
                    this.repeatText.setText(R.string.status_d1_repeat_track);
                    this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(255));
                    break;

                case 2:
                    this.repeatText.setText(R.string.status_d1_repeat_disc);
                    this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(255));
                    break;
                }
            }

            // getOutputTag is capped at 99 so at most two digits appear, e.g. 120 shows as 99;
            // Locale.US keeps ASCII digits whatever the device locale.
            int count = player.getOutputTag();
            if (count > 0) {
                this.trackText.setText(String.format(Locale.US, "%d", Math.min(count, 99)));
                this.trackText.setTextColor(this.trackText.getTextColors().withAlpha(255));

                // hasAlarm makes the number blink; a blink is started only if none is running.
                if (player.hasAlarm()) {
                    // Check if not animating
                    if (this.trackText.getAnimation() == null) {
                        Animation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(666);
                        animation.setStartOffset(20);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(Animation.INFINITE);

                        this.trackText.startAnimation(animation);
                    }
                } else {
                    // Stops the blink once the player no longer flags the track.
                    this.trackText.clearAnimation();
                }
            } else {
                // Zero or a negative count shows the "none" text dimmed and stops any blink.
                this.trackText.setText(R.string.status_d1_track_none);
                this.trackText.setTextColor(this.trackText.getTextColors().withAlpha(32));
                this.trackText.clearAnimation();
            }


            // Check if tray is open
            if (player.isDiscOpen()) {
                // An open tray hides the status icon entirely.
                this.statusImage.setAlpha(0.0F);
                this.statusImage.clearAnimation();
            } else {
                // The labeled block lets state 5 leave early with the icon hidden, skipping the
                // alpha and animation steps below.
                statusUpdate:
                {
                    // Priority: DSD rate 2 shows skip backward, 1 shows skip forward, then
                    // hasExtraFlag shows play, and only then does the disc state pick the icon;
                    // states other than 5, 8, 9 and 10 keep whatever drawable was set before.
                    if (player.getDsdRate() == 2) {
                        int id = R.drawable.player_skip_backward;
                        this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, id));
                    } else if (player.getDsdRate() == 1) {
                        int id = R.drawable.player_skip_forward;
                        this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, id));
                    } else if (player.hasExtraFlag()) {
                        this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                    } else {
                        switch (playMode) {
                            case 5:
                                // Hide player status image
                                this.statusImage.setAlpha(0.0F);
                                this.statusImage.clearAnimation();
                                break statusUpdate;
                            case 8:
                                this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_stop));
                                break;
                            case 9:
                                this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                                break;
                            case 10:
                                this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_pause));
                                break;
                        }
                    }
                    // Reached on every path in this block except state 5.
                    this.statusImage.setAlpha(1.0F);

                    // Check if need to clear image or animation (-4194304 marks an invalid time)
                    if (player.getRate() != -4194304 && !player.hasExtraFlag()) {
                        // A valid time with no extra flag means a steady icon; an invalid time or
                        // the extra flag makes it blink.
                        this.statusImage.clearAnimation();
                    } else {
                        // Check if not animating
                        if (this.statusImage.getAnimation() == null) {
                            Animation animation = new AlphaAnimation(0, 1);
                            animation.setDuration(666);
                            animation.setStartOffset(20);
                            animation.setRepeatMode(Animation.REVERSE);
                            animation.setRepeatCount(Animation.INFINITE);

                            this.statusImage.startAnimation(animation);
                        }
                    }
                }
            }

            // Clear animation
            if (this.timeText.getAnimation() != null) {
                // Stops the time blink that the no-disc path starts while the tray is closed.
                this.timeText.clearAnimation();
            }

            // State 5 shows the no-disc text and the invalid marker shows zero; any other value is
            // formatted by Duration style 2 from its magnitude, with a minus added for negatives,
            // so -75 shows as "-" followed by 75 seconds formatted.
            long time = player.getRate();
            if (playMode == 5) {
                this.timeText.setText(R.string.status_d1_no_disc);
                this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
            } else if (time != -4194304L) {
                // Get track time
                String value = new Duration().setSeconds(Math.abs(time)).formatWithStyle(2);
                if (time < 0) {
                    value = "-" + value;
                }
                this.timeText.setText(value);
                this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
            } else {
                this.timeText.setText(R.string.status_d1_time_zero);
                this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
            }
        }


        // File info
        final String info = player.getModeName();
        this.fileInfoText.setText(info);

        // Check if locked
        if (player.isLocked()) {
            this.lockImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.status_locked));
        } else {
            this.lockImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.status_unlocked));
        }

        // Check if clock
        if (player.isStateSet()) {
            // isStateSet shows the internal clock text in place of a sampling rate.
            this.sampleRateText.setText(this.control.getResources().getString(R.string.status_clock_internal));
        } else {
            // Get sampling rate
            switch (player.getMixCode()) {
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
            case 5:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_100000));
                break;
            case 6:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_176400));
                break;
            case 7:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_192000));
                break;
            case 8:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_352800));
                break;
            case 9:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_384000));
                break;
            case 10:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_705600));
                break;
            case 11:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_768000));
                break;
            case 14:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_10000000));
                break;
            case 15:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_3072000));
                break;
            case 18:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_2822400));
                break;
            case 21:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_22579200));
                break;
            case 22:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_24576000));
                break;
            default:
                this.sampleRateText.setText(this.control.getResources().getString(R.string.status_fs_unknown));
                break;
            }
        }

        // Check if supports phase
        if (player.getInvertedPhase() == null) {
            // Phase icon: hidden when unknown, full when inverted with isTimeFlag clear, 0.625
            // when inverted but blocked, 0.125 when not inverted.
            this.phaseImage.setAlpha(0.0F);
        } else if (player.getInvertedPhase()) {
            if (!player.isTimeFlag()) {
                // Enabled
                this.phaseImage.setAlpha(1.0F);
            } else {
                // Disabled
                this.phaseImage.setAlpha(0.625F);
            }
        } else {
            this.phaseImage.setAlpha(0.125F);
        }

        // The first matching test picks the update notice, in the order APP, KEY, WEB, then
        // isSyncedFlag; for WEB, a firmware updater setting of 2 swaps in the no-key text.
        String updateString = null;
        if (player.matchesScope(Device2.AccessScope.APP)) {
            updateString = getString(R.string.status_update_web);
        } else if (player.matchesScope(Device2.AccessScope.KEY)) {
            updateString = getString(R.string.status_update_key);
        } else if (player.matchesScope(Device2.AccessScope.WEB)) {
            updateString = getString(R.string.status_update_web);

            if (this.control != null && this.control.getMuteControl() != null) {
                if (this.control.getMuteControl().getDevicesFirmwareUpdater() == 2) {
                    updateString = getString(R.string.status_update_no_key);
                }
            }
        } else if (player.isSyncedFlag()) {
            updateString = getString(R.string.status_update_app);
        }

        if (updateString != null) {
            this.updateText.setVisibility(View.VISIBLE);
            this.updateText.setText(updateString);
        } else {
            // With no notice the view is taken out of the layout, and its text is reset to a fixed
            // string for when it is shown again.
            this.updateText.setVisibility(View.GONE);
            this.updateText.setText(R.string.status_update_web);
        }

        if (!player.isRoutingFlag()) {
            // Without a disc the transport buttons are only dimmed; they still receive taps.
            this.pauseImage.setAlpha(0.125F);
            this.forwardImage.setAlpha(0.125F);
            this.backwardImage.setAlpha(0.125F);
        } else {
            this.pauseImage.setAlpha(1.0F);
            this.forwardImage.setAlpha(1.0F);
            this.backwardImage.setAlpha(1.0F);
        }

        // Load / Eject
        if (player.hasLargeSize() || player.isDiscClosing()) {
            // Eject rotation is 0 when hasLargeSize or closing and 180 when open, and it is left
            // unchanged otherwise; onClick tests the same conditions to choose between resume and
            // eject.
            this.ejectImage.setRotation(0.0F);
        } else if (player.isDiscOpen()) {
            this.ejectImage.setRotation(180.0F);
        }
    }

//   ------------------------------------------------------------------------------------------- ##
    @Override
    public void onClick(View view) {
        // Check if not started
        if (!this.started) {
            // Taps are ignored until onStart has registered, and nothing happens without a
            // selected device.
            return;
        }

        // Get currently selected player device
        PlayerDevice player = super.getSelectedDevice();
        if (player != null) {
            // Get clicked view id
            switch (view.getId()) {
            case R.id.deviceD10PlayerImagePlay:
                player.sendPlay();
                break;

            case R.id.deviceD10PlayerImagePause:
                player.sendPause();
                break;

            case R.id.deviceD10PlayerImageStop:
                player.sendStop();
                break;

            case R.id.deviceD10PlayerImageForward:
                player.sendNext();
                break;

            case R.id.deviceD10PlayerImageBackward:
                player.sendPrevious();
                break;

            case R.id.deviceD10PlayerImageEject:
                if (player.isDiscOpen()) {
                    // An open tray sends resume and a loaded or closing tray sends eject; in any
                    // other state the tap sends nothing.
                    player.sendResume();
                } else if (player.hasLargeSize() || player.isDiscClosing()) {
                    player.sendEject();
                }
                break;

            case R.id.deviceD10PlayerImageLoop:
                player.setSyncMode();
                break;

            case R.id.deviceD10PlayerImageLayer:
                // Check if player has multiple layers
                if (player.getSubCount() >= 2) {
                    // Check which layer is currently selected
                    int current = player.getSlotMode();

                    // Show picker dialog
                    LayerPickerDialog.LayerPickerHolder.show(this.control, player.getSlotNames(), current, this);
                }
                break;

            case R.id.deviceD10StatusImageViewMute:
                // Check if can mute
                if (canMute(player)) {
                    // canMute has already ruled out a null getDim, so this unboxing sends the
                    // opposite of the current mute state.
                    player.setMonitor(!player.getDim());
                }
                break;

            case R.id.deviceD10StatusImageViewPhase:
                // Check if can phase
                if (canPhase(player)) {
                    player.setPhaseInverted(!player.getInvertedPhase());
                }
                break;

            case R.id.deviceD10StatusTextViewTrack:
                // The track picker opens with getFlagWord entries and returns the choice through
                // onTrackSelected; zero or fewer does nothing.
                int count = player.getFlagWord();
                if (count > 0) {
                    TrackPickerDialog.TrackPickerHolder.show(this.control, count, this);
                }
                break;

            case R.id.deviceD10StatusTextViewTime:
                // Check if can seek
                if (canSeek(player)) {
                    // A tap on the time only refreshes time info, and only in states that canSeek
                    // allows.
                    player.refreshTimeInfo();
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Check if not started
        if (!this.started) {
            // Returning true while not started consumes the long press, so no tap action follows
            // it.
            return (true);
        }

        // Get currently selected player device
        PlayerDevice player = super.getSelectedDevice();
        if (player != null) {
            // Get clicked view id
            switch (view.getId()) {
            case R.id.deviceD10PlayerImageBackward:
            case R.id.deviceD10PlayerImagePlay:
            case R.id.deviceD10PlayerImageForward:
                int count = player.getFlagWord();
                if (count > 0) {
                    // Returning true consumes the long press so the tap action does not also fire;
                    // with no tracks, false lets the normal tap run on release.
                    TrackPickerDialog.TrackPickerHolder.show(this.control, count, this);
                    return (true);
                }
                break;
            default:
                break;
            }
        }

        return (false);
    }

    @Override
    public void onTrackSelected(int position) {
        // Get currently selected player device
        PlayerDevice player = super.getSelectedDevice();
        if (player != null) {
            // The picker position is passed to setDisplayLevel unchanged.
            player.setDisplayLevel(position);
        }
    }

    @Override
    public void onItemPicked(int index) {
        // Get currently selected player device
        PlayerDevice player = super.getSelectedDevice();
        if (player != null) {
            // The picker index maps into the device's slot array; indexes past its end are
            // ignored, and the slot value is narrowed to a byte.
            int[] availableLayerArray = player.getSlotArray();
            if (index < availableLayerArray.length) {
                player.sendSubChannel((byte) availableLayerArray[index]);
            }
        }
    }

    //   ------------------------------------------------------------------------------------------- ##
}
