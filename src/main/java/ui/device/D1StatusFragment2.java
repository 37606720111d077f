/*
 * Shows the live status of one device picked by the "deviceIdentity" argument, and turns taps on
 * its widgets into requests to that device. onAttach keeps the hosting CHControl, and onCreateView
 * looks up the DeviceSettings3 controller, inflates the layout and wires the listeners. onStart
 * registers the fragment for device events and sets started. From then on, onDeviceEvent and
 * onResume repaint every widget through updateStatus, while clicks, long clicks and picker
 * callbacks call the controller's send and set methods. onStop unregisters and clears started, and
 * onDetach drops the activity reference.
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

import app.player.config.Settings;
import app.browse.task.Duration;
import device2.Device2;
import device2.DeviceSettings3;

/**
 * One instance serves as the click, long-click, track-picker, layer-picker and device-event
 * listener, so each callback must first check started or that super.getController() is non-null
 * before touching the device.
 */
public class D1StatusFragment2 extends DeviceControlFragment implements View.OnClickListener, View.OnLongClickListener, TrackPickerDialog.OnTrackSelectedListener, CHService.OnCHDeviceListener, LayerPickerDialog.LayerListener {

    /**
     * Set to the argument's identity only when onCreateView finds a matching controller, and null
     * in every other case.
     */
    public String deviceIdentity;
    /**
     * The hosting activity, held from onAttach to onDetach. It is the Context for drawables and
     * dialogs and the registry for device listeners, and it stays null if the host is not a
     * CHControl.
     */
    public CHControl control;
    /**
     * True only between an onStart that found a controller and the next onStop. onClick,
     * onDeviceEvent and onPause rely on it, so events that arrive outside that window are ignored.
     */
    public boolean started;
    /**
     * Widget references are filled in onCreateView only when a controller was found. Otherwise
     * they stay null and updateStatus must not run.
     */
    public TextView layerText, totalText, repeatText, trackText, timeText, layoutText,
            fsText, fileInfoText;
    public ImageView muteImage, statusImage, lockImage, powerImage, phaseImage, backwardImage,
            ejectImage, pauseImage, forwardImage, loopImage, layerImage;

    /**
     * Mute can be toggled only if flag M is clear, getDim() is non-null and the activity's
     * mute-control settings allow device mute. The null check matters because onClick unboxes
     * !controller.getDim().
     */
    private boolean canToggleMute(final DeviceSettings3 controller) {
        if (controller.isFlagM())
            return false;
        if (controller.getDim() == null)
            return false;
        if (this.control != null) {
            Settings settings = this.control.getMuteControl();
            if (settings != null)
                return settings.isDevicesMute();
        }
        return false;
    }

    /**
     * Mirrors canToggleMute for phase. The null check on getInvertedPhase() protects the unboxing
     * in onClick, and a set second-inverted flag blocks toggling, which matches the 0.625 alpha
     * shown for that state.
     */
    private boolean canTogglePhase(final DeviceSettings3 controller) {
        if (controller.isSecondInverted())
            return false;
        if (controller.getInvertedPhase() == null)
            return false;
        if (this.control != null) {
            Settings settings = this.control.getMuteControl();
            if (settings != null)
                return settings.isDevicesPhase();
        }
        return false;
    }

    /**
     * Display modes 1 and 9 are excluded. onClick only uses this test to decide whether tapping
     * the time text calls toggleTimeInfo.
     */
    private boolean isLayerSelectable(final DeviceSettings3 controller) {
        final int mode = controller.getDisplayMode();
        return ((mode != 1) && (mode != 9));
    }

    /**
     * Repaints every widget from the controller's current state. The work splits on isFlagQ into a
     * dimmed placeholder branch and a full branch, followed by parts shared by both. Blinking
     * animations start only when none is attached, so repeated calls keep the blink phase running
     * instead of restarting it.
     */
    private void updateStatus(final DeviceSettings3 controller) {
        int mode = controller.getDisplayMode();
        if (Boolean.TRUE.equals(controller.getDim()))
            muteImage.setAlpha(1.0f);
        else
            muteImage.setAlpha(0.125f);
        // With flag Q clear, layer, total, repeat and track are shown in their "none" form. Text
        // is dimmed to alpha 0x20 (32 of 255) and images to 0.125.
        if (!controller.isFlagQ()) {
            layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_cd_none));
            layerImage.setAlpha(0.125f);
            layerText.setText(R.string.status_d1_layer_none);
            layerText.setTextColor(layerText.getTextColors().withAlpha(0x20));
            totalText.setTextColor(totalText.getTextColors().withAlpha(0x20));
            loopImage.setAlpha(0.125f);
            repeatText.setText(R.string.status_d1_repeat_none);
            repeatText.setTextColor(repeatText.getTextColors().withAlpha(0x20));
            trackText.setText(R.string.status_d1_track_none);
            trackText.setTextColor(trackText.getTextColors().withAlpha(0x20));
            // A set high bit shows a blinking play icon. Otherwise the icon is made fully
            // transparent and any blink is stopped.
            if (controller.isHighBitSet()) {
                if (statusImage.getAnimation() == null) {
                    statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                    statusImage.setAlpha(1.0f);
                    Animation blink = new AlphaAnimation(0.0f, 1.0f);
                    // 0x29a is 666 ms per fade. With REVERSE and INFINITE repeats the icon fades
                    // in over 666 ms, out over 666 ms, and so on until cleared.
                    blink.setDuration(0x29a);
                    blink.setRepeatMode(Animation.REVERSE);
                    blink.setRepeatCount(Animation.INFINITE);
                    statusImage.startAnimation(blink);
                }
            } else {
                statusImage.setAlpha(0.0f);
                if (statusImage.getAnimation() != null) {
                    statusImage.clearAnimation();
                }
            }
            timeText.setText(R.string.status_d1_time_zero);
            // In display mode one or two the zero time is dimmed. In any other mode it blinks at
            // full alpha; 0x2 and -1 are the numeric values of Animation.REVERSE and
            // Animation.INFINITE.
            if (controller.isDisplayModeOneOrTwo()) {
                timeText.setTextColor(timeText.getTextColors().withAlpha(0x20));
            } else {
                if (timeText.getAnimation() == null) {
                    timeText.setTextColor(timeText.getTextColors().withAlpha(0xff));
                    Animation blink = new AlphaAnimation(0.0f, 1.0f);
                    blink.setDuration(0x29a);
                    blink.setStartOffset(20);
                    blink.setRepeatMode(0x2);
                    blink.setRepeatCount(-1);
                    timeText.startAnimation(blink);
                }
            }
        }
        else {
            // The channel mode chooses the layer icon and label. Flag R swaps the multichannel
            // label between the dm and 6ch strings, and unknown modes fall back to the "none"
            // icon.
            switch (controller.getChannelMode()) {
                case 1: {
                    layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_sacd_multi));
                    if (controller.isFlagR())
                        layerText.setText(R.string.status_d1_layer_sacd_dm);
                    else
                        layerText.setText(R.string.status_d1_layer_sacd_6ch);
                    layerText.setTextColor(layerText.getTextColors().withAlpha(0xff));
                    break;
                }
                case 2: {
                    layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_sacd_stereo));
                    layerText.setText(R.string.status_d1_layer_sacd);
                    layerText.setTextColor(layerText.getTextColors().withAlpha(0xff));
                    break;
                }
                case 3: {
                    layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_cd_stereo));
                    // Sub-modes 1, 2 and 4 all give the cd_mqa label and 3 gives cd_mqa_s. Any
                    // other value, 0 included, gives the plain cd label.
                    switch (controller.getSubMode()) {
                        case 1:
                        case 2: {
                            layerText.setText(R.string.status_d1_layer_cd_mqa);
                            break;
                        }
                        case 3: {
                            layerText.setText(R.string.status_d1_layer_cd_mqa_s);
                            break;
                        }
                        case 4: {
                            layerText.setText(R.string.status_d1_layer_cd_mqa);
                            break;
                        }
                        default: {
                            layerText.setText(R.string.status_d1_layer_cd);
                            break;
                        }
                    }
                    layerText.setTextColor(layerText.getTextColors().withAlpha(0xff));
                    break;
                }
                default: {
                    layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_cd_none));
                    layerText.setText(R.string.status_d1_layer_none);
                    // Alpha 0 hides the label entirely, unlike the 0x20 dimming used elsewhere for
                    // absent values.
                    layerText.setTextColor(layerText.getTextColors().withAlpha(0));
                    break;
                }
            }
            // Full opacity signals that the layer picker is available. onClick opens it under the
            // same rule of two or more selected outputs.
            if (controller.getSelectedCount() >= 2) {
                layerImage.setAlpha(1.0f);
            } else {
                layerImage.setAlpha(0.625f);
            }
            totalText.setText(R.string.status_d1_total);
            // The total label is bright only when the high flag is set and the display mode is not
            // 1.
            if (controller.isHighFlag() && (mode != 1))
                totalText.setTextColor(totalText.getTextColors().withAlpha(0xff));
            else
                totalText.setTextColor(totalText.getTextColors().withAlpha(0x20));
            if (mode == 1)
                loopImage.setAlpha(0.125f);
            else {
                // Modes 11 to 32 inclusive give a fully opaque loop icon. For example, mode 20
                // gives 1.0 and mode 5 gives 0.625, while mode 1 was already handled as 0.125.
                if ((mode >= 11) && (mode <= 32)) {
                    loopImage.setAlpha(1.0f);
                } else {
                    loopImage.setAlpha(0.625f);
                }
            }
            if (mode == 1) {
                repeatText.setText(R.string.status_d1_repeat_none);
                repeatText.setTextColor(repeatText.getTextColors().withAlpha(0x20));
            } else {
                // Mode1 0, 1 and 2 map to none, track and disc. Any other value leaves the repeat
                // label as the previous update set it.
                switch (controller.getMode1()) {
                    case 0: {
                        repeatText.setText(R.string.status_d1_repeat_none);
                        repeatText.setTextColor(repeatText.getTextColors().withAlpha(0x20));
                        break;
                    }
                    case 1: {
                        repeatText.setText(R.string.status_d1_repeat_track);
                        repeatText.setTextColor(repeatText.getTextColors().withAlpha(0xff));
                        break;
                    }
                    case 2: {
                        repeatText.setText(R.string.status_d1_repeat_disc);
                        repeatText.setTextColor(repeatText.getTextColors().withAlpha(0xff));
                        break;
                    }
                }
            }
            // A positive value is shown as a number capped at two digits, so 120 displays as "99".
            // Zero or negative shows the dimmed "none" string and stops any blink.
            if (controller.getValue1() > 0) {
                trackText.setText(String.format(Locale.US, "%d", Math.min(controller.getValue1(), 99)));
                trackText.setTextColor(trackText.getTextColors().withAlpha(0xff));
                // The selector-high flag makes the track number blink, and a clear flag stops it
                // on every update.
                if (controller.isSelectorHigh()) {
                    if (trackText.getAnimation() == null) {
                        Animation blink = new AlphaAnimation(0.0f, 1.0f);
                        blink.setDuration(0x29a);
                        blink.setStartOffset(20);
                        blink.setRepeatMode(0x2);
                        blink.setRepeatCount(-1);
                        trackText.startAnimation(blink);
                    }
                } else {
                    trackText.clearAnimation();
                }
            } else {
                trackText.setText(R.string.status_d1_track_none);
                trackText.setTextColor(trackText.getTextColors().withAlpha(0x20));
                trackText.clearAnimation();
            }
            if (!controller.isDisplayModeOneOrTwo()) {
                // no disc: the status icon stays hidden and nothing else is done
                boolean visible = true;
                // Mode2 takes priority: 2 gives skip backward and 1 gives skip forward. Next comes
                // the high bit, which gives play, and only then the display mode switch.
                if (controller.getMode2() == 2) {
                    statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_skip_backward));
                } else {
                    if (controller.getMode2() == 1) {
                        statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_skip_forward));
                    } else {
                        if (controller.isHighBitSet()) {
                            statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                        } else {
                            // Modes that are not listed set no drawable, so the icon keeps
                            // whatever the last update showed. Only mode 1 clears visible, which
                            // makes the icon transparent.
                            switch (mode) {
                                case 1:
                                    statusImage.setAlpha(0.0f);
                                    statusImage.clearAnimation();
                                    visible = false;
                                    break;
                                case 0x4:
                                    statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                                    break;
                                case 0x7:
                                    statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                                    break;
                                case 0x5:
                                case 0x8:
                                    statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_pause));
                                    break;
                                case 0xb:
                                case 0xc:
                                    statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                                    break;
                                case 0x13:
                                case 0x14:
                                case 0x15:
                                case 0x16:
                                case 0x17:
                                case 0x18:
                                    statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                                    break;
                                case 0x9:
                                    statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_stop));
                                    break;
                                case 0x19:
                                case 0x1a:
                                case 0x1b:
                                case 0x1c:
                                case 0x1d:
                                case 0x1e:
                                case 0x1f:
                                case 0x20:
                                    statusImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_pause));
                            }
                        }
                    }
                }
                // A visible icon is made opaque. It stays still when the time is known and the
                // high bit is clear, and blinks in every other case.
                if (visible) {
                    statusImage.setAlpha(1.0f);
                    // -32768 marks an unknown time
                    if (controller.getOffset2() != -32768 && !controller.isHighBitSet()) {
                        statusImage.clearAnimation();
                    } else if (statusImage.getAnimation() == null) {
                        Animation blink = new AlphaAnimation(0.0f, 1.0f);
                        blink.setDuration(0x29a);
                        blink.setStartOffset(20);
                        blink.setRepeatMode(0x2);
                        blink.setRepeatCount(-1);
                        statusImage.startAnimation(blink);
                    }
                }
            } else {
                statusImage.setAlpha(0.0f);
                statusImage.clearAnimation();
            }
            // Removes any blink started in the placeholder branch, now that real time data is
            // available.
            if (timeText.getAnimation() != null)
                timeText.clearAnimation();
            // For mode 1 the no-disc text wins even when a time is reported. A known time is
            // formatted with style 2, and -32768 falls back to the zero-time string.
            long time = controller.getOffset2();
            if (mode == 0x1) {
                timeText.setText(R.string.status_d1_no_disc);
                timeText.setTextColor(timeText.getTextColors().withAlpha(0xff));
            } else if (time != -32768) {
                String formatted = new Duration().
                        setSeconds(time).
                        formatWithStyle(0x2);
                // The odd-selector flag puts a leading "-" in front of the formatted time.
                if (controller.isSelectorOdd())
                    timeText.setText("-" + formatted);
                else
                    timeText.setText(formatted);
                timeText.setTextColor(timeText.getTextColors().withAlpha(0xff));
            } else {
                timeText.setText(R.string.status_d1_time_zero);
                timeText.setTextColor(timeText.getTextColors().withAlpha(0xff));
            }
        }
        // Everything from here on runs for both branches, whatever flag Q holds.
        fileInfoText.setText(controller.getTransportModeName());
        if (controller.getEnabled())
            lockImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.status_locked));
        else
            lockImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.status_unlocked));
        // An internal clock overrides the sample-rate index, so getIndex2() is read only for an
        // external clock.
        if (controller.isInternalClock()) {
            fsText.setText(control.getResources().getString(R.string.status_clock_internal));
        } else {
            // Indices 1 to 16 each select their own sample-rate string; for example, 4 selects
            // status_fs_96000 and 10 selects status_fs_2822400. 0, a negative value or anything
            // above 16 shows status_fs_unknown.
            switch (controller.getIndex2()) {
                case 1: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_44100));
                    break;
                }
                case 2: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_48000));
                    break;
                }
                case 3: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_88200));
                    break;
                }
                case 4: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_96000));
                    break;
                }
                case 5: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_100000));
                    break;
                }
                case 6: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_176400));
                    break;
                }
                case 7: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_192000));
                    break;
                }
                case 8: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_352800));
                    break;
                }
                case 9: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_384000));
                    break;
                }
                case 10: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_2822400));
                    break;
                }
                case 11: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_10000000));
                    break;
                }
                case 12: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_22579200));
                    break;
                }
                case 13: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_24576000));
                    break;
                }
                case 14: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_3072000));
                    break;
                }
                case 15: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_705600));
                    break;
                }
                case 16: {
                    fsText.setText(control.getResources().getString(R.string.status_fs_768000));
                    break;
                }
                default:
                    fsText.setText(control.getResources().getString(R.string.status_fs_unknown));
                    break;
            }
        }
        if (controller.isModeOne())
            powerImage.setAlpha(1.0f);
        else
            powerImage.setAlpha(0.125f);
        // Phase alpha has four levels: null hides the icon (0), true with second-inverted clear
        // gives 1.0, true with it set gives 0.625, and false gives 0.125.
        if (controller.getInvertedPhase() == null) {
            phaseImage.setAlpha(0.0f);
        } else {
            if (controller.getInvertedPhase()) {
                if (!controller.isSecondInverted())
                    phaseImage.setAlpha(1.0f);
                else
                    phaseImage.setAlpha(0.625f);
            } else {
                phaseImage.setAlpha(0.125f);
            }
        }
        // APP scope takes precedence and shows the web message, or its x1 variant when isModeOne
        // holds. The app message appears only when the scope does not match and the patch check
        // reports a mismatch.
        String info = null;
        if (controller.matchesScope(Device2.AccessScope.APP)) {
            info = getString(R.string.status_update_web);
            if (controller.isModeOne())
                info = getString(R.string.status_update_web_x1);
        } else if (controller.isPatchMismatch())
            info = getString(R.string.status_update_app);
        if (info != null) {
            layoutText.setVisibility(View.VISIBLE);
            layoutText.setText(info);
        }
        else {
            // When hidden, the view's text is reset to the default web message.
            layoutText.setVisibility(View.GONE);
            layoutText.setText(R.string.status_update_web);
        }
        // Only pause, forward and backward are dimmed without flag Q. Play, stop and eject keep
        // their alpha.
        if (!controller.isFlagQ()) {
            pauseImage.setAlpha(0.125f);
            forwardImage.setAlpha(0.125f);
            backwardImage.setAlpha(0.125f);
        } else {
            pauseImage.setAlpha(1.0f);
            forwardImage.setAlpha(1.0f);
            backwardImage.setAlpha(1.0f);
        }
        // Modes four and three point the eject icon up, and modes one and two turn it 180 degrees.
        // Any other mode keeps the last rotation. onClick uses the same mode split to choose which
        // query eject sends.
        if (controller.isDisplayModeFour() || controller.isDisplayModeThree()) {
            ejectImage.setRotation(0.0f);
        } else {
            if (controller.isDisplayModeOneOrTwo())
                ejectImage.setRotation(180.0f);
        }
    }

    //
    //  TrackPickerDialog callbacks

    @Override
    public void onTrackSelected(int index) {
        // Forwards the picker's index unchanged. The dialog was opened with getValue2() as its
        // count, so the index is expected to be in that range.
        final DeviceSettings3 controller = super.getController();
        if (controller != null)
            controller.sendOutputSelect(index);
    }

    //
    //  CHService.OnCHDeviceListener callbacks

    @Override
    public void onDeviceEvent(Device2 source, int eventId, int state) {
        // filter events
        if (!this.started)
            return;
        // A null source is treated as concerning this fragment's device, so it also triggers a
        // repaint.
        final DeviceSettings3 controller = super.getController();
        if (source == null || source.equals(controller)) {
            this.updateStatus(controller);
        }
    }

    //
    //  LayerPickerDialog.LayerListener callbacks

    @Override
    public void onItemPicked(int layerNo) {
        // The picker position is an index into getSelectedOutputs(), and the stored value is sent,
        // narrowed to a byte. A position at or past the array's end is ignored.
        final DeviceSettings3 controller = super.getController();
        if (controller != null) {
            final int layerArray[] = controller.getSelectedOutputs();
            if (layerNo < layerArray.length)
                controller.sendSelector((byte)layerArray[layerNo]);
        }
    }

    //
    //  Fragment life-cycle callbacks

    @Override
    public void onAttach(Context context)
    {
        // Any host other than CHControl leaves control null, so onCreateView inflates nothing and
        // returns a null view.
        super.onAttach(context);
        this.control = null;
        if (context instanceof CHControl)
            this.control = (CHControl) context;
    }

    /**
     * Each id maps to one controller call. No widget is changed here, because widgets only change
     * in updateStatus.
     */
    @Override
    public void onClick(View view) {
        // filter events
        if (!this.started)
            return;
        final DeviceSettings3 controller = super.getController();
        if (controller == null)
            return;
        switch (view.getId()) {
            case R.id.diskPlayerImageStop: {
                controller.sendDisplayQuery();
                break;
            }
            case R.id.diskPlayerImageForward: {
                controller.sendNetworkQuery();
                break;
            }
            case R.id.diskPlayerImagePlay: {
                controller.sendInfoRequest();
                break;
            }
            case R.id.diskPlayerImageBackward: {
                controller.sendOutputQuery();
                break;
            }
            case R.id.diskPlayerImagePause: {
                controller.sendOptionsRequest();
                break;
            }
            // Eject sends the time query in display modes one and two and the status query in
            // modes four and three. In other modes it sends nothing.
            case R.id.diskPlayerImageEject: {
                if (controller.isDisplayModeOneOrTwo())
                    controller.sendTimeQuery();
                else {
                    if (controller.isDisplayModeFour()
                            || controller.isDisplayModeThree())
                        controller.sendStatusQuery();
                }
                break;
            }
            case R.id.deviceD1StatusImageViewPhase: {
                if (this.canTogglePhase(controller))
                    controller.setInvertedPhase(!controller.getInvertedPhase());
                break;
            }
            case R.id.diskPlayerImageLoop: {
                controller.sendMode1Toggle();
                break;
            }
            // The picker receives the names and the current index of the selected outputs, and its
            // choice comes back through onItemPicked.
            case R.id.diskPlayerImageLayer: {
                if (controller.getSelectedCount() >= 2)
                    LayerPickerDialog.LayerPickerHolder.show(
                            this.control,
                            controller.getSelectedLayerNames(),
                            controller.getSelectedIndex(),
                            this);
                break;
            }
            case R.id.deviceD1StatusImageViewMute: {
                if (this.canToggleMute(controller))
                    controller.setMonitor(!controller.getDim());
                break;
            }
            // Tapping the track number opens the same track picker as a long press on the
            // transport buttons, and only when getValue2() is positive.
            case R.id.deviceD1StatusTextViewTrack: {
                if (controller.getValue2() > 0)
                    TrackPickerDialog.TrackPickerHolder.show(
                            this.control,
                            controller.getValue2(),
                            this);
                break;
            }
            case R.id.deviceD1StatusTextViewTime: {
                if (this.isLayerSelectable(controller)) {
                    controller.toggleTimeInfo();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resets identity and started so a recreated instance starts with no device and no event
        // handling.
        super.onCreate(savedInstanceState);
        this.deviceIdentity = null;
        this.started = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        DeviceSettings3 device = null;
        this.deviceIdentity = null;
        // Without an activity or arguments, or when no controller matches the identity, the method
        // returns null and hands a null device to setDevice.
        if (this.control != null && this.getArguments() != null) {
            String identity = this.getArguments().getString("deviceIdentity");
            device = DeviceControlFragment.findController(
                this.control,
                identity
            );
            if (device != null) {
                this.deviceIdentity = identity;
                // The view is inflated with the activity as Context and not attached to container,
                // and the fragment framework adds it.
                view = LayoutInflater.from(this.control).inflate(R.layout.device_d1_status_fragment_v0103, container, false);
                layerText = view.findViewById(R.id.deviceD1StatusTextViewLayer);
                totalText = view.findViewById(R.id.deviceD1StatusTextViewTotal);
                // Mute, track, time, phase, layer, transport and loop widgets get click handlers.
                // Only backward, play and forward also get long-click handlers.
                muteImage = view.findViewById(R.id.deviceD1StatusImageViewMute);muteImage.setOnClickListener(this);
                repeatText = view.findViewById(R.id.deviceD1StatusTextViewRepeat);
                trackText = view.findViewById(R.id.deviceD1StatusTextViewTrack);trackText.setOnClickListener(this);
                statusImage = view.findViewById(R.id.deviceD1StatusImageViewStatus);
                timeText = view.findViewById(R.id.deviceD1StatusTextViewTime);timeText.setOnClickListener(this);
                lockImage = view.findViewById(R.id.deviceD1StatusImageViewLock);
                fsText = view.findViewById(R.id.deviceD1StatusTextViewFS);
                powerImage = view.findViewById(R.id.deviceD1StatusImageViewPower);
                phaseImage = view.findViewById(R.id.deviceD1StatusImageViewPhase);phaseImage.setOnClickListener(this);
                layoutText = view.findViewById(R.id.d1StatusDeviceLayoutTextView);
                fileInfoText = view.findViewById(R.id.diskPlayerFileInfo);
                layerImage = view.findViewById(R.id.diskPlayerImageLayer);
                layerImage.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_cd_none));
                layerImage.setOnClickListener(this);
                backwardImage = view.findViewById(R.id.diskPlayerImageBackward);
                backwardImage.setOnClickListener(this);
                backwardImage.setOnLongClickListener(this);
                // Play and stop have no fields, so they are found by id again just to attach
                // listeners. updateStatus never changes them.
                view.findViewById(R.id.diskPlayerImagePlay).setOnClickListener(this);
                view.findViewById(R.id.diskPlayerImagePlay).setOnLongClickListener(this);
                pauseImage = view.findViewById(R.id.diskPlayerImagePause);
                pauseImage.setOnClickListener(this);
                view.findViewById(R.id.diskPlayerImageStop).setOnClickListener(this);
                forwardImage = view.findViewById(R.id.diskPlayerImageForward);
                forwardImage.setOnClickListener(this);
                forwardImage.setOnLongClickListener(this);
                ejectImage = view.findViewById(R.id.diskPlayerImageEject);
                ejectImage.setOnClickListener(this);
                loopImage = view.findViewById(R.id.diskPlayerImageLoop);
                loopImage.setOnClickListener(this);
            }
        }
        // Called in every case, including with null, so the base class always reflects the outcome
        // of this lookup.
        super.setDevice(device);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops later callbacks from using a detached activity.
        this.control = null;
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on backward, forward or play opens the track picker when the device reports
        // a positive count. It then returns true to consume the event, and it returns false in
        // every other case.
        final DeviceSettings3 controller = super.getController();
        if (controller != null)
            switch (view.getId()) {
                case R.id.diskPlayerImageBackward:
                case R.id.diskPlayerImageForward:
                case R.id.diskPlayerImagePlay: {
                    if (controller.getValue2() > 0) {
                        TrackPickerDialog.TrackPickerHolder.show(
                                this.control,
                                controller.getValue2(),
                                this);
                        return true;
                    }
                    break;
                }
            }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any open picker so its callback cannot arrive while the fragment is paused.
        if (this.started) {
            LayerPickerDialog.LayerPickerHolder.dismissCurrent();
            TrackPickerDialog.TrackPickerHolder.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repaints only when the activity's service is bound and a controller exists. This covers
        // changes missed while the fragment was not resumed.
        if (this.control != null && this.control.isServiceBound()) {
            final DeviceSettings3 controller = super.getController();
            if (controller != null) {
                this.updateStatus(controller);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers and sets started only when a controller exists. Here control is assumed
        // non-null, since the controller could only be found through it in onCreateView.
        if (super.getController() != null) {
            this.control.addDeviceListener(this);
            this.started = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters only if onStart registered, then clears started in every case so late events
        // are ignored.
        if (this.started) {
            if (super.getController() != null)
                this.control.removeDeviceListener(this);
        }
        this.started = false;
    }

    @Override
    public void refreshView() {
    }
}
