/*
 * Shows a status panel for one device controller, picked by the "deviceIdentity" fragment
 * argument, and switches among four stacked layouts: device status, UPnP renderer, radio player
 * and a text message. Device events, player callbacks and lifecycle methods update the views and
 * then call scheduleRefresh, whose mRefreshTask decides which layout is visible. The flags
 * attached and infoFlipped and the coverTask countdown are shared by all of these paths: most
 * callbacks return early while attached is false, and coverTask holds back the player layouts
 * until a cover decision is made. The lifecycle order matters: onAttach stores the host,
 * onCreateView binds the views, onStart subscribes, onResume attaches when the service is bound,
 * onPause detaches, and onStop unsubscribes and clears attached.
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
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

import app.cache.CachedBitmap;
import app.image.ImageLoader;
import app.image.ImageRequest;

/**
 * Acts as the click, seek-bar, input-picker, player-state, subscription and device-event listener
 * for its own views, so every callback funnels into the same few redraw methods.
 */
public class DeviceC1StatusFragment extends DeviceFragment3 implements
        View.OnClickListener,
        InputPickerDialog.InputPickerListener,
        PlayerControl.PlayerListener,
        SeekBar.OnSeekBarChangeListener,
        playlist2.SubscriptionListener,
        CHService.OnCHDeviceListener {

    /**
     * Used as the log tag by CoverTask.run and onStateChanged.
     */
    public static final String TAG = "com.zalvavex.android.chcontrol.views.n";

    /**
     * Host activity, set in onAttach only when the context is a CHControl and cleared in onDetach;
     * several methods do nothing while it is null.
     */
    public CHControl controlActivity;
    /**
     * Stays null until onCreateView finds a controller for the argument string.
     */
    public String deviceIdentity;
    /**
     * Set by attachDevice and cleared only in onStop, so between onPause and onStop it can still
     * be true even though detachDevice has run.
     */
    public boolean attached;
    /**
     * When true, mRefreshTask always shows the device layout; refreshView toggles it, and onResume
     * and a hidden user-visible hint reset it to false.
     */
    public boolean infoFlipped;
    /**
     * Progress captured when a drag starts, so onStopTrackingTouch can put the bar back if no seek
     * happens.
     */
    public int seekStartProgress;


    /**
     * The four overlapping containers; applyDisplayMode leaves at most one of them visible.
     */
    public ViewGroup deviceLayout;
    public ViewGroup rendererLayout;
    public ViewGroup messageLayout;
    public ViewGroup radioLayout;
    public TextView frequencyText;
    public ImageView lockImage;
    public TextView clockText;
    public ImageView powerImage;
    public TextView updateText;
    public TextView messageText;
    public ImageView messageImage;

    public TextView titleText;
    public TextView genreText;
    public TextView albumText;
    public TextView artistText;
    public TextView timeCurrentText;
    public TextView durationText;
    public TextView fileInfoText;
    public SeekBar progressBar;
    public ImageView backwardImage;
    public ImageView playPauseImage;
    public ImageView stopImage;
    public ImageView forwardImage;
    public ImageView shuffleImage;
    public ImageView loopImage;
    /**
     * A single instance is shared by both play buttons and started only in the PAUSED state.
     */
    public Animation blinkAnimation;
    public ImageView coverImage;

    public ImageView radioCoverImage;
    public TextView radioTitleText;
    public TextView radioSloganText;
    public TextView radioTimeCurrentText;
    public TextView radioFileInfoText;
    public SeekBar radioProgressBar;
    public ImageView radioPlayStopImage;

    public TextView volumeText;
    public ImageView monoImage;
    public ImageView phaseImage;
    public ImageView muteImage;
    public TextView inputText;

    /**
     * Called by a CoverTask once its countdown reaches zero without being cancelled.
     */
    public interface TimeoutCallback {
        void onTimeout();
    }

    /**
     * Bound to the main looper, so CoverTask and mRefreshTask always run on the UI thread and can
     * touch views directly.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null means no cover decision has been made yet; a task that isDone means the track views may
     * be shown; a task still counting makes mRefreshTask poll every 100 ms.
     */
    public CoverTask coverTask = null;

    /**
     * NONE hides all four layouts; each other value shows exactly one.
     */
    public enum DisplayMode {
        NONE, TEXT, DEVICE, RENDERER, RADIO;
    }

    /**
     * Returns true only when the stereo state is known and the host's mute-control settings exist
     * and allow device mono switching; a missing host or missing settings yields false.
     */
    public final boolean canToggleChannel(device2.DeviceSettings aDevice) {
        if (aDevice.isStereo() == null) {
            return false;
        }
        if (controlActivity != null) {
            app.player.config.Settings muteControl = controlActivity.getMuteControl();
            if (muteControl != null) {
                if (!muteControl.isDevicesMono()) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * The getDim null check matters because onClick negates getDim and would otherwise unbox a
     * null; a flagged mute, a missing host or settings without device mute all yield false.
     */
    private boolean canToggleMute(device2.DeviceSettings aDevice) {
        if (aDevice.isMuteFlagged()) {
            return false;
        } else if (aDevice.getDim() == null) {
            return false;
        }

        if (controlActivity != null) {
            app.player.config.Settings muteControl = controlActivity.getMuteControl();
            if (muteControl != null) {
                if (!muteControl.isDevicesMute()) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Unlike the other checks, this one ignores the host settings: it needs only a known unlock
     * state and a device that is not locked low.
     */
    private boolean canAdjustVolume(device2.DeviceSettings aDevice) {
        if (aDevice.isVolumeUnlocked() == null) {
            return false;
        }

        return !aDevice.isLockedLow();
    }

    /**
     * Same pattern as canToggleMute; ruling out a null getInvertedPhase keeps the negation in
     * onClick from unboxing a null.
     */
    private boolean canTogglePhase(device2.DeviceSettings aDevice) {
        if (aDevice.isPhaseFlagged()) {
            return false;
        } else if (aDevice.getInvertedPhase() == null) {
            return false;
        }

        if (controlActivity != null) {
            app.player.config.Settings muteControl = controlActivity.getMuteControl();
            if (muteControl != null) {
                if (!muteControl.isDevicesPhase()) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Allowed only when flag A is not set and the device offers a list of source options for the
     * picker dialog.
     */
    private boolean canSelectInput(device2.DeviceSettings aDevice) {
        if (aDevice.hasSelectedFlagA()) {
            return false;
        } else {
            return aDevice.getSourceOptions() != null;
        }
    }


    /**
     * Every layout starts as GONE and only the chosen one becomes VISIBLE; setVisibility is called
     * only on layouts whose state differs. For RADIO, radioLayout becomes VISIBLE and the other
     * three are hidden. The four layout fields must already be bound by onCreateView.
     */
    public final void applyDisplayMode(DisplayMode aMode) {

        int deviceVisibility = View.GONE;
        int rendererVisibility = View.GONE;
        int messageVisibility = View.GONE;
        int radioVisibility = View.GONE;

        switch (aMode) {
            case TEXT:
                messageVisibility = View.VISIBLE;
                break;
            case DEVICE:
                deviceVisibility = View.VISIBLE;
                break;
            case RENDERER:
                rendererVisibility = View.VISIBLE;
                break;
            case RADIO:
                radioVisibility = View.VISIBLE;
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
    }


    /**
     * Toggles between display mode 0x02 and whatever mode restoreDisplayMode brings back, so two
     * clicks in a row return to the starting mode.
     */
    private void toggleVolumeMode(device2.DeviceSettings aDevice) {
        if (aDevice.isDisplayMode((byte) 0x02)) {
            aDevice.restoreDisplayMode();
        } else {
            aDevice.selectDisplayMode((byte) 0x02);
        }
    }

    /**
     * getDevice returns null whenever the controller is null, so the early return also guarantees
     * that the updateStatusViews call at the end gets a non-null controller.
     */
    private void attachDevice() {
        final UpnpManager upnpDevice = getDevice();
        if (upnpDevice == null) {
            return;
        }

        // Must be set before the calls below, because updatePlayModeIcons, refreshTrackInfo and
        // onStateChanged all return early while attached is false.
        this.attached = true;

        if (upnpDevice.getDevice() != null) {
            updatePlayModeIcons();
            refreshTrackInfo();
            // Pushes the current play state into the buttons before the listener is added, so the
            // icons are right even if no state change follows.
            onStateChanged(getDevice().getConnector().getState());
            upnpDevice.getConnector().addListener(this);
        }
        // Runs even when the UPnP manager has no underlying device, so the device status row is
        // always filled after attaching.
        updateStatusViews(super.getController());
    }

    /**
     * Hides every layout and closes any open track, radio or input dialog before dropping the
     * player listener; it does not clear attached, which only onStop does.
     */
    private void detachDevice() {
        applyDisplayMode(DisplayMode.NONE);

        TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
        RadioDetailsDialog.RadioDetailsLauncher.dismissCurrent();
        InputPickerDialog.InputPickerDialogs.dismissCurrent();

        UpnpManager upnpDevice = getDevice();
        if (upnpDevice == null) {
            return;
        }

        upnpDevice.getConnector().removeListener(this);
    }


    /**
     * Maps each nullable setting to an alpha: null hides the control (0), true shows it fully,
     * false dims it to 0.125, and a flagged true value sits between at 0.625. Example: mute with
     * getDim true and isMuteFlagged true gives 0.625. Text labels use withAlpha on their existing
     * color list, so the color is kept and only the opacity changes.
     */
    private void updateStatusViews(device2.DeviceSettings aSettings) {
        this.frequencyText.setText(aSettings.getShortLabel());
        if (aSettings.getShortLabel() == null) {
            frequencyText.setTextColor(frequencyText.getTextColors().withAlpha(0));
        } else {
            frequencyText.setTextColor(frequencyText.getTextColors().withAlpha(255));
        }

        if (aSettings.getInvertedPhase() == null) {
            this.phaseImage.setAlpha(0.f);
        } else if (aSettings.getInvertedPhase()) {
            if (!aSettings.isPhaseFlagged())
                this.phaseImage.setAlpha(1.f);
            else
                this.phaseImage.setAlpha(0.625f);
        } else {
            this.phaseImage.setAlpha(0.125f);
        }

        // Stereo and the fallback case both show the stereo icon dimmed; mono left or mono right
        // shows the matching icon at full alpha.
        if (aSettings.isStereo() == null) {
            this.monoImage.setAlpha(0.f);
        } else if (aSettings.isStereo()) {
            this.monoImage.setImageDrawable(ContextCompat.getDrawable(controlActivity, R.drawable.channel_stereo));
            this.monoImage.setAlpha(0.125f);
        } else if (aSettings.isMonoLeft()){
            this.monoImage.setImageDrawable(ContextCompat.getDrawable(controlActivity, R.drawable.channel_mono_left));
            this.monoImage.setAlpha(1.f);
        } else if (aSettings.isMonoRight()) {
            this.monoImage.setImageDrawable(ContextCompat.getDrawable(controlActivity, R.drawable.channel_mono_right));
            this.monoImage.setAlpha(1.f);
        } else {
            this.monoImage.setImageDrawable(ContextCompat.getDrawable(controlActivity, R.drawable.channel_stereo));
            this.monoImage.setAlpha(0.125f);
        }

        if (aSettings.getDim() == null) {
            this.muteImage.setAlpha(0.f);
        } else if (aSettings.getDim()) {
            if (!aSettings.isMuteFlagged()) {
                this.muteImage.setAlpha(1.f);
            } else {
                this.muteImage.setAlpha(0.625f);
            }
        } else {
            this.muteImage.setAlpha(0.125f);
        }

        this.volumeText.setText(aSettings.getInputVolumeLabel());

        // Volume text alpha is 0 when the unlock state is unknown, 255 when it is not locked low,
        // and 160 when it is locked low.
        if (aSettings.isVolumeUnlocked() == null) {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(0));
        } else if (!aSettings.isLockedLow()) {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(255));
        } else {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(160));
        }

        // Falls back to the "input unavailable" string when no input is selected, so the label is
        // never left empty.
        device2.Option input = aSettings.getSelectedInput();
        if (input == null) {
            this.inputText.setText(this.controlActivity.getResources().getString(R.string.status_input_unavailable));
        } else {
            this.inputText.setText(input.getText());
        }
        // Input alpha is 255 when online and not muted, 160 when online but muted, and 32 when
        // offline or when flag B is set.
        if (aSettings.isOnlineNow() && !aSettings.hasFlagB()) {
            if (!aSettings.isMuted()) {
                inputText.setTextColor(inputText.getTextColors().withAlpha(255));
            } else {
              inputText.setTextColor(inputText.getTextColors().withAlpha(160));
            }
        } else {
            inputText.setTextColor(inputText.getTextColors().withAlpha(32));
        }

        // Flag B forces the unlocked icon and then alpha 0, so with flag B set the lock icon is
        // never visible.
        if (aSettings.isSyncLocked() != null && aSettings.isSyncLocked() && !aSettings.hasFlagB()) {
            this.lockImage.setImageDrawable(ContextCompat.getDrawable(controlActivity, R.drawable.status_locked));
        } else {
            this.lockImage.setImageDrawable(ContextCompat.getDrawable(controlActivity, R.drawable.status_unlocked));
        }
        if (aSettings.isSyncLocked() == null || aSettings.hasFlagB()) {
            this.lockImage.setAlpha(0.f);
        } else if (aSettings.isSyncLocked() && !aSettings.hasFlagB()) {
            this.lockImage.setAlpha(1.f);
        } else {
            this.lockImage.setAlpha(1.f);
        }

        this.clockText.setText(aSettings.getMenuLabel());
        if (aSettings.getMenuLabel() == null) {
            clockText.setTextColor(clockText.getTextColors().withAlpha(0));
        } else {
            clockText.setTextColor(clockText.getTextColors().withAlpha(255));
        }

        if (aSettings.isModeOn()) {
            this.powerImage.setAlpha(1.f);
        } else {
            this.powerImage.setAlpha(0.125f);
        }

        // The notice text is picked by scope first: APP scope picks one of two web strings
        // depending on isModeOn; otherwise a foreign source picks the app string; if neither
        // applies, the notice is hidden.
        String updateTextId = null;
        if (aSettings.matchesScope(device2.Device2.AccessScope.APP)) {
            if (aSettings.isModeOn()) {
                updateTextId = this.getString(R.string.status_update_web_x1);
            } else {
                updateTextId = this.getString(R.string.status_update_web);
            }
        } else if (aSettings.hasForeignSource()) {
            updateTextId = this.getString(R.string.status_update_app);
        }
        if (updateTextId != null) {
            this.updateText.setVisibility(View.VISIBLE);
            this.updateText.setText(updateTextId);
        } else {
            this.updateText.setVisibility(View.GONE);
            this.updateText.setText(R.string.status_update_web);
        }
    }

    /**
     * Passes the current item's stream metadata, or null when there is no current item; a null
     * makes loadTrackInfo cancel any cover wait and show placeholders.
     */
    private void refreshTrackInfo() {
        UpnpManager upnpDevice = getDevice();
        if (!this.attached || upnpDevice == null) {
            return;
        }
        loadTrackInfo(upnpDevice,
                upnpDevice.getConnector().getCurrentItem() == null
                        ? null
                        : upnpDevice.getConnector().getCurrentItem().getStream(null));
    }

    /**
     * Fills both the renderer and radio views from the metadata and returns true, or returns false
     * without touching views when it is not attached, a cover wait is still counting, there is no
     * image loader, or it has just started a cover wait. Both images start as the loader's
     * placeholder bitmaps and are replaced only by a loaded cover.
     */
    private boolean loadTrackInfo(final UpnpManager upnpDevice, final ItemMetadata aMetadata) {
        if (!this.attached || upnpDevice == null) {
            return false;
        }

        // A countdown still running blocks re-entry, so position updates during the wait do not
        // issue new image requests.
        if (this.coverTask != null && !this.coverTask.isDone()) {

            return false;
        }

        final ImageLoader player = controlActivity.getPlayer();
        if (player == null) {
            return false;
        }

        Bitmap coverImage = player.getNotesHuge();
        Bitmap radioImage = player.getRadioHuge();

        String title = null;
        String artist = null;
        String album = null;
        String genre = null;
        String fileInfo = null;
        // Null metadata ends any cover wait and leaves coverTask null, so mRefreshTask falls back
        // to the device layout.
        if (aMetadata == null) {
            if (this.coverTask != null) {
                this.coverTask.cancel();
                this.coverTask = null;
            }
        } else if (aMetadata.albumArtUri != null) {
            if (this.coverTask == null || this.coverTask.isDone()) {
                // On completion the callback cancels the wait, which makes isDone true so the
                // re-entry below passes the pending check. If the finished request is for this URI
                // and produced no bitmap, albumArtUri is cleared, so the next pass takes the
                // no-art branch instead of requesting again.
                BitmapDrawable drawable = player.requestAsync(new ImageRequest(aMetadata.albumArtUri, 960, 960),
                        new ImageLoader.LoadCallback() {
                            @Override
                            public void onLoaded(ImageRequest aImageRequest, CachedBitmap aSource) {
                                if (DeviceC1StatusFragment.this.coverTask != null) {
                                    DeviceC1StatusFragment.this.coverTask.cancel();
                                }

                                String imageReq = aImageRequest.getName();
                                if (imageReq != null && imageReq.equals(aMetadata.albumArtUri) && aSource == null) {
                                    aMetadata.albumArtUri = null;
                                }

                                loadTrackInfo(upnpDevice, aMetadata);
                                scheduleRefresh();
                            }
                        },
                        true);
                // When a drawable comes back at once, it becomes both covers, and a CoverTask with
                // zero ticks marks the cover decision as made, so mRefreshTask can show a player
                // layout.
                if (drawable != null) {
                    coverImage = drawable.getBitmap();
                    radioImage = drawable.getBitmap();
                    this.coverTask = new CoverTask();
                } else if (this.coverTask == null) {
                    this.coverTask = new CoverTask(new TimeoutCallback() {
                        @Override
                        public void onTimeout() {
                            loadTrackInfo(upnpDevice, aMetadata);
                            scheduleRefresh();
                        }
                    });
                    // Posting runs the first tick at once and returns false, so the views are
                    // filled later by either the load callback or the timeout.
                    this.handler.post(this.coverTask);
                    return false;
                }
            }
        } else if (this.coverTask == null) {
            this.coverTask = new CoverTask();
            scheduleRefresh();
        }

        if (aMetadata != null) {
            title = aMetadata.title;
            // Artist and genre take the first list entry; when the title is missing, the
            // unknown-title string is shown with placeholder images and artist, album and genre
            // stay null.
            if (title != null) {
                if (aMetadata.artists != null) artist = aMetadata.artists.get(0);
                album = aMetadata.album;
                if (aMetadata.genres != null) genre = aMetadata.genres.get(0);
            } else {
                title = this.controlActivity.getResources().getString(R.string.upnpUnknownTitle);
                coverImage = player.getNotesHuge();
                radioImage = player.getRadioHuge();
            }

            device2.DeviceSettings device = getController();
            // Joins the metadata fields with " | " and appends the controller's device name when a
            // controller exists.
            fileInfo = ItemMetadata.formatInfo(aMetadata, " | ",
                    device == null ? null : device.getDeviceName());
        } else {
            coverImage = player.getNotesHuge();
            radioImage = player.getRadioHuge();
        }

        this.titleText.setText(title);
        this.artistText.setText(artist);
        if (this.albumText != null) this.albumText.setText(album);
        if (this.genreText != null) this.genreText.setText(genre);
        this.coverImage.setImageBitmap(coverImage);
        this.fileInfoText.setText(fileInfo);

        // The same position and duration feed setSeconds and the seek bar, so the bar's units
        // match the value onStopTrackingTouch passes to seek.
        long duration = upnpDevice.getConnector().getDuration();
        long position = upnpDevice.getConnector().getPosition();

        app.browse.task.Duration clock = new app.browse.task.Duration();
        this.timeCurrentText.setText(clock.setSeconds(position).toString());
        this.durationText.setText(clock.setSeconds(duration).toString());
        this.progressBar.setMax((int) duration);
        this.progressBar.setProgress((int) position);

        // The radio layout reuses title, artist (shown as the slogan) and file info, but shows no
        // duration.
        this.radioTitleText.setText(title);
        this.radioSloganText.setText(artist);
        this.radioCoverImage.setImageBitmap(radioImage);
        this.radioFileInfoText.setText(fileInfo);
        this.radioTimeCurrentText.setText(clock.setSeconds(position).toString());

        return true;
    }

    /**
     * Repeat and shuffle are shown at full alpha when on and at 0.625 when off.
     */
    private void updatePlayModeIcons() {
        UpnpManager upnpDevice = getDevice();
        if (!this.attached || upnpDevice == null) {
            return;
        }
        if (upnpDevice.getBrowserHelper().isRepeat()) {
            this.loopImage.setAlpha(1.f);
        } else {
            this.loopImage.setAlpha(0.625f);
        }
        if (upnpDevice.getBrowserHelper().isShuffle()) {
            this.shuffleImage.setAlpha(1.f);
        } else {
            this.shuffleImage.setAlpha(0.625f);
        }
    }

    /**
     * Returns null when no controller is bound, which callers use as the "no player" case.
     */
    private UpnpManager getDevice() {
        device2.DeviceSettings device = this.getController();
        return device == null ? null : device.getUpnpDevice();
    }

    /**
     * Removes any delayed poll and then runs the task synchronously, so at most one delayed poll
     * is ever pending and the layout choice is made right away.
     */
    private void scheduleRefresh() {
        device2.DeviceSettings aSettings = super.getController();
        if (!this.attached || aSettings == null)
            return;

        handler.removeCallbacks(this.mRefreshTask);
        mRefreshTask.run();
    }

    // Waits up to three one-second ticks for the cover image before giving up.
    public class CoverTask implements Runnable {
        /**
         * Zero means done; the no-argument constructor therefore gives an already-done task, used
         * only as a marker that the cover decision is made.
         */
        public int remainingTicks = 0;
        public TimeoutCallback callback = null;

        public CoverTask() {
        }

        /**
         * Starts at three ticks, so the callback fires on the third run.
         */
        public CoverTask(TimeoutCallback aCallback) {
            this.remainingTicks = 3;
            this.callback = aCallback;
        }

        public final boolean isDone() {
            return this.remainingTicks == 0;
        }

        /**
         * Zeroing the counter makes isDone true, and removing the posted runs ensures the callback
         * cannot fire after cancellation.
         */
        public void cancel() {
            this.remainingTicks = 0;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            Log.i(TAG, "(" + this + ".mCoverTask) counter: " + this.remainingTicks);

            // Trace: posted with 3, the first run drops to 2 and reposts after 1000 ms, the second
            // drops to 1 and reposts, and the third drops to 0 and calls the callback, about two
            // seconds after the first post.
            if (--this.remainingTicks > 0) {
                handler.postDelayed(this, 1000);
            } else if (this.callback != null) {
                this.callback.onTimeout();
            }
        }
    }

    /**
     * Picks the visible layout. No UPnP device, no underlying device, or a flipped view gives
     * DEVICE. A paired, online, enabled device without flag B gives DEVICE while coverTask is
     * null, polls again every 100 ms while the countdown runs, and once it is done gives RADIO if
     * the current item's ID type is radio, otherwise RENDERER. Every other case gives DEVICE.
     */
    public Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            device2.DeviceSettings settings = getController();
            if (!attached || settings == null) {
                return;
            }
            UpnpManager upnpDevice = getDevice();
            if (upnpDevice == null || upnpDevice.getDevice() == null || infoFlipped) {
                applyDisplayMode(DisplayMode.DEVICE);
                return;
            } else if (settings.isPaired() && !settings.hasFlagB() && settings.isOnlineNow() && settings.isEnabledNow()) {
                if (coverTask == null) {
                    applyDisplayMode(DisplayMode.DEVICE);
                    return;
                } else if (!coverTask.isDone()) {
                    // Removing the callbacks first keeps the delayed poll to a single pending
                    // post.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 100);
                    return;
                } else {
                    // isRadio receives null when there is no current item.
                    if (UPNPContentItem.IDType.isRadio(upnpDevice.getConnector().getCurrentItem() == null
                            ? null
                            : upnpDevice.getConnector().getCurrentItem().getIDType())) {
                        applyDisplayMode(DisplayMode.RADIO);
                    } else {
                        applyDisplayMode(DisplayMode.RENDERER);
                    }

                    return;
                }
            } else {
                applyDisplayMode(DisplayMode.DEVICE);
                return;
            }
        }
    };

    /**
     * Resets the host first, so a non-CHControl context leaves controlActivity null and disables
     * the views that depend on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.controlActivity = null;
        if (context instanceof CHControl) {
            this.controlActivity = (CHControl) context;
        }
    }

    /**
     * Both switches see every click: the first handles device controls through the controller, the
     * second handles player controls when a UPnP manager exists. Each device control is guarded by
     * its can-check, so a click on a control that is disabled for this device does nothing.
     */
    @Override
    public void onClick(View view) {
        if (!this.attached) {
            return;
        }
        device2.DeviceSettings device = super.getController();
        if (device != null) {
            switch (view.getId()) {
                case R.id.deviceC1StatusImageViewMute:
                    if (canToggleMute(device)) {
                        // canToggleMute has already ruled out a null getDim, so the negation can
                        // unbox it.
                        device.setMonitor(!device.getDim());
                    }
                    break;
                case R.id.deviceC1StatusImageViewMono:
                    if (canToggleChannel(device)) {
                        device.cycleMonoMode();
                    }
                    break;
                case R.id.deviceC1StatusImageViewPhase:
                    if (canTogglePhase(device)) {
                        device.setInvertedPhase(!device.getInvertedPhase());
                    }
                    break;
                case R.id.deviceC1StatusTextViewVolume:
                    if (canAdjustVolume(device)) {
                        toggleVolumeMode(device);
                    }
                    break;
                case R.id.deviceC1StatusTextViewInput:
                    if (canSelectInput(device)) {
                        InputPickerDialog.InputPickerDialogs.show(view.getContext(), device, this);
                    }
                    break;
                default:
                    break;
            }
        }

        UpnpManager upnpDevice = this.getDevice();
        if (upnpDevice != null) {
            final PlayerControl.PlayState state = upnpDevice.getConnector().getState();

            switch (view.getId()) {
                case R.id.upnpPlayerCover:
                    TrackDetailsDialog3.TrackDetailsLauncher.showDetails(this.controlActivity,
                            upnpDevice.getConnector().getCurrentItem(),
                            null, true);
                    break;
                // When stopped with no current entry, there is nothing to step back from, so
                // playback starts from the current or first entry instead.
                case R.id.upnpPlayerImageBackward:
                    if (PlayerControl.PlayState.STOPPED.equals(state) &&
                            upnpDevice.getBrowserHelper().getCurrent() == null) {
                        upnpDevice.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                    } else {
                        upnpDevice.getConnector().previous();
                    }
                    break;
                // STOPPED starts playback, PAUSED resumes, PLAYING calls pausePlayback, and any
                // other state falls back to pause.
                case R.id.upnpPlayerImagePlayPause:
                    if (PlayerControl.PlayState.STOPPED.equals(state)) {
                        upnpDevice.getBrowserHelper().selectCurrentOrFirstAndPlay(true);
                    } else if (PlayerControl.PlayState.PAUSED.equals(state)) {
                        upnpDevice.getConnector().resume();
                    } else if (PlayerControl.PlayState.PLAYING.equals(state)) {
                        upnpDevice.getConnector().pausePlayback();
                    } else {
                        upnpDevice.getConnector().pause();
                    }
                    break;
                case R.id.upnpPlayerImageStop:
                    upnpDevice.getConnector().stopPlayback();
                    break;
                case R.id.upnpPlayerImageForward:
                    if (PlayerControl.PlayState.STOPPED.equals(state) &&
                            upnpDevice.getBrowserHelper().getCurrent() == null) {
                        upnpDevice.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                    } else {
                        upnpDevice.getConnector().next();
                    }
                    break;
                case R.id.upnpPlayerImageShuffle:
                    // The icons are redrawn here directly, since no callback in this class reacts
                    // to a shuffle or repeat change.
                    upnpDevice.getBrowserHelper().toggleShuffle();
                    updatePlayModeIcons();
                    break;
                case R.id.upnpPlayerImageLoop:
                    upnpDevice.getBrowserHelper().toggleRepeat();
                    updatePlayModeIcons();
                    break;
                case R.id.radioPlayerCover:
                    RadioDetailsDialog.RadioDetailsLauncher.show3(this.controlActivity,
                            upnpDevice.getConnector().getCurrentItem(), null);
                    break;
                // Stopped and paused both resume and every other state pauses, so this single
                // button acts as a play/stop toggle.
                case R.id.radioPlayerImagePlayStop:
                    if (PlayerControl.PlayState.STOPPED.equals(state)) {
                        upnpDevice.getConnector().resume();
                    } else if (PlayerControl.PlayState.PAUSED.equals(state)) {
                        upnpDevice.getConnector().resume();
                    } else if (PlayerControl.PlayState.PLAYING.equals(state)) {
                        upnpDevice.getConnector().pause();
                    } else {
                        upnpDevice.getConnector().pause();
                    }
                    break;
            }
        }
    }

    /**
     * Starts with no identity and not attached, so callbacks arriving before onResume return
     * early.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceIdentity = null;
        this.attached = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        device2.DeviceSettings binding = null;
        View root = null;
        this.deviceIdentity = null;
        // root stays null unless the activity, the arguments and a controller matching
        // "deviceIdentity" all exist. setDevice is called in every case.
        if (this.controlActivity != null) {
            Bundle args = this.getArguments();
            if (args != null) {
                String identity = args.getString("deviceIdentity");
                binding = DeviceFragment3.findController(this.controlActivity, identity);
                if (binding != null) {
                    this.deviceIdentity = identity;
                    // Inflated without attaching to the container; the fragment framework adds the
                    // returned root itself.
                    root = LayoutInflater.from(this.controlActivity).inflate(R.layout.device_c1_status_fragment_v0103, container, false);
                    this.deviceLayout = (ViewGroup) root.findViewById(R.id.c1StatusDeviceLayout);
                    this.rendererLayout = (ViewGroup) root.findViewById(R.id.c1StatusRendererLayout);
                    this.messageLayout = (ViewGroup) root.findViewById(R.id.c1StatusMessageLayout);
                    this.radioLayout = (ViewGroup) root.findViewById(R.id.c1StatusRadioLayout);

                    this.frequencyText = (TextView) root.findViewById(R.id.deviceC1StatusTextViewFreq);

                    this.phaseImage = (ImageView) root.findViewById(R.id.deviceC1StatusImageViewPhase);
                    this.phaseImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.master_phase));
                    this.phaseImage.setOnClickListener(this);
                    this.monoImage = (ImageView) root.findViewById(R.id.deviceC1StatusImageViewMono);
                    this.monoImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.channel_stereo));
                    this.monoImage.setOnClickListener(this);
                    this.muteImage = (ImageView) root.findViewById(R.id.deviceC1StatusImageViewMute);
                    this.muteImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.volume_mute));
                    this.muteImage.setOnClickListener(this);
                    this.volumeText = (TextView) root.findViewById(R.id.deviceC1StatusTextViewVolume);
                    this.volumeText.setOnClickListener(this);
                    this.inputText = (TextView) root.findViewById(R.id.deviceC1StatusTextViewInput);
                    this.inputText.setOnClickListener(this);

                    this.lockImage = (ImageView) root.findViewById(R.id.deviceC1StatusImageViewLock);
                    this.clockText = (TextView) root.findViewById(R.id.deviceC1StatusTextViewClock);
                    this.powerImage = (ImageView) root.findViewById(R.id.deviceC1StatusImageViewPower);
                    this.powerImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.status_power));
                    this.updateText = (TextView) root.findViewById(R.id.c1StatusDeviceLayoutTextView);

                    this.messageText = (TextView) root.findViewById(R.id.messageTextView);
                    this.messageImage = (ImageView) root.findViewById(R.id.messageImageView);

                    this.coverImage = (ImageView) root.findViewById(R.id.upnpPlayerCover);
                    this.titleText = (TextView) root.findViewById(R.id.upnpPlayerTitle);
                    this.genreText = (TextView) root.findViewById(R.id.upnpPlayerGenre);
                    this.albumText = (TextView) root.findViewById(R.id.upnpPlayerAlbum);
                    this.artistText = (TextView) root.findViewById(R.id.upnpPlayerArtist);
                    this.timeCurrentText = (TextView) root.findViewById(R.id.upnpPlayerTimeCurrent);
                    this.durationText = (TextView) root.findViewById(R.id.upnpPlayerDuration);
                    this.fileInfoText = (TextView) root.findViewById(R.id.upnpPlayerFileInfo);
                    this.progressBar = (SeekBar) root.findViewById(R.id.upnpPlayerProgressBar);
                    this.backwardImage = (ImageView) root.findViewById(R.id.upnpPlayerImageBackward);
                    this.playPauseImage = (ImageView) root.findViewById(R.id.upnpPlayerImagePlayPause);
                    this.stopImage = (ImageView) root.findViewById(R.id.upnpPlayerImageStop);
                    this.forwardImage = (ImageView) root.findViewById(R.id.upnpPlayerImageForward);
                    this.shuffleImage = (ImageView) root.findViewById(R.id.upnpPlayerImageShuffle);
                    this.loopImage = (ImageView) root.findViewById(R.id.upnpPlayerImageLoop);

                    this.radioCoverImage = (ImageView) root.findViewById(R.id.radioPlayerCover);
                    this.radioTitleText = (TextView) root.findViewById(R.id.radioPlayerTitle);
                    this.radioSloganText = (TextView) root.findViewById(R.id.radioPlayerSlogan);
                    this.radioTimeCurrentText = (TextView) root.findViewById(R.id.radioPlayerTimeCurrent);
                    this.radioFileInfoText = (TextView) root.findViewById(R.id.radioPlayerFileInfo);
                    this.radioProgressBar = (SeekBar) root.findViewById(R.id.radioPlayerProgressBar);
                    this.radioPlayStopImage = (ImageView) root.findViewById(R.id.radioPlayerImagePlayStop);

                    // The message layout is prepared with the "not available" text and icon, which
                    // are shown whenever applyDisplayMode picks TEXT.
                    this.messageText.setText(R.string.upnpDeviceNotAvailable);
                    this.messageImage.setImageResource(R.drawable.message_information_mark);
                    this.messageImage.setVisibility(View.VISIBLE);

                    this.titleText.setSelected(true);
                    this.titleText.setText(null);
                    this.artistText.setText(null);
                    if (this.albumText != null) this.albumText.setText(null);
                    if (this.genreText != null) this.genreText.setText(null);
                    this.coverImage.setImageBitmap(null);
                    this.timeCurrentText.setText("00:00");
                    this.durationText.setText("00:00");
                    this.fileInfoText.setText(null);
                    // Both bars start with no thumb, a max of 100 and progress 0 until
                    // loadTrackInfo sets real values.
                    this.progressBar.setThumb(null);
                    this.progressBar.setMax(100);
                    this.progressBar.setProgress(0);
                    this.coverImage.setOnClickListener(this);
                    this.backwardImage.setOnClickListener(this);
                    this.playPauseImage.setOnClickListener(this);
                    this.stopImage.setOnClickListener(this);
                    this.forwardImage.setOnClickListener(this);
                    this.shuffleImage.setOnClickListener(this);
                    this.loopImage.setOnClickListener(this);
                    this.progressBar.setOnSeekBarChangeListener(this);

                    this.radioTitleText.setSelected(true);
                    this.radioTitleText.setText(null);
                    this.radioSloganText.setText(null);
                    this.radioCoverImage.setImageBitmap(null);
                    this.radioTimeCurrentText.setText("00:00");
                    this.radioFileInfoText.setText(null);
                    this.radioProgressBar.setThumb(null);
                    this.radioProgressBar.setMax(100);
                    this.radioProgressBar.setProgress(0);
                    // The radio bar is disabled and gets no change listener, so only the renderer
                    // bar can seek.
                    this.radioProgressBar.setEnabled(false);
                    this.radioCoverImage.setOnClickListener(this);
                    this.radioPlayStopImage.setOnClickListener(this);

                    // Fades from opaque to transparent over 500 ms and reverses forever, giving a
                    // one-second blink cycle.
                    this.blinkAnimation = new AlphaAnimation(1.f, 0.f);
                    this.blinkAnimation.setDuration(500);
                    this.blinkAnimation.setInterpolator(new LinearInterpolator());
                    this.blinkAnimation.setRepeatCount(Animation.INFINITE);
                    this.blinkAnimation.setRepeatMode(Animation.REVERSE);
                }
            }
        }

        // setDevice is also called with null when no controller matched, so getController returns
        // null later and most paths stop early.
        super.setDevice(binding);
        return root;
    }

    /**
     * Clearing the host here makes onResume and onStarted skip attaching until the fragment is
     * attached again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        controlActivity = null;
    }

    /**
     * Detaches only if attachDevice ran; attached itself stays set until onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (attached) {
            detachDevice();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * attachDevice must run before scheduleRefresh, because scheduleRefresh does nothing until
     * attached is true.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skipped when onAttach found no CHControl host.
        if (controlActivity != null && controlActivity.isServiceBound()) {
            attachDevice();
            infoFlipped = false;
            scheduleRefresh();
        }
    }

    /**
     * Subscribes to the controller's updates and to device events; onStop removes both.
     */
    @Override
    public void onStart() {
        super.onStart();

        device2.DeviceSettings device = super.getController();
        if (device != null) {
            this.controlActivity.addSubscription(device, this);
            this.controlActivity.addDeviceListener(this);
        }
    }

    /**
     * Remembers where the drag began so the bar can snap back.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.seekStartProgress = seekBar.getProgress();
    }

    /**
     * Unsubscribes first and then clears attached, so any later callback returns early.
     */
    @Override
    public void onStop() {
        super.onStop();

        device2.DeviceSettings device = super.getController();
        if (this.controlActivity != null && device != null) {
            this.controlActivity.removeSubscription(device, this);
            this.controlActivity.removeDeviceListener(this);
        }

        this.attached = false;
    }

    /**
     * A seek is sent only while PLAYING; if the player is not playing, or seek returns false, the
     * bar returns to its start. Example: dragging from 30 to 90 while paused puts the bar back at
     * 30.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        final UpnpManager upnpDevice = this.getDevice();
        if (!this.attached || upnpDevice == null) {
            return;
        }
        final PlayerControl.PlayState state = upnpDevice.getConnector().getState();
        final boolean isPlaying = PlayerControl.PlayState.PLAYING.equals(state);
        boolean isSeeking = false;
        if (isPlaying) {
            isSeeking = upnpDevice.getConnector().seek(seekBar.getProgress());
        }
        if (!isPlaying || !isSeeking) {
            seekBar.setProgress(this.seekStartProgress);
        }
    }

    /**
     * A null device is treated as matching, so such events also redraw the status row and re-pick
     * the layout.
     */
    @Override
    public void onDeviceEvent(device2.Device2 aDevice, int aID, int aType) {
        if (!this.attached) {
            return;
        }

        device2.DeviceSettings device = super.getController();
        if (aDevice == null || aDevice.equals(device)) {
            updateStatusViews(device);
            scheduleRefresh();
        }
    }

    /**
     * Cancels any pending poll after detaching, then shows the device layout, since there is no
     * player to display.
     */
    @Override
    public void onStopped() {
        if (!this.attached) {
            return;
        }

        detachDevice();

        handler.removeCallbacks(this.mRefreshTask);

        applyDisplayMode(DisplayMode.DEVICE);
    }

    /**
     * Leaving the page clears the flip, so the next refresh uses the normal layout choice.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            this.infoFlipped = false;
            scheduleRefresh();
        }
    }

    @Override
    public void onItemChanged(UPNPContentItem item) {

    }

    /**
     * The reported values are not used; refreshTrackInfo reads position and duration from the
     * connector again.
     */
    @Override
    public void onPositionChanged(long position, long duration) {
        if (!this.attached) {
            return;
        }

        refreshTrackInfo();
    }

    /**
     * The cover wait is cancelled and cleared even when not attached, so a stale countdown cannot
     * fire for the previous item and the next load starts without a cover decision.
     */
    @Override
    public void onItemLoaded(UPNPContentItem item) {
        if (this.coverTask != null) {
            this.coverTask.cancel();
            this.coverTask = null;
        }
        if (!this.attached) {
            return;
        }
        refreshTrackInfo();
        scheduleRefresh();
    }

    /**
     * Attaches and re-picks the layout once the player starts, provided a host activity is
     * present.
     */
    @Override
    public void onStarted() {
        if (this.controlActivity == null) {
            return;
        }

        this.attachDevice();
        scheduleRefresh();
    }

    /**
     * Ignored when the device is not enabled, because mRefreshTask would show the device layout
     * anyway.
     */
    @Override
    public void refreshView() {
        if (!this.attached) {
            return;
        }
        device2.DeviceSettings settings = super.getController();
        if (settings != null && settings.isEnabledNow()) {
            // flips between the device status and the player view
            this.infoFlipped ^= true;
            scheduleRefresh();
        }
    }

    /**
     * Clearing the animations first stops the PAUSED blink when any other state arrives; a null
     * state leaves the icons unchanged.
     */
    @Override
    public void onStateChanged(final PlayerControl.PlayState state) {
        if (!this.attached) {
            return;
        }
        if (state == null) {
            return;
        }
        this.playPauseImage.clearAnimation();
        this.radioPlayStopImage.clearAnimation();
        switch (state) {
            case PAUSED:
                this.playPauseImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.player_play));
                this.playPauseImage.startAnimation(this.blinkAnimation);
                this.radioPlayStopImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.player_play));
                this.radioPlayStopImage.startAnimation(this.blinkAnimation);
                break;
            case PLAYING:
                this.playPauseImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.player_pause));
                this.radioPlayStopImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.player_stop));
                break;
            case STOPPED:
                this.playPauseImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.player_play));
                this.radioPlayStopImage.setImageDrawable(ContextCompat.getDrawable(this.controlActivity, R.drawable.player_play));
                break;
            default:
                Log.w(TAG, "(" + this + ".onStateChange) dunno what to do with this state");
                break;
        }
        state.getLabel();
    }

    /**
     * The group argument is ignored; only the chosen option is applied to the current controller.
     */
    @Override
    public void onInputSelected(Object aGroup, device2.Option aFilter) {
        if (!this.attached) {
            return;
        }
        device2.DeviceSettings device = super.getController();
        if (device != null) {
            device.selectOption(aFilter);
        }
    }

}
