/*
 * Shows the live status of one device, chosen by the "deviceIdentity" argument, in one of four
 * sibling layouts: a message, the device's own indicators, a media renderer player, or a radio
 * player. Device events and UPnP player callbacks update the widgets, then scheduleUpdate runs
 * updateRunnable, which picks the layout through applyDisplayState. The coverTask field links
 * cover loading to that choice: while a cover download is counting down, the runnable re-checks
 * every 100 ms, and once the task is expired a player layout appears. Most callbacks return early
 * unless active is set; bindDevice sets it and onStop clears it, and all posting goes through the
 * main-thread handler.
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
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.cache.CachedBitmap;
import app.player.config.Settings;
import device2.Device2;
import device2.DeviceController;
import device2.Option;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.upnp.ItemMetadata;
import com.zalvavex.android.chcontrol.upnp.PlayerControl;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

import java.util.List;

public class DeviceStatusFragment3 extends DeviceViewBase implements View.OnClickListener, InputPickerDialog.InputPickerListener, PlayerControl.PlayerListener, SeekBar.OnSeekBarChangeListener, playlist2.SubscriptionListener, CHService.OnCHDeviceListener {
    /**
     * Tag for the Log calls in onStateChanged and CoverTask.run.
     */
    public static final String logTag = "com.zalvavex.android.chcontrol.views.i";
    /**
     * Main-looper handler shared by updateRunnable's 100 ms re-check and CoverTask's one-second
     * countdown, so both run on the UI thread and can be withdrawn with removeCallbacks.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Identity read from the fragment arguments in onCreateView; stays null when no matching
     * device was found.
     */
    public String deviceIdentity;
    public CHControl control;
    /**
     * Set by bindDevice and cleared in onStop; callbacks that touch the views check it, so events
     * arriving before binding or after stop leave the widgets alone.
     */
    public boolean active;
    /**
     * Flipped by refreshView; while true, updateRunnable shows the device layout even when a
     * player item is available.
     */
    public boolean suspended;
    /**
     * Seek-bar progress captured when a drag starts, put back in onStopTrackingTouch when the seek
     * is not applied.
     */
    public int seekStartProgress;
    /**
     * Three meanings: null means no cover state has been set, which makes updateRunnable show the
     * device layout; a non-expired task means a cover load is pending and blocks updatePlayerInfo;
     * an expired task lets a player layout show.
     */
    public CoverTask coverTask = null;
    /**
     * Created in onCreateView and shared by both play buttons to blink them while playback is
     * paused.
     */
    public Animation blinkAnimation;
    /**
     * Chooses the visible layout. A missing UPnP device, suspension, or a device that is unpaired,
     * in standby, offline or disabled falls back to the device layout. An expired coverTask
     * selects the radio layout when the current item's ID type is a radio type, and the renderer
     * layout otherwise.
     */
    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceController device = getDevice();
            if (active && device != null) {
                UpnpManager dev = getCurrentDevice();
                if (dev == null || dev.getDevice() == null || suspended) {
                    applyDisplayState(DisplayState.DEVICE);
                    return;
                }
                if (!device.isPaired() || device.isStandby() || !device.isOnlineNow() || !device.isEnabledNow()) {
                    applyDisplayState(DisplayState.DEVICE);
                    return;
                }
                // A null task means no item has set cover state, so the device view stays up.
                if (coverTask == null) {
                    applyDisplayState(DisplayState.DEVICE);
                } else if (coverTask.isExpired()) {
                    DisplayState displayState = DisplayState.RENDERER;
                    if (UPNPContentItem.IDType.isRadio(dev.getConnector().getCurrentItem() != null ? dev.getConnector().getCurrentItem().getIDType() : null)) {
                        displayState = DisplayState.RADIO;
                    }
                    applyDisplayState(displayState);
                } else {
                    // the cover is still loading, look again shortly
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 100L);
                }
            }
        }
    };
    /**
     * Four sibling containers; applyDisplayState keeps at most one of them visible.
     */
    public ViewGroup deviceLayout;
    /**
     * Device indicator widgets filled by updateDeviceStatus; their alpha, or their text-color
     * alpha, encodes each state.
     */
    public TextView freqText;
    public ImageView phaseIcon;
    public ImageView monoIcon;
    public ImageView muteIcon;
    public TextView volumeText;
    public TextView inputText;
    public ImageView lockIcon;
    public TextView clockText;
    public ImageView powerIcon;
    public TextView statusText;
    /**
     * Renderer player widgets filled by updatePlayerInfo and onStateChanged.
     */
    public ViewGroup rendererLayout;
    public TextView titleText;
    public TextView artistText;
    public TextView albumText;
    public TextView genreText;
    public TextView timeCurrentText;
    public TextView durationText;
    public TextView fileInfoText;
    /**
     * Renderer seek bar whose range updatePlayerInfo sets to the track duration, in the same
     * seconds as the time texts.
     */
    public SeekBar progressBar;
    public ImageView backwardButton;
    public ImageView playPauseButton;
    public ImageView stopButton;
    public ImageView forwardButton;
    public ImageView shuffleButton;
    public ImageView loopButton;
    public ImageView coverImage;
    /**
     * Message layout, shown for DisplayState.TEXT; onCreateView fills it with the
     * device-not-available message.
     */
    public ViewGroup messageLayout;
    public TextView messageText;
    public ImageView messageImage;
    /**
     * Radio player widgets; they reuse the title, artist, cover and format info computed for the
     * renderer layout.
     */
    public ViewGroup radioLayout;
    public ImageView radioCover;
    public TextView radioTitle;
    public TextView radioSlogan;
    public TextView radioTimeCurrentText;
    public TextView radioFileInfo;
    /**
     * Radio progress bar, disabled in onCreateView and given no change listener.
     */
    public SeekBar radioProgressBar;
    public ImageView radioPlayStopButton;

    /**
     * Resolves the UPnP side of the bound device on each call instead of caching it, so a device
     * that gains or loses its UPnP link is seen on the next call; null when no device is bound.
     */
    private UpnpManager getCurrentDevice() {
        DeviceController device = getDevice();
        if (device != null) {
            return device.getUpnpDevice();
        }
        return null;
    }

    /**
     * Marks the fragment active before anything else, because updateToggleAlpha, refreshPlayerInfo
     * and onStateChanged all return early while active is false. The player part runs only when a
     * UPnP device is present, and only then is this fragment added as a connector listener;
     * updateDeviceStatus runs for any bound device.
     */
    private void bindDevice() {
        UpnpManager dev = getCurrentDevice();
        // With no bound device nothing changes, so active keeps its previous value.
        if (super.getDevice() == null) {
            return;
        }
        active = true;
        if (dev != null && dev.getDevice() != null) {
            updateToggleAlpha();
            refreshPlayerInfo();
            onStateChanged(getCurrentDevice().getConnector().getState());
            // The listener is added after the initial refresh, so the first events arrive on
            // widgets that already show the current state.
            dev.getConnector().addListener(this);
        }
        updateDeviceStatus(super.getDevice());
    }

    /**
     * Hides every layout, closes any open track, radio or input dialog, and stops connector
     * events. It does not clear active; onStop does.
     */
    private void unbindDevice() {
        applyDisplayState(DisplayState.NONE);
        TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
        RadioDetailsDialog.RadioDetailsLauncher.dismissCurrent();
        InputPickerDialog.InputPickerDialogs.dismissCurrent();
        UpnpManager dev = getCurrentDevice();
        if (dev == null) {
            return;
        }
        dev.getConnector().removeListener(this);
    }

    /**
     * Passes updatePlayerInfo the stream metadata of the connector's current item, or null when
     * nothing is current, which clears the player texts.
     */
    private void refreshPlayerInfo() {
        UpnpManager dev = getCurrentDevice();
        if (active && dev != null) {
            updatePlayerInfo(dev, dev.getConnector().getCurrentItem() != null ? dev.getConnector().getCurrentItem().getStream(null) : null);
        }
    }

    /**
     * Fills both player layouts from currentItem and drives the cover load. Returns true when the
     * widgets were written, and false when inactive, when no image loader exists, or while a cover
     * load is pending. A drawable returned at once by the loader is used immediately. If no
     * drawable comes back and no task exists, a countdown task starts and the method returns
     * without touching the widgets.
     */
    private boolean updatePlayerInfo(final UpnpManager dev, final ItemMetadata currentItem) {
        if (active && dev != null) {
            // A non-expired task means a load is in flight; returning here leaves the widgets
            // untouched until the load finishes or times out, and avoids a second request.
            if (coverTask != null && !coverTask.isExpired()) {
                return false;
            }
            ImageLoader player = this.control.getPlayer();
            if (player == null) {
                return false;
            }
            // Placeholder covers, replaced below only when the loader hands back a drawable.
            Bitmap bmp = player.getNotesHuge();
            Bitmap bmpHuge = player.getRadioHuge();
            String str = null;
            if (currentItem == null) {
                // No item: any pending load is dropped so the next pass is not blocked.
                if (coverTask != null) {
                    coverTask.cancel();
                    coverTask = null;
                }
            } else if (currentItem.albumArtUri != null) {
                // Holds for every call reaching this point, since a pending task made the method
                // return above; the request asks for a 960 by 960 image.
                if (coverTask == null || coverTask.isExpired()) {
                    BitmapDrawable async = player.requestAsync(new ImageRequest(currentItem.albumArtUri, 960, 960), new ImageLoader.LoadCallback() {
                        @Override
                        public void onLoaded(ImageRequest imageRequest, CachedBitmap bitmap) {
                            // Cancelling sets the counter to zero, so the task counts as expired
                            // and the updatePlayerInfo call below is not blocked; it also removes
                            // any queued countdown step.
                            if (coverTask != null) {
                                coverTask.cancel();
                            }
                            String name = imageRequest.getName();
                            // Only a failed load of this item's own URI clears it, so the next
                            // pass does not request the same art again. A stale result leaves the
                            // URI set.
                            if (name != null && name.equals(currentItem.albumArtUri) && bitmap == null) {
                                currentItem.albumArtUri = null;
                            }
                            // Runs the request path again with the same item, then lets
                            // updateRunnable choose the layout.
                            updatePlayerInfo(dev, currentItem);
                            scheduleUpdate();
                        }
                    }, true);
                    // A drawable returned at once feeds both covers. The new task is built with a
                    // counter of zero, so it is already expired and only marks the cover as
                    // settled.
                    if (async != null) {
                        bmp = async.getBitmap();
                        bmpHuge = async.getBitmap();
                        coverTask = new CoverTask();
                    } else if (coverTask == null) {
                        coverTask = new CoverTask(new ExpiryListener() {
                            @Override
                            public void onExpired() {
                                updatePlayerInfo(dev, currentItem);
                                scheduleUpdate();
                            }
                        });
                        handler.post(coverTask);
                        // The widgets stay as they are until the load callback or the countdown
                        // calls back in.
                        return false;
                    }
                }
            } else if (this.coverTask == null) {
                coverTask = new CoverTask();
                scheduleUpdate();
            }
            String artist;
            String album;
            String genre;
            String formatInfo;
            // A missing title is treated as unusable metadata: an unknown-title string and the
            // placeholder covers replace any loaded cover, and artist, album and genre are
            // cleared.
            if (currentItem != null) {
                String title = currentItem.title;
                if (title != null) {
                    List<String> artists = currentItem.artists;
                    // Only the first artist and the first genre are shown.
                    artist = artists != null ? artists.get(0) : null;
                    album = currentItem.album;
                    List<String> genres = currentItem.genres;
                    genre = genres != null ? genres.get(0) : null;
                } else {
                    title = this.control.getResources().getString(R.string.upnpUnknownTitle);
                    bmp = player.getNotesHuge();
                    bmpHuge = player.getRadioHuge();
                    artist = null;
                    genre = null;
                    album = null;
                }
                String digitalLabel = null;
                DeviceController device = getDevice();
                if (device != null) {
                    digitalLabel = device.getDeviceName();
                }
                // Joins the item's format details with " | ", passing the device name (null
                // without a bound device) as the third argument.
                formatInfo = ItemMetadata.formatInfo(currentItem, " | ", digitalLabel);
                str = title;
            } else {
                bmp = player.getNotesHuge();
                bmpHuge = player.getRadioHuge();
                formatInfo = null;
                artist = null;
                genre = null;
                album = null;
            }
            this.titleText.setText(str);
            this.artistText.setText(artist);
            // Album and genre are the only renderer text views null-checked, here and in
            // onCreateView; the other views must exist in the layout.
            if (this.albumText != null) {
                this.albumText.setText(album);
            }
            if (this.genreText != null) {
                this.genreText.setText(genre);
            }
            this.coverImage.setImageBitmap(bmp);
            this.fileInfoText.setText(formatInfo);
            // Both values come from the connector, are formatted as seconds, and are cast to int
            // for the bar. For a 245 s track at 61 s, the texts show the two times and the bar
            // gets max 245 and progress 61.
            long duration = dev.getConnector().getDuration();
            long position = dev.getConnector().getPosition();
            app.browse.task.Duration formatter = new app.browse.task.Duration();
            this.timeCurrentText.setText(formatter.setSeconds(Long.valueOf(position)).toString());
            this.durationText.setText(formatter.setSeconds(Long.valueOf(duration)).toString());
            this.progressBar.setMax((int) duration);
            this.progressBar.setProgress((int) position);
            // The radio layout reuses the title, shows the first artist as its slogan, and uses
            // the huge cover variant and the current position; it has no duration field.
            this.radioTitle.setText(str);
            this.radioSlogan.setText(artist);
            this.radioCover.setImageBitmap(bmpHuge);
            this.radioFileInfo.setText(formatInfo);
            this.radioTimeCurrentText.setText(formatter.setSeconds(Long.valueOf(position)).toString());
            return true;
        }
        return false;
    }

    /**
     * Full opacity marks an enabled repeat or shuffle mode and 0.625 a disabled one. Both values
     * are read from the browser helper, and onClick calls this again after each toggle.
     */
    private void updateToggleAlpha() {
        UpnpManager division = getCurrentDevice();
        if (active && division != null) {
            if (division.getBrowserHelper().isRepeat()) {
                this.loopButton.setAlpha(1.0f);
            } else {
                this.loopButton.setAlpha(0.625f);
            }
            if (division.getBrowserHelper().isShuffle()) {
                this.shuffleButton.setAlpha(1.0f);
            } else {
                this.shuffleButton.setAlpha(0.625f);
            }
        }
    }

    /**
     * Drops any queued run, then runs updateRunnable synchronously on the calling thread, so the
     * layout choice reflects the state just changed. A delayed re-check is queued only by the
     * runnable itself.
     */
    private void scheduleUpdate() {
        DeviceController device = super.getDevice();
        if (active && device != null) {
            this.handler.removeCallbacks(this.updateRunnable);
            this.updateRunnable.run();
        }
    }

    /**
     * The values 0 and 8 are View.VISIBLE and View.GONE. Each case makes at most one layout
     * visible, and NONE hides all four. Visibility is written only when it differs, and the title
     * of the visible player is marked selected while the other is unselected.
     */
    public final void applyDisplayState(DisplayState displayState) {
        int messageVisibility = 8;
        int radioVisibility;
        int rendererVisibility = 8;
        int deviceVisibility = 8;
        switch (displayState) {
            case RENDERER:
                rendererVisibility = 0;
                radioVisibility = 8;
                break;
            // The renderer layout keeps its GONE default here, so only the radio layout shows.
            case RADIO:
                radioVisibility = 0;
                break;
            case DEVICE:
                radioVisibility = 8;
                deviceVisibility = 0;
                break;
            case TEXT:
                radioVisibility = 8;
                messageVisibility = 0;
                break;
            default:
                radioVisibility = 8;
                break;
        }
        if (messageVisibility != this.messageLayout.getVisibility()) {
            this.messageLayout.setVisibility(messageVisibility);
        }
        if (deviceVisibility != this.deviceLayout.getVisibility()) {
            this.deviceLayout.setVisibility(deviceVisibility);
        }
        if (rendererVisibility != this.rendererLayout.getVisibility()) {
            this.rendererLayout.setVisibility(rendererVisibility);
        }
        if (radioVisibility != this.radioLayout.getVisibility()) {
            this.radioLayout.setVisibility(radioVisibility);
        }
        this.radioTitle.setSelected(radioVisibility == 0);
        this.titleText.setSelected(rendererVisibility == 0);
    }

    /**
     * Phase and mute encode a tri-state value through opacity: null hides the icon (alpha 0), true
     * shows it fully, or at 0.625 when the device holds the value fixed, and false leaves a faint
     * 0.125. Text fields use the color alpha the same way: 0 when missing and 255 when normal.
     */
    public final void updateDeviceStatus(DeviceController deviceController) {
        this.freqText.setText(deviceController.getStatusText());
        if (deviceController.getStatusText() == null) {
            TextView textView = this.freqText;
            textView.setTextColor(textView.getTextColors().withAlpha(0));
        } else {
            TextView textView2 = this.freqText;
            textView2.setTextColor(textView2.getTextColors().withAlpha(255));
        }
        if (deviceController.getInvertedPhase() == null) {
            this.phaseIcon.setAlpha(0.0f);
        } else if (deviceController.getInvertedPhase()) {
            if (!deviceController.isPhaseHeld()) {
                this.phaseIcon.setAlpha(1.0f);
            } else {
                this.phaseIcon.setAlpha(0.625f);
            }
        } else {
            this.phaseIcon.setAlpha(0.125f);
        }
        // The mono icon also swaps its drawable: stereo at 0.125 when false, mono at full opacity
        // when true.
        Boolean muteState = deviceController.isChannelVisible();
        if (muteState == null) {
            this.monoIcon.setAlpha(0.0f);
        } else if (!muteState.booleanValue()) {
            this.monoIcon.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.channel_stereo));
            this.monoIcon.setAlpha(0.125f);
        } else {
            this.monoIcon.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.channel_mono));
            this.monoIcon.setAlpha(1.0f);
        }
        if (deviceController.getDim() == null) {
            this.muteIcon.setAlpha(0.0f);
        } else if (deviceController.getDim()) {
            if (!deviceController.isMuteHeld()) {
                this.muteIcon.setAlpha(1.0f);
            } else {
                this.muteIcon.setAlpha(0.625f);
            }
        } else {
            this.muteIcon.setAlpha(0.125f);
        }
        this.volumeText.setText(deviceController.getProcessingText());
        if (deviceController.getVolumeControlState() == null) {
            TextView textView3 = this.volumeText;
            textView3.setTextColor(textView3.getTextColors().withAlpha(0));
        } else if (!deviceController.isPhaseInverted()) {
            TextView textView4 = this.volumeText;
            textView4.setTextColor(textView4.getTextColors().withAlpha(255));
        } else {
            TextView textView5 = this.volumeText;
            textView5.setTextColor(textView5.getTextColors().withAlpha(160));
        }
        Option selectedInputInfo = deviceController.getSelectedInput();
        if (selectedInputInfo == null) {
            this.inputText.setText(this.control.getResources().getString(R.string.status_input_unavailable));
        } else {
            this.inputText.setText(selectedInputInfo.getText());
        }
        // Input text is nearly hidden (alpha 32) when the device is offline or in standby;
        // otherwise it is full when isMuted is true and 160 when it is false.
        if (!deviceController.isOnlineNow() || deviceController.isStandby()) {
            TextView textView6 = this.inputText;
            textView6.setTextColor(textView6.getTextColors().withAlpha(32));
        } else if (deviceController.isMuted()) {
            TextView textView7 = this.inputText;
            textView7.setTextColor(textView7.getTextColors().withAlpha(255));
        } else {
            TextView textView8 = this.inputText;
            textView8.setTextColor(textView8.getTextColors().withAlpha(160));
        }
        // The locked drawable is used only when the processing state is true and the device is not
        // in standby. The icon is hidden when that state is null or the device is in standby, and
        // fully shown otherwise.
        if (deviceController.getProcessingState() == null || !deviceController.getProcessingState().booleanValue() || deviceController.isStandby()) {
            this.lockIcon.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.status_unlocked));
        } else {
            this.lockIcon.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.status_locked));
        }
        if (deviceController.getProcessingState() == null || deviceController.isStandby()) {
            this.lockIcon.setAlpha(0.0f);
        } else if (deviceController.getProcessingState().booleanValue() && !deviceController.isStandby()) {
            this.lockIcon.setAlpha(1.0f);
        } else {
            this.lockIcon.setAlpha(1.0f);
        }
        this.clockText.setText(deviceController.getDisplayText());
        if (deviceController.getDisplayText() == null) {
            TextView textView9 = this.clockText;
            textView9.setTextColor(textView9.getTextColors().withAlpha(0));
        } else {
            TextView textView10 = this.clockText;
            textView10.setTextColor(textView10.getTextColors().withAlpha(255));
        }
        if (deviceController.isPowered()) {
            this.powerIcon.setAlpha(1.0f);
        } else {
            this.powerIcon.setAlpha(0.125f);
        }
        // The first match sets the status message: APP scope (a different text when powered), KEY
        // scope, WEB scope (a no-key text when the firmware updater setting reads 2), then a
        // protocol error. With no match, the field is hidden and its text reset.
        String string = null;
        if (deviceController.matchesScope(Device2.AccessScope.APP)) {
            String string2 = getString(R.string.status_update_web);
            if (deviceController.isPowered()) {
                string2 = getString(R.string.status_update_web_x1);
            }
            string = string2;
        } else if (deviceController.matchesScope(Device2.AccessScope.KEY)) {
            string = getString(R.string.status_update_key);
        } else if (deviceController.matchesScope(Device2.AccessScope.WEB)) {
            string = getString(R.string.status_update_web);
            if (this.control != null && this.control.getMuteControl() != null && this.control.getMuteControl().getDevicesFirmwareUpdater() == 2) {
                string = getString(R.string.status_update_no_key);
            }
        } else if (deviceController.hasProtocolError()) {
            string = getString(R.string.status_update_app);
        }
        if (string != null) {
            this.statusText.setVisibility(0);
            this.statusText.setText(string);
            return;
        }
        this.statusText.setVisibility(8);
        this.statusText.setText(R.string.status_update_web);
    }

    /**
     * Mono can be toggled only when channel mode is available, the current value is known, and the
     * app settings allow it. The null check on isChannelVisible lets onClick unbox that value.
     */
    public final boolean canToggleMono(DeviceController deviceController) {
        Settings muteControl;
        if (!deviceController.isChannelModeAvailable()) {
            return false;
        }
        if (deviceController.isChannelVisible() == null || this.control == null || (muteControl = this.control.getMuteControl()) == null) {
            return false;
        }
        return muteControl.isDevicesMono();
    }

    /**
     * Refused while the device holds the value or while getDim is unknown; otherwise the settings
     * decide. A true result means getDim is non-null when onClick unboxes it.
     */
    public final boolean canToggleMute(DeviceController deviceController) {
        Settings muteControl;
        if (deviceController.isMuteHeld()) {
            return false;
        }
        if (deviceController.getDim() == null || this.control == null || (muteControl = this.control.getMuteControl()) == null) {
            return false;
        }
        return muteControl.isDevicesMute();
    }

    /**
     * Refused while the device holds phase or while it is unknown; otherwise the settings decide.
     * A true result means getInvertedPhase is non-null when onClick unboxes it.
     */
    public final boolean canTogglePhase(DeviceController deviceController) {
        Settings muteControl;
        if (deviceController.isPhaseHeld()) {
            return false;
        }
        if (deviceController.getInvertedPhase() == null || this.control == null || (muteControl = this.control.getMuteControl()) == null) {
            return false;
        }
        return muteControl.isDevicesPhase();
    }

    /**
     * The volume click is allowed only when a volume control state exists and isPhaseInverted is
     * false.
     */
    public final boolean canAdjustVolume(DeviceController deviceController) {
        if (deviceController.getVolumeControlState() == null) {
            return false;
        }
        return !deviceController.isPhaseInverted();
    }

    /**
     * The input picker opens only when input is not locked and source options exist.
     */
    public final boolean canSelectInput(DeviceController deviceController) {
        return !deviceController.isInputLocked() && deviceController.getSourceOptions() != null;
    }

    /**
     * Flips between display mode 4 and the device's previous mode: if mode 4 is active it is
     * restored, otherwise it is set.
     */
    public final void toggleMuteFlag(DeviceController deviceController) {
        if (deviceController.isDisplayMode((byte) 4)) {
            deviceController.restoreDisplayMode();
        } else {
            deviceController.setDisplayMode((byte) 4);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming hidden clears suspended and re-runs the layout choice, so a refreshView toggle
        // does not outlast the page being hidden.
        if (!isVisibleToUser) {
            this.suspended = false;
            scheduleUpdate();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // control stays null when the host activity is not CHControl.
        this.control = null;
        if (context instanceof CHControl) {
            this.control = (CHControl) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing control makes the null checks in onResume, onStarted and onStop skip their work
        // after detach.
        this.control = null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Both are reset here; onCreateView sets the identity and bindDevice sets active.
        this.deviceIdentity = null;
        this.active = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes to updates and device events for the bound device; onStop removes both.
        DeviceController device = super.getDevice();
        if (device != null) {
            this.control.addSubscription(device, this);
            this.control.addDeviceListener(this);
        }
    }

    @Override
    public void onItemChanged(UPNPContentItem uPNPContentItem) {
    }

    @Override
    public void onDeviceEvent(Device2 device2, int eventCode, int componentId) {
        if (!this.active) {
            return;
        }
        DeviceController device = super.getDevice();
        // A null device2 counts as an event for every device, so this one is refreshed too; events
        // for other devices are ignored.
        if (device2 == null || device2.equals(device)) {
            updateDeviceStatus(device);
            scheduleUpdate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.deviceIdentity = null;
        View view = null;
        DeviceController deviceController = null;
        if (this.control != null && getArguments() != null) {
            String string = getArguments().getString("deviceIdentity");
            // A null result leaves the view unbuilt and the identity null.
            deviceController = DeviceViewBase.findDevice5(this.control, string);
            if (deviceController != null) {
                this.deviceIdentity = string;
                view = LayoutInflater.from(this.control).inflate(R.layout.device_c12_status_fragment_v0103, viewGroup, false);
                this.deviceLayout = (ViewGroup) view.findViewById(R.id.c12StatusDeviceLayout);
                this.rendererLayout = (ViewGroup) view.findViewById(R.id.c12StatusRendererLayout);
                this.messageLayout = (ViewGroup) view.findViewById(R.id.c12StatusMessageLayout);
                this.radioLayout = (ViewGroup) view.findViewById(R.id.c12StatusRadioLayout);
                this.freqText = (TextView) view.findViewById(R.id.deviceC12StatusTextViewFreq);
                this.phaseIcon = (ImageView) view.findViewById(R.id.deviceC12StatusImageViewPhase);
                this.phaseIcon.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.master_phase));
                this.phaseIcon.setOnClickListener(this);
                this.monoIcon = (ImageView) view.findViewById(R.id.deviceC12StatusImageViewMono);
                this.monoIcon.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.channel_stereo));
                this.monoIcon.setOnClickListener(this);
                this.muteIcon = (ImageView) view.findViewById(R.id.deviceC12StatusImageViewMute);
                this.muteIcon.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.volume_mute));
                this.muteIcon.setOnClickListener(this);
                this.volumeText = (TextView) view.findViewById(R.id.deviceC12StatusTextViewVolume);
                this.volumeText.setOnClickListener(this);
                this.inputText = (TextView) view.findViewById(R.id.deviceC12StatusTextViewInput);
                this.inputText.setOnClickListener(this);
                this.lockIcon = (ImageView) view.findViewById(R.id.deviceC12StatusImageViewLock);
                this.clockText = (TextView) view.findViewById(R.id.deviceC12StatusTextViewClock);
                this.powerIcon = (ImageView) view.findViewById(R.id.deviceC12StatusImageViewPower);
                this.powerIcon.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.status_power));
                this.statusText = (TextView) view.findViewById(R.id.c12StatusDeviceLayoutTextView);
                this.messageText = (TextView) view.findViewById(R.id.messageTextView);
                this.messageImage = (ImageView) view.findViewById(R.id.messageImageView);
                this.coverImage = (ImageView) view.findViewById(R.id.upnpPlayerCover);
                this.titleText = (TextView) view.findViewById(R.id.upnpPlayerTitle);
                this.genreText = (TextView) view.findViewById(R.id.upnpPlayerGenre);
                this.albumText = (TextView) view.findViewById(R.id.upnpPlayerAlbum);
                this.artistText = (TextView) view.findViewById(R.id.upnpPlayerArtist);
                this.timeCurrentText = (TextView) view.findViewById(R.id.upnpPlayerTimeCurrent);
                this.durationText = (TextView) view.findViewById(R.id.upnpPlayerDuration);
                this.fileInfoText = (TextView) view.findViewById(R.id.upnpPlayerFileInfo);
                this.progressBar = (SeekBar) view.findViewById(R.id.upnpPlayerProgressBar);
                this.backwardButton = (ImageView) view.findViewById(R.id.upnpPlayerImageBackward);
                this.playPauseButton = (ImageView) view.findViewById(R.id.upnpPlayerImagePlayPause);
                this.stopButton = (ImageView) view.findViewById(R.id.upnpPlayerImageStop);
                this.forwardButton = (ImageView) view.findViewById(R.id.upnpPlayerImageForward);
                this.shuffleButton = (ImageView) view.findViewById(R.id.upnpPlayerImageShuffle);
                this.loopButton = (ImageView) view.findViewById(R.id.upnpPlayerImageLoop);
                this.radioCover = (ImageView) view.findViewById(R.id.radioPlayerCover);
                this.radioTitle = (TextView) view.findViewById(R.id.radioPlayerTitle);
                this.radioSlogan = (TextView) view.findViewById(R.id.radioPlayerSlogan);
                this.radioTimeCurrentText = (TextView) view.findViewById(R.id.radioPlayerTimeCurrent);
                this.radioFileInfo = (TextView) view.findViewById(R.id.radioPlayerFileInfo);
                this.radioProgressBar = (SeekBar) view.findViewById(R.id.radioPlayerProgressBar);
                this.radioPlayStopButton = (ImageView) view.findViewById(R.id.radioPlayerImagePlayStop);
                this.messageText.setText(R.string.upnpDeviceNotAvailable);
                this.messageImage.setImageResource(R.drawable.message_information_mark);
                this.messageImage.setVisibility(0);
                this.titleText.setText((CharSequence) null);
                this.artistText.setText((CharSequence) null);
                if (this.albumText != null) {
                    this.albumText.setText((CharSequence) null);
                }
                if (this.genreText != null) {
                    this.genreText.setText((CharSequence) null);
                }
                this.coverImage.setImageBitmap(null);
                this.timeCurrentText.setText("00:00");
                this.durationText.setText("00:00");
                this.fileInfoText.setText((CharSequence) null);
                // No thumb is drawn, but the renderer bar still takes touch seeks through the
                // listener set below.
                this.progressBar.setThumb(null);
                this.progressBar.setMax(100);
                this.progressBar.setProgress(0);
                this.coverImage.setOnClickListener(this);
                this.backwardButton.setOnClickListener(this);
                this.playPauseButton.setOnClickListener(this);
                this.stopButton.setOnClickListener(this);
                this.forwardButton.setOnClickListener(this);
                this.shuffleButton.setOnClickListener(this);
                this.loopButton.setOnClickListener(this);
                this.progressBar.setOnSeekBarChangeListener(this);
                this.radioTitle.setText((CharSequence) null);
                this.radioSlogan.setText((CharSequence) null);
                this.radioCover.setImageBitmap(null);
                this.radioTimeCurrentText.setText("00:00");
                this.radioFileInfo.setText((CharSequence) null);
                this.radioProgressBar.setThumb(null);
                this.radioProgressBar.setMax(100);
                this.radioProgressBar.setProgress(0);
                this.radioProgressBar.setEnabled(false);
                this.radioCover.setOnClickListener(this);
                this.radioPlayStopButton.setOnClickListener(this);
                // Fades from opaque to transparent in 500 ms, then back (-1 is Animation.INFINITE,
                // 2 is Animation.REVERSE), which gives a one-second blink cycle.
                this.blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
                this.blinkAnimation.setDuration(500L);
                this.blinkAnimation.setInterpolator(new LinearInterpolator());
                this.blinkAnimation.setRepeatCount(-1);
                this.blinkAnimation.setRepeatMode(2);
            }
        }
        // Runs on every path, even with a null device, so the base class always holds the lookup
        // result.
        super.setDevice(deviceController);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding runs only while the service is bound; suspended is cleared so a player layout
        // can show right away.
        if (this.control != null && this.control.isServiceBound()) {
            bindDevice();
            this.suspended = false;
            scheduleUpdate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unbindDevice runs only if a bind happened; active itself is cleared in onStop.
        if (this.active) {
            unbindDevice();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DeviceController device = super.getDevice();
        if (this.control != null && device != null) {
            this.control.removeSubscription(device, this);
            this.control.removeDeviceListener(this);
        }
        this.active = false;
    }

    @Override
    public void onItemLoaded(UPNPContentItem uPNPContentItem) {
        // Any pending cover load is cancelled even when inactive. The null task then lets
        // updatePlayerInfo start a fresh request for the new item.
        if (this.coverTask != null) {
            this.coverTask.cancel();
            this.coverTask = null;
        }
        if (!this.active) {
            return;
        }
        refreshPlayerInfo();
        scheduleUpdate();
    }

    @Override
    public void onInputSelected(Object obj, Option option) {
        if (!this.active) {
            return;
        }
        DeviceController device = super.getDevice();
        if (device != null) {
            device.selectInput(option);
        }
    }

    @Override
    public void onStarted() {
        // Binds even when not active yet, since bindDevice is what sets active.
        if (this.control == null) {
            return;
        }
        bindDevice();
        scheduleUpdate();
    }

    @Override
    public void onPositionChanged(long current, long duration) {
        if (!this.active) {
            return;
        }
        refreshPlayerInfo();
    }

    @Override
    public void onStateChanged(PlayerControl.PlayState playState) {
        if (!this.active || playState == null) {
            return;
        }
        this.playPauseButton.clearAnimation();
        this.radioPlayStopButton.clearAnimation();
        switch (playState) {
            case PAUSED:
                this.playPauseButton.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                this.playPauseButton.startAnimation(this.blinkAnimation);
                this.radioPlayStopButton.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                this.radioPlayStopButton.startAnimation(this.blinkAnimation);
                break;
            case PLAYING:
                this.playPauseButton.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_pause));
                this.radioPlayStopButton.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_stop));
                break;
            case STOPPED:
                this.playPauseButton.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                this.radioPlayStopButton.setImageDrawable(ContextCompat.getDrawable(this.control, R.drawable.player_play));
                break;
            default:
                Log.w(logTag, "(" + this + ".onStateChange) dunno what to do with this state");
                break;
        }
        playState.getLabel();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.seekStartProgress = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        UpnpManager dev = getCurrentDevice();
        if (!this.active || dev == null) {
            return;
        }
        PlayerControl.PlayState state = dev.getConnector().getState();
        boolean equals = PlayerControl.PlayState.PLAYING.equals(state);
        if ((!equals || dev.getConnector().seek(seekBar.getProgress())) && equals) {
            return;
        }
        seekBar.setProgress(this.seekStartProgress);
    }

    @Override
    public void refreshView() {
        if (!this.active) {
            return;
        }
        DeviceController device = super.getDevice();
        if (device != null && device.isEnabledNow()) {
            this.suspended = !this.suspended;
            scheduleUpdate();
        }
    }

    @Override
    public void onStopped() {
        if (!this.active) {
            return;
        }
        unbindDevice();
        this.handler.removeCallbacks(this.updateRunnable);
        applyDisplayState(DisplayState.DEVICE);
    }

    @Override
    public void onClick(View view) {
        if (!this.active) {
            return;
        }
        DeviceController device = super.getDevice();
        if (device != null) {
            switch (view.getId()) {
                case R.id.deviceC12StatusImageViewMono:
                    if (canToggleMono(device)) {
                        // Each toggle sends the inverse of the current value; the can* guard has
                        // already ensured that value is non-null.
                        device.setChannelMode(!device.isChannelVisible().booleanValue());
                    }
                    break;
                case R.id.deviceC12StatusImageViewMute:
                    if (canToggleMute(device)) {
                        device.setMonitor(!device.getDim().booleanValue());
                    }
                    break;
                case R.id.deviceC12StatusImageViewPhase:
                    if (canTogglePhase(device)) {
                        device.setInvertedPhase(!device.getInvertedPhase().booleanValue());
                    }
                    break;
                case R.id.deviceC12StatusTextViewInput:
                    if (canSelectInput(device)) {
                        InputPickerDialog.InputPickerDialogs.show(view.getContext(), device, this);
                    }
                    break;
                case R.id.deviceC12StatusTextViewVolume:
                    if (canAdjustVolume(device)) {
                        // A volume click toggles the display mode instead of changing the level.
                        toggleMuteFlag(device);
                    }
                    break;
                default:
                    break;
            }
        }
        UpnpManager dev = getCurrentDevice();
        if (dev == null) {
            return;
        }
        PlayerControl.PlayState state = dev.getConnector().getState();
        switch (view.getId()) {
            case R.id.radioPlayerCover:
                RadioDetailsDialog.RadioDetailsLauncher.show3(this.control, dev.getConnector().getCurrentItem(), null);
                return;
            case R.id.radioPlayerImagePlayStop:
                // Radio button: stopped or paused resumes, and playing or any other state pauses.
                if (PlayerControl.PlayState.STOPPED.equals(state)) {
                    dev.getConnector().resume();
                    return;
                } else if (PlayerControl.PlayState.PAUSED.equals(state)) {
                    dev.getConnector().resume();
                    return;
                } else if (PlayerControl.PlayState.PLAYING.equals(state)) {
                    dev.getConnector().pause();
                    return;
                } else {
                    dev.getConnector().pause();
                    return;
                }
            case R.id.upnpPlayerCover:
                TrackDetailsDialog3.TrackDetailsLauncher.showDetails(this.control, dev.getConnector().getCurrentItem(), null, true);
                return;
            case R.id.upnpPlayerImageBackward:
                // With playback stopped and nothing selected, the skip buttons start the current
                // or first entry, passing false (play/pause passes true).
                if (PlayerControl.PlayState.STOPPED.equals(state) && dev.getBrowserHelper().getCurrent() == null) {
                    dev.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                } else {
                    dev.getConnector().previous();
                }
                return;
            case R.id.upnpPlayerImageForward:
                if (PlayerControl.PlayState.STOPPED.equals(state) && dev.getBrowserHelper().getCurrent() == null) {
                    dev.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                } else {
                    dev.getConnector().next();
                }
                return;
            case R.id.upnpPlayerImageLoop:
                // Repeat and shuffle live in the browser helper; the alpha is refreshed right
                // after to show the new value.
                dev.getBrowserHelper().toggleRepeat();
                updateToggleAlpha();
                return;
            case R.id.upnpPlayerImagePlayPause:
                // Play/pause: stopped starts the current or first entry, paused resumes, playing
                // calls pausePlayback, and any other state falls back to pause.
                if (PlayerControl.PlayState.STOPPED.equals(state)) {
                    dev.getBrowserHelper().selectCurrentOrFirstAndPlay(true);
                    return;
                } else if (PlayerControl.PlayState.PAUSED.equals(state)) {
                    dev.getConnector().resume();
                    return;
                } else if (PlayerControl.PlayState.PLAYING.equals(state)) {
                    dev.getConnector().pausePlayback();
                    return;
                } else {
                    dev.getConnector().pause();
                    return;
                }
            case R.id.upnpPlayerImageShuffle:
                dev.getBrowserHelper().toggleShuffle();
                updateToggleAlpha();
                return;
            case R.id.upnpPlayerImageStop:
                dev.getConnector().stopPlayback();
                return;
            default:
                return;
        }
    }

    /**
     * Counts down once per second while a cover is loading and calls back when the count runs out.
     */
    public class CoverTask implements Runnable {
        /**
         * Remaining countdown steps. Zero means expired, whether reached by counting down or
         * through cancel.
         */
        public int mCounter;
        /**
         * Called once when a counting task reaches zero; null for the marker task.
         */
        public ExpiryListener mCallback;

        /**
         * Marker task: created expired and never posted, it only tells updateRunnable that the
         * cover state is settled.
         */
        public CoverTask() {
            this.mCounter = 0;
            this.mCallback = null;
        }

        /**
         * Counting task: three runs, the first immediate when posted, reaching zero after two
         * one-second delays.
         */
        public CoverTask(ExpiryListener expiryListener) {
            this.mCounter = 3;
            this.mCallback = expiryListener;
        }

        @Override
        public void run() {
            Log.i(logTag, "(" + this + ".mCoverTask) counter: " + this.mCounter);
            this.mCounter--;
            if (this.mCounter > 0) {
                handler.postDelayed(this, 1000L);
                return;
            }
            if (this.mCallback != null) {
                this.mCallback.onExpired();
            }
        }

        /**
         * Expires the task without calling the listener and removes any queued run.
         */
        public void cancel() {
            this.mCounter = 0;
            handler.removeCallbacks(this);
        }

        public final boolean isExpired() {
            return this.mCounter == 0;
        }
    }

    /**
     * Callback fired when a counting CoverTask reaches zero.
     */
    public interface ExpiryListener {
        void onExpired();
    }

    /**
     * Which of the four layouts applyDisplayState shows; NONE hides all of them.
     */
    public enum DisplayState {
        NONE,
        TEXT,
        DEVICE,
        RENDERER,
        RADIO
    }
}
