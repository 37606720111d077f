/*
 * Shows the live status of one audio device and turns taps on the status and transport views into
 * commands for it. onCreateView looks the device up from the "deviceIdentity" argument and only
 * then inflates the layout, binds the views and registers this fragment as their click and
 * long-click listener. onStart subscribes to device events and sets started, which gates every
 * click, long click and event; onStop unsubscribes and clears it. refreshDisplay redraws every
 * view from the device's state, on resume once the service is bound and on each event for this
 * device. The layer and track pickers report back through onItemPicked and onTrackSelected, which
 * send the choice to the device.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import java.util.Locale;

import app.browse.task.Duration;
import app.player.config.Settings;
import device2.AudioDevice;
import device2.Device2;

public class DeviceD15StatusFragment extends DeviceFragment2 implements View.OnClickListener, View.OnLongClickListener, TrackPickerDialog.OnTrackSelectedListener, CHService.OnCHDeviceListener, LayerPickerDialog.LayerListener {
    /**
     * Host activity, set in onAttach only when the context is a CHControl and cleared in onDetach;
     * used to load drawables and strings, show the pickers and add or remove the device listener.
     */
    public CHControl chControl;
    /**
     * Holds the argument identity only after findDevice11 found a device for it; onCreate and
     * onCreateView reset it to null first.
     */
    public String deviceIdentity;
    /**
     * View references from here on are filled only in onCreateView when the device was found;
     * refreshDisplay writes to all of them.
     */
    public ImageView ejectImage;
    public ImageView layerImage;
    public TextView layerText;
    public TextView totalText;
    public TextView repeatText;
    public TextView trackText;
    public TextView timeText;
    public ImageView statusImage;
    public ImageView lockImage;
    public TextView sampleRateText;
    public ImageView powerImage;
    public ImageView muteImage;
    public ImageView phaseImage;
    public TextView updateText;
    public TextView fileInfoText;
    public ImageView backwardImage;
    public ImageView forwardImage;
    public ImageView loopImage;
    /**
     * True only between an onStart that had a device, and therefore registered the listener, and
     * the next onStop; clicks, long clicks and device events are ignored while it is false.
     */
    public boolean started;
    public ImageView pauseImage;

    /**
     * True only when the output is not inverted, getDim is non-null, the host is attached, and the
     * host's mute-control Settings exist and allow device mute. The null check on getDim guards
     * the unboxing in onClick's mute case.
     */
    public final boolean canToggleMute(@NonNull final AudioDevice device) {
        if (device.isOutputInverted()) { return false; }
        if (device.getDim() == null) { return false; }
        if (this.chControl != null) {
            final Settings mc = this.chControl.getMuteControl();
            
            final boolean canToggleMute; if (mc != null) { canToggleMute = mc.isDevicesMute(); } else { canToggleMute = false; }
            return canToggleMute;
        }
        return false;
    }// fun.

    /**
     * Same pattern as canToggleMute for the phase switch: false when the phase is inverted, when
     * getInvertedPhase is null (which guards onClick's unboxing) or when there is no host or
     * Settings; otherwise the Settings flag decides.
     */
    public final boolean canTogglePhase(@NonNull final AudioDevice device) {
        if (device.isPhaseInverted()) { return false; }
        if (device.getInvertedPhase() == null) { return false; }
        if (this.chControl != null) {
            final Settings mc = this.chControl.getMuteControl();
            final boolean canTogglePhase; if (mc != null) { canTogglePhase = mc.isDevicesPhase(); } else { canTogglePhase = false; }
            return canTogglePhase;
        }
        return false;
    }// fun.

    /**
     * The time display may cycle for every input code except 5 and 8; a code of 9, for example,
     * gives true.
     */
    public final boolean canToggleTimeDisplay(@NonNull final AudioDevice device) {
        final int transportMode = device.getInputCode();
        final boolean timeDisplayCanToggle = (transportMode != 5) && (transportMode != 8);
        return timeDisplayCanToggle;
    }// fun.

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Reset before the type check so a context that is not a CHControl leaves the field null
        // instead of a previous host.
        this.chControl = null;
        if (context instanceof CHControl) {
            this.chControl = (CHControl) context;
        }
    }

    @Override
    public void onClick(final View v) {
        // Taps before onStart, or with no device bound, do nothing; each view id below maps to
        // exactly one device command.
        if (!this.started) { return; }
        
        final AudioDevice device = this.getDevice();
        if (device == null) { return; }
        
        switch (v.getId()) {
            case R.id.deviceD15PlayerImagePlay:{ device.sendAction(); return; }
            case R.id.deviceD15PlayerImagePause:{ device.sendToggle(); return; }
            case R.id.deviceD15PlayerImageStop:{ device.sendReset(); return; }
            case R.id.deviceD15PlayerImageForward:{ device.sendRequest(); return; }
            case R.id.deviceD15PlayerImageBackward:{ device.sendRefresh(); return; }
            // Active mode takes precedence and resets the timer; otherwise playing or standby
            // sends clear; in any other state the case falls to break and nothing is sent.
            // refreshDisplay rotates this icon from the same three states.
            case R.id.deviceD15PlayerImageEject:{
                if (device.isActiveMode()) { device.resetTimer(); return; }
                if (device.isPlaying() || device.isStandbyMode()) { device.sendClear(); return; }
            }
            break;
            case R.id.deviceD15PlayerImageLoop:{ device.syncOutputMode(); return; }
            case R.id.deviceD15PlayerImageLayer:{
                // The picker opens only with at least two sources, preselecting the current slot;
                // the chosen index comes back through onItemPicked.
                if (device.getSourceCount() >= 2) {
                    final String[] modes = device.getSourceLabels();
                    final int channelFlag = device.getSourceSlot();
                    LayerPickerDialog.LayerPickerHolder.show(this.chControl, modes, channelFlag, this);
                }// if.
            }
            break;
            case R.id.deviceD15StatusImageViewMute:{
                // Writes the negation of the current dim value through setMonitor; canToggleMute
                // has already ruled out a null getDim.
                if (canToggleMute(device)) {
                    final boolean imageViewMuteValue = !device.getDim();
                    device.setMonitor(imageViewMuteValue);
                }
            }
            return;
            case R.id.deviceD15StatusImageViewPhase:{
                // Flips the current inverted-phase value; canTogglePhase has already ruled out
                // null.
                if (canTogglePhase(device)) {
                    final boolean phaseSwitch = !device.getInvertedPhase();
                    device.setInvertedPhase(phaseSwitch);
                }
            }
            return;
            case R.id.deviceD15StatusTextViewTrack:{
                // The picker opens only when getPcmLimit is positive and receives that limit; the
                // choice comes back through onTrackSelected.
                if (device.getPcmLimit() > 0) {
                    TrackPickerDialog.TrackPickerHolder.show(this.chControl, device.getPcmLimit(), this);
                }
            }
            break;
            case R.id.deviceD15StatusTextViewTime:{
                // Cycling is refused for input codes 5 and 8 through canToggleTimeDisplay.
                if (canToggleTimeDisplay(device)) {
                    device.cycleTimeInfo();
                }
            }
            break;
        }
    }// fun.

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts unbound and unstarted; onCreateView and onStart set these again.
        this.deviceIdentity = null;
        this.started = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is created only with a host, arguments, and a device that still exists for the
        // given identity; otherwise null is returned with no view.
        this.deviceIdentity = null;
        AudioDevice device = null;
        
        View view = null;
        
        if (this.chControl != null && this.getArguments() != null) {
            // Is the device to monitor still there? can the caller provide its identity?
            // if yes, we can tie this fragment to the device and proceed.
            // otherwise, we cannot create this view.
            final String di = this.getArguments().getString("deviceIdentity");
            device = DeviceFragment2.findDevice11(this.chControl, di);
            
            if (device != null) {
                this.deviceIdentity = di;
                // Inflated with attachToRoot false because the fragment manager adds the returned
                // view to the container itself.
                view = LayoutInflater.from(this.chControl).inflate(R.layout.device_d15_status_fragment_v0103, container, false);

                this.layerText = (TextView) view.findViewById(R.id.deviceD15StatusTextViewLayer);

                this.totalText = (TextView) view.findViewById(R.id.deviceD15StatusTextViewTotal);

                this.muteImage = (ImageView) view.findViewById(R.id.deviceD15StatusImageViewMute);
                this.muteImage.setOnClickListener(this);

                this.repeatText = (TextView) view.findViewById(R.id.deviceD15StatusTextViewRepeat);

                this.trackText = (TextView) view.findViewById(R.id.deviceD15StatusTextViewTrack);
                this.trackText.setOnClickListener(this);

                this.statusImage = (ImageView) view.findViewById(R.id.deviceD15StatusImageViewStatus);

                this.timeText = (TextView) view.findViewById(R.id.deviceD15StatusTextViewTime);
                this.timeText.setOnClickListener(this);
                
                this.lockImage = (ImageView) view.findViewById(R.id.deviceD15StatusImageViewLock);

                this.sampleRateText = (TextView) view.findViewById(R.id.deviceD15StatusTextViewFS);

                this.powerImage = (ImageView) view.findViewById(R.id.deviceD15StatusImageViewPower);

                this.phaseImage = (ImageView) view.findViewById(R.id.deviceD15StatusImageViewPhase);
                this.phaseImage.setOnClickListener(this);

                this.updateText = (TextView) view.findViewById(R.id.d15StatusDeviceLayoutTextView);
            
                this.fileInfoText = (TextView) view.findViewById(R.id.deviceD15PlayerFileInfo);

                this.layerImage = (ImageView) view.findViewById(R.id.deviceD15PlayerImageLayer);
                // Placeholder icon until the first refreshDisplay picks the real one.
                this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_cd_none));
                this.layerImage.setOnClickListener(this);

                this.backwardImage = (ImageView) view.findViewById(R.id.deviceD15PlayerImageBackward);
                this.backwardImage.setOnClickListener(this);
                // Backward, play and forward also take long clicks, which onLongClick answers by
                // opening the track picker.
                this.backwardImage.setOnLongClickListener(this);

                // Play and stop are kept as locals because refreshDisplay never changes their
                // look.
                final ImageView pi = (ImageView) view.findViewById(R.id.deviceD15PlayerImagePlay);
                pi.setOnClickListener(this);
                pi.setOnLongClickListener(this);

                this.pauseImage = (ImageView) view.findViewById(R.id.deviceD15PlayerImagePause);
                this.pauseImage.setOnClickListener(this);

                final ImageView si = (ImageView) view.findViewById(R.id.deviceD15PlayerImageStop);
                si.setOnClickListener(this);

                this.forwardImage = (ImageView) view.findViewById(R.id.deviceD15PlayerImageForward);
                this.forwardImage.setOnClickListener(this);
                this.forwardImage.setOnLongClickListener(this);

                this.ejectImage = (ImageView) view.findViewById(R.id.deviceD15PlayerImageEject);
                this.ejectImage.setOnClickListener(this);

                this.loopImage = (ImageView) view.findViewById(R.id.deviceD15PlayerImageLoop);
                this.loopImage.setOnClickListener(this);
            }
        
        }// if.
 
        // Called even when the lookup failed, so the device is null and onStart will not register
        // or set started.
        this.setDevice(device);
        
        return view;
    }// fun.

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped here so later callbacks see no host.
        this.chControl = null;
    }

    @Override
    public boolean onLongClick(final View v) {
        // Before onStart the long click is consumed (true) with no action; with no device it is
        // passed on (false).
        if (!this.started) { return true; }
        
        final AudioDevice device = this.getDevice();
        if (device == null) { return false; }
        
        switch (v.getId()) {
            // All three transport buttons share one long-click action: open the track picker when
            // getPcmLimit is positive and consume the event; otherwise return false.
            case R.id.deviceD15PlayerImagePlay:
            case R.id.deviceD15PlayerImageForward:
            case R.id.deviceD15PlayerImageBackward: {
                if (device.getPcmLimit() > 0) {
                    TrackPickerDialog.TrackPickerHolder.show(this.chControl, device.getPcmLimit(), this);
                    return true;
                }
            }
            break;
        }
        
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both pickers are dismissed so none stays open over a paused fragment; only done when
        // started, since they can only have been opened then.
        if (this.started) {
            LayerPickerDialog.LayerPickerHolder.dismissCurrent();
            TrackPickerDialog.TrackPickerHolder.dismiss();
        }// if.
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing waits until the service is bound.
        if (this.chControl != null && this.chControl.isServiceBound()) {
            // A missing device skips the redraw rather than calling refreshDisplay with null.
            final AudioDevice device = this.getDevice();
            if (device != null) {
                this.refreshDisplay(device);
            }
        }// if.
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration requires a bound device; without one started stays false and every handler
        // ignores input.
        if (this.getDevice() != null) {
            this.chControl.addDeviceListener(this);
            this.started = true;
        }// if.
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters only when onStart registered and the device is still bound; started is
        // cleared in every case.
        if (this.started) {
            if (this.getDevice() != null) {
                this.chControl.removeDeviceListener(this);
            }// if.
        }// if.
        this.started = false;
    }


    /**
     * Redraws every bound view from the device's state and may run many times: blink animations
     * are started only when the view has none, so repeated calls keep the current cycle instead of
     * restarting it. Requires the views from onCreateView and an attached host for drawables and
     * strings.
     */
    public final void refreshDisplay(@NonNull final AudioDevice device) {
        // Despite its name this holds getInputCode(), the code canToggleMute's sibling
        // canToggleTimeDisplay also tests; later branches compare it with 5, 8, 9 and 10.
        final int sourceCount = device.getInputCode();

        // mute image.
        if (Boolean.TRUE.equals(device.getDim())) {
            this.muteImage.setAlpha(1.0F);
        }
        else {
            this.muteImage.setAlpha(0.125F);
        }

        // no cd in tray.
        if (!device.isDimmedFlag()) {
            // layer image.
            this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_cd_none));
            this.layerImage.setAlpha(0.125F);

            // layer row text.
            this.layerText.setText(R.string.status_d1_layer_none);
            this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(32));
            // total text.
            this.totalText.setTextColor(this.totalText.getTextColors().withAlpha(32));
            // loop image.
            this.loopImage.setAlpha(0.125F);
            // repeat text.
            this.repeatText.setText(R.string.status_d1_repeat_none);
            this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(32));
            // track number.
            this.trackText.setText(R.string.status_d1_track_none);
            this.trackText.setTextColor(this.trackText.getTextColors().withAlpha(32));
            // status image.
            if (device.isFlagB()) {
                if (this.statusImage.getAnimation() == null) {
                    this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_play));
                    this.statusImage.setAlpha(1.0F);
                    // animate.
                    final Animation amountOfTime = new AlphaAnimation(0.0F, 1.0F);
                    amountOfTime.setDuration(666L);
                    amountOfTime.setRepeatMode(Animation.REVERSE);
                    amountOfTime.setRepeatCount(Animation.INFINITE);
                    this.statusImage.startAnimation(amountOfTime);
                }// if.
            }
            else {
                // Otherwise the icon is hidden and any blink left from an earlier refresh is
                // stopped.
                this.statusImage.setAlpha(0.0F);
                if (this.statusImage.getAnimation() != null) {
                    this.statusImage.clearAnimation();
                }
            }// if.

            // transport time.
            this.timeText.setText(R.string.status_d1_time_zero);
            // Active mode shows a faded static zero time; otherwise the zero time blinks, at full
            // color, starting after a 20 ms offset.
            if (device.isActiveMode()) {
                this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(32));
            }
            else {
                if (this.timeText.getAnimation() == null) {
                    this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
                    final Animation amountOfTime = new AlphaAnimation(0.0F, 1.0F);
                    amountOfTime.setDuration(666L);
                    amountOfTime.setStartOffset(20L);
                    amountOfTime.setRepeatMode(Animation.REVERSE);
                    amountOfTime.setRepeatCount(Animation.INFINITE);
                    this.timeText.startAnimation(amountOfTime);
                }// if.
            }
        }
        // cd in tray.
        else {
            // layer image.
            int fw = device.getSourceFormat();
            // status info layer.
            switch (fw) {
                case 2:{
                    this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_cd_stereo));
                    final int si = device.getChannelFlag();
                    if (si == 3) {
                        this.layerText.setText(R.string.status_d1_layer_cd_mqa_s);
                    }
                    else if (si == 4) {
                        this.layerText.setText(R.string.status_d1_layer_cd_mqa);
                    }
                    else if (si == 1 || si == 2){
                        this.layerText.setText(R.string.status_d1_layer_cd_mqa);
                    }
                    else {    
                        this.layerText.setText(R.string.status_d1_layer_cd);
                    }// if.
                    this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(255));
                } break;
                case 1:{
                    this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_sacd_stereo));
                    this.layerText.setText(R.string.status_d1_layer_sacd);
                    this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(255));
                } break;
                case 4:{
                    this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_sacd_multi));
                    this.layerText.setText(R.string.status_d1_layer_sacd);
                    this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(255));
                } break;
                default:{
                    this.layerImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_cd_none));
                    this.layerText.setText(R.string.status_d1_layer_sacd);
                    this.layerText.setTextColor(this.layerText.getTextColors().withAlpha(0));
                }
            }
            // layer image alpha.
            fw = device.getSourceCount();
            if (fw >= 2) {
                this.layerImage.setAlpha(1.0F);
            }
            else {
                this.layerImage.setAlpha(0.625F);
            }
            // total text.
            this.totalText.setText(R.string.status_d1_total);
            // Full color only when linked and the input code is not 5.
            if (device.isLinked() && sourceCount != 5) {
                this.totalText.setTextColor(this.totalText.getTextColors().withAlpha(255));
            }
            else {
                this.totalText.setTextColor(this.totalText.getTextColors().withAlpha(32));
            }
            // loop image.
            if (sourceCount == 5) { this.loopImage.setAlpha(0.125F); }
            else if (sourceCount < 9) { this.loopImage.setAlpha(0.625F); }
            else { this.loopImage.setAlpha(1.0F); }

            // repeat.
            if (sourceCount == 5) {
                this.repeatText.setText(R.string.status_d1_repeat_none);
                this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(32));
            }
            else {
                fw = device.getOutputMode();
                // Output modes 0, 1 and 2 set none, track or disc; any other value leaves the
                // previous text and color untouched.
                switch (fw) {
                    case 0:{
                        this.repeatText.setText(R.string.status_d1_repeat_none);
                        this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(32));
                    } break;
                    case 1:{
                        this.repeatText.setText(R.string.status_d1_repeat_track);
                        this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(255));
                    } break;
                    case 2:{
                        this.repeatText.setText(R.string.status_d1_repeat_disc);
                        this.repeatText.setTextColor(this.repeatText.getTextColors().withAlpha(255));
                    } break;
                    default:{}
                }// switch.
            }// if.

            // track number,
            final int sourceSlot = device.getSampleRate();
            if (sourceSlot > 0) {

                this.trackText.setText(String.format(Locale.US, "%d", Math.min(device.getSampleRate(), 99)));
                this.trackText.setTextColor(this.trackText.getTextColors().withAlpha(255));
                // The number blinks while isOutputOn holds; otherwise any earlier blink is
                // stopped.
                if (device.isOutputOn()) {
                    if (this.trackText.getAnimation() == null) {
                        // animate.
                        final Animation amountOfTime = new AlphaAnimation(0.0F, 1.0F);
                        amountOfTime.setDuration(666L);
                        amountOfTime.setStartOffset(20L);
                        amountOfTime.setRepeatMode(Animation.REVERSE);
                        amountOfTime.setRepeatCount(Animation.INFINITE);
                        this.trackText.startAnimation(amountOfTime);
                    }// if.
                }
                else {
                    this.trackText.clearAnimation();
                }// if.
            }
            // none.
            else {
                // Zero or negative values show the none string, faded and still.
                this.trackText.setText(R.string.status_d1_track_none);
                this.trackText.setTextColor(this.trackText.getTextColors().withAlpha(32));
                this.trackText.clearAnimation();
            }// if.

            // status image; with no disc it is hidden and the rest of this block is skipped.
            statusBlock:
            if (!device.isActiveMode()) {
                // Output format 2 or 1 shows skip backward or forward, then isFlagB shows play;
                // only when none apply does the input code choose the icon.
                if (device.getOutputFormat() == 2) {
                    this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_skip_backward));
                }
                else if (device.getOutputFormat() == 1){
                    this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_skip_forward));
                }
                else if (device.isFlagB()) {
                    this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_play));
                }
                else {
                    // Code 5 hides the icon and the labelled break jumps past the alpha and blink
                    // steps below straight to the transport time.
                    if (sourceCount == 5) {
                        this.statusImage.setAlpha(0.0F);
                        this.statusImage.clearAnimation();
                        break statusBlock;
                    }

                    // Codes 8, 9 and 10 pick stop, play and pause; any other code keeps whatever
                    // icon was set before.
                    switch (sourceCount) {
                        case 8:{
                            this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_stop));
                        } break;
                        case 9:{
                            this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_play));
                        } break;
                        case 10:{
                            this.statusImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.player_pause));
                        } break;
                    }// switch.
                }// if.
                this.statusImage.setAlpha(1.0F);
                // The icon blinks when getPllState equals -0x400000L or isFlagB holds, and is
                // still otherwise.
                final long ptt = device.getPllState();
                if (ptt == -0x400000L || device.isFlagB()) {
                    if (this.statusImage.getAnimation() == null) {
                        final Animation amountOfTime = new AlphaAnimation(0.0F, 1.0F);
                        amountOfTime.setDuration(666L);
                        amountOfTime.setStartOffset(20L);
                        amountOfTime.setRepeatMode(Animation.REVERSE);
                        amountOfTime.setRepeatCount(Animation.INFINITE);
                        this.statusImage.startAnimation(amountOfTime);
                    }// if.
                }
                else {
                    this.statusImage.clearAnimation();
                }
            }
            else {
                // In active mode the icon is hidden and its blink stopped.
                this.statusImage.setAlpha(0.0F);
                this.statusImage.clearAnimation();
            }// if.

            // transport time.
            if (this.timeText.getAnimation() != null) { this.timeText.clearAnimation(); }
            final long cDisc = device.getPllState();
            if (sourceCount == 5) {
                this.timeText.setText(R.string.status_d1_no_disc);
                this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
            }
            else {
                // Any value other than -0x400000L is shown as seconds with its sign kept apart:
                // -75 becomes a Duration of 75 seconds, formatted with style 2 and prefixed with
                // "-". The -0x400000L value shows the zero-time string instead.
                if (cDisc != -0x400000L) {
                    final String time = new Duration().setSeconds(Math.abs(cDisc)).formatWithStyle(2);
                    final String transportTime = (cDisc < 0L) ? "-" + time : time;
                    this.timeText.setText(transportTime);
                    this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
                }
                else {
                    this.timeText.setText(R.string.status_d1_time_zero);
                    this.timeText.setTextColor(this.timeText.getTextColors().withAlpha(255));
                }// if.
            }// if.
        }// if.

        // From here on every view is updated in both branches above.
        this.fileInfoText.setText(device.getInputLabel());

        // lock switch.
        if (device.isLocked()) { this.lockImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.status_locked)); }
        else { this.lockImage.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.status_unlocked)); }// if.

        // sample rate.
        if (device.isClockInternal()) {
            this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_clock_internal));
        }
        else {
            switch (device.getSourceCode()) {
                case 1:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_44100));
                    break;
                case 2:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_48000));
                    break;
                case 3:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_88200));
                    break;
                case 4:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_96000));
                    break;
                case 5:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_100000));
                    break;
                case 6:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_176400));
                    break;
                case 7:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_192000));
                    break;
                case 8:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_352800));
                    break;
                case 9:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_384000));
                    break;
                case 10:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_705600));
                    break;
                case 11:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_768000));
                    break;
                case 18:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_2822400));
                    break;
                case 15:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_3072000));
                    break;
                case 14:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_10000000));
                    break;
                case 21:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_22579200));
                    break;
                case 22:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_24576000));
                    break;
                // Codes with no case, such as 12, 13, 16, 17, 19, 20 or anything above 22, show
                // the unknown string.
                default:
                    this.sampleRateText.setText(this.chControl.getResources().getString(R.string.status_fs_unknown));
                    break;
            }// switch.
        }// if.

        // power image.
        if (device.isPolarityInverted()) { this.powerImage.setAlpha(1.0F); }
        else { this.powerImage.setAlpha(0.125F); }// if.

        // phase image.
        if (device.getInvertedPhase() == null) {
            this.phaseImage.setAlpha(0.0F);
        }
        else {
            final boolean phaseValue = device.getInvertedPhase();
            if (phaseValue) {
                if (device.isPhaseInverted()) {
                    this.phaseImage.setAlpha(0.625F);
                }
                else {
                    this.phaseImage.setAlpha(1.0F);
                }// if.
            }
            else {
                this.phaseImage.setAlpha(0.125F);
            }// if.
        }// if.

        // current device updates.
        String deviceDeviceUpdateMessage = null;
        if (device.matchesScope(Device2.AccessScope.APP)) {
            deviceDeviceUpdateMessage = this.getString(R.string.status_update_web);
            if (device.isPolarityInverted()) {
                deviceDeviceUpdateMessage = this.getString(R.string.status_update_web_x1);
            }// if.
        }

        else if (device.matchesScope(Device2.AccessScope.KEY)) {
            deviceDeviceUpdateMessage = this.getString(R.string.status_update_key);
        }

        else if (device.matchesScope(Device2.AccessScope.WEB)) {
            deviceDeviceUpdateMessage = this.getString(R.string.status_update_web);
            // In the WEB scope a firmware-updater setting of 2 swaps in the no_key message;
            // without a host or Settings the web message stays.
            if (this.chControl != null && this.chControl.getMuteControl() != null) {
                if (this.chControl.getMuteControl().getDevicesFirmwareUpdater() == 2) {
                    deviceDeviceUpdateMessage = this.getString(R.string.status_update_no_key);
                }
            }
        }

        else if (device.isGroupMode()) {
            deviceDeviceUpdateMessage = this.getString(R.string.status_update_app);
        }// if.

        if (deviceDeviceUpdateMessage != null) {
            this.updateText.setVisibility(View.VISIBLE);
            this.updateText.setText(deviceDeviceUpdateMessage);
        }
        else {
            this.updateText.setVisibility(View.GONE);
            // Text is reset while hidden so a later match never shows a stale message.
            this.updateText.setText(R.string.status_update_web);
        }// if.

        // transport buttons.
        if (!device.isDimmedFlag()) {
            this.pauseImage.setAlpha(0.125F);
            this.forwardImage.setAlpha(0.125F);
            this.backwardImage.setAlpha(0.125F);
        }
        else {
            this.pauseImage.setAlpha(1.0F);
            this.forwardImage.setAlpha(1.0F);
            this.backwardImage.setAlpha(1.0F);
        }// if.

        // eject.
        if (device.isPlaying() || device.isStandbyMode()) { this.ejectImage.setRotation(0.0F); }
        else if (device.isActiveMode()) { this.ejectImage.setRotation(180.0F); }// if.
    }// fun.

    @Override
    public void onDeviceEvent(final Device2 device, final int eventCode, final int value) {
        // Events before onStart are dropped; a null source device is treated as relevant, an event
        // for another device is ignored.
        if (!this.started) { return; }
        
        final AudioDevice currentDevice = this.getDevice();
        if (device != null && !device.equals(currentDevice)) { return; }

        // Redraws everything from the device's current state rather than applying the single
        // change.
        this.refreshDisplay(currentDevice);
    }// fun.

    @Override
    public void onItemPicked(final int pick) {
        final AudioDevice device = this.getDevice();
        if (device != null) {
            // The pick is an index into getSourceIndexes; an index at or past the array's end
            // sends nothing. The value is narrowed to byte, so 200 would be sent as -56.
            final int[] ic = device.getSourceIndexes();
            if (pick < ic.length) { device.sendSource((byte) ic[pick]); }// if.
        }// if.
    }// fun.

    @Override
    public void onTrackSelected(final int trackSelected) {
        final AudioDevice currentDevice = this.getDevice();
        // Forwards the chosen track to the device through sendLevel; nothing happens without a
        // bound device.
        if (currentDevice != null) { currentDevice.sendLevel(trackSelected); }
    }// fun.
    
    /**
     * Overridden with an empty body; redraws here go through refreshDisplay, called from onResume
     * and onDeviceEvent.
     */
    @Override
    public void refreshView() {
        // no-code.
    }
}
