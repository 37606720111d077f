/*
 * Shows the live status of one device and, when its UPnP renderer is in use, a player or radio
 * panel, with at most one of four layouts visible at a time. onCreateView looks up the controller
 * named by the "deviceIdentity" argument, inflates the views and routes their clicks to onClick.
 * onStart subscribes to the device, onResume and onStarted activate the view, and onPause,
 * onStopped and onStop undo this. While active, device events refresh the status row and player
 * events refresh the cover, metadata and play button, mostly ending in rescheduleDisplayUpdate,
 * which runs statusUpdater on the main-thread handler to pick the layout. Cover loading and layout
 * choice share coverTask: statusUpdater keeps the device layout while it is null and polls every
 * 100 ms while its countdown runs.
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

import app.player.config.Settings;
import device2.Device2;
import device2.DeviceController2;
import device2.Option;
import playlist2.SubscriptionListener;
import app.browse.task.Duration;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.cache.CachedBitmap;

import java.util.List;

public class DeviceStatusFragment5 extends Type259Fragment
        implements
        View.OnClickListener,
        InputPickerDialog.InputPickerListener,
        PlayerControl.PlayerListener,
        SeekBar.OnSeekBarChangeListener,
        SubscriptionListener,
        CHService.OnCHDeviceListener {
    /**
     * Represents display mode.
     */
    public enum DisplayMode {
        /**
         * None.
         */
        NONE,
        /**
         * Message.
         */
        TEXT,
        /**
         * Device.
         */
        DEVICE,
        /**
         * Renderer.
         */
        RENDERER,
        /**
         * Radio.
         */
        RADIO
    }

    /**
     * Represents a cover art callback.
     */
    public interface CoverCallback {
        /**
         * Called by CoverRetryTask.run when its countdown reaches zero; loadCover uses it to call
         * itself again after an album art request produced no image in time.
         */
        void onTimeout();
    }

    /**
     * Represents a cover art retry countdown.
     */
    public class CoverRetryTask implements Runnable {

        /**
         * Remaining ticks; zero means the countdown has ended, which the no-argument constructor
         * uses as a settled marker that this fragment never posts to the handler.
         */
        public int counter;
        /**
         * Called once when the counter reaches zero; may be null, and cancel does not call it.
         */
        public CoverCallback onFinished;

        /**
         * Starting at zero makes hasCountdownEnded true at once, so loadCover stores such a task
         * to mean the cover state is settled and statusUpdater may show the player or radio
         * layout.
         */
        public CoverRetryTask() {
            counter = 0;
            onFinished = null;
        }

        /**
         * Initializes a new instance of the {@link CoverRetryTask}.
         *
         * @param r callback
         */
        public CoverRetryTask(CoverCallback r) {
            // Three ticks: once posted, run lowers 3 to 2 and 2 to 1, reposting after 1000 ms each
            // time, then lowers 1 to 0 and fires the callback, about two seconds after the first
            // run.
            counter = 3;
            onFinished = r;
        }

        /**
         * Cancels the task.
         */
        public void cancel() {
            // Zeroing first makes hasCountdownEnded true at once, so a loadCover called right
            // after, as the load callback does, is no longer stopped by the pending-countdown
            // check.
            counter = 0;
            // Drops any queued tick so the callback cannot fire after cancelling.
            handler.removeCallbacks(this);
        }

        /**
         * Checks if the counter is done.
         *
         * @return <code>true</code> if it is finished; otherwise <code>false</code>
         */
        public final boolean hasCountdownEnded() {
            return counter == 0;
        }

        @Override
        public void run() {
            Log.i(TAG, "(" + this + ".mCoverTask) counter: " + counter);
            // Decrementing before the test gives a counter of n exactly n runs in all, the last
            // one firing the callback instead of reposting.
            counter--;
            if (counter > 0) {
                handler.postDelayed(this, 1000);
            } else if (onFinished != null) {
                onFinished.onTimeout();
            }
        }
    }

    /**
     * Log tag for the countdown trace and the unknown-state warning.
     */
    public static final String TAG = "com.zalvavex.android.chcontrol.views.p";

    public ViewGroup deviceLayout;

    public ViewGroup rendererLayout;

    public ViewGroup messageLayout;

    public ViewGroup radioLayout;

    public TextView frequencyText;

    public ImageView monoButton;

    public ImageView muteButton;

    public ImageView phaseButton;

    public TextView volumeText;

    public TextView inputText;

    public ImageView lockIcon;

    public TextView clockText;

    public ImageView powerButton;

    public TextView deviceStatusText;

    /**
     * Hosting activity, set in onAttach only when it is a CHControl and cleared in onDetach; it
     * supplies the context for drawables, the image loader and the settings read by the can-toggle
     * checks.
     */
    public CHControl chControl;

    /**
     * Kept only when a controller was found for the argument's identity; otherwise null.
     */
    public String deviceIdentity;

    public ImageView messageIcon;

    public TextView messageText;

    public ImageView playerCover;

    public TextView playerTitle;

    public TextView playerGenre;

    public TextView playerAlbum;

    public TextView playerArtist;

    public TextView playerTimeCurrent;

    public TextView playerDuration;

    public TextView playerFileInfo;

    public SeekBar playerProgressBar;

    public ImageView playerBackwardButton;

    public ImageView playerPlayPauseButton;

    public ImageView playerStopButton;

    public ImageView playerForwardButton;

    public ImageView playerShuffleButton;

    public ImageView playerLoopButton;

    public ImageView radioCover;

    public TextView radioTitle;

    public TextView radioSlogan;

    public TextView radioTimeCurrent;

    public TextView radioFileInfo;

    public SeekBar radioProgressBar;

    public ImageView radioPlayStopButton;

    /**
     * Built in onCreateView and started on both play buttons in the PAUSED state.
     */
    public Animation blinkAnimation;

    /**
     * Progress when the user began dragging; onStopTrackingTouch restores it when no seek is made.
     */
    public int seekStartProgress;

    /**
     * Set by activate and cleared by onStop; most listener callbacks check it before touching the
     * views. deactivate leaves it unchanged.
     */
    public boolean active;

    /**
     * Bound to the main looper so the cover countdown and the statusUpdater polls run on the UI
     * thread, where the views may be changed.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null means no cover decision yet and keeps the device layout; a running countdown means an
     * art request is pending, so loadCover and the layout choice wait; an ended task means the
     * cover is settled.
     */
    public CoverRetryTask coverTask = null;

    /**
     * Set by refreshView to force the device layout over the player; reset on resume and whenever
     * the page is hidden.
     */
    public boolean toggled;

    /**
     * Picks the visible layout; the checks run in order and each failing one falls back to the
     * device layout.
     */
    public Runnable statusUpdater = new Runnable() {

        @Override
        public void run() {
            UpnpManager session;
            DeviceController2 controller = getController();

            if (!active || controller == null) {
                return;
            }

            session = getSession();
            // Without a UPnP device there is nothing to show in the player, and a user toggle also
            // forces the device layout.
            if ((session == null) || (session.getDevice() == null) || toggled) {
                setDisplayMode(DisplayMode.DEVICE);
                return;
            }

            // The player layouts also need the controller paired, flag bit 7 clear, a level
            // selected and the renderer enabled now.
            if (!controller.isPaired()
                    || controller.isFlagBit7()
                    || !controller.hasSelectedLevel()
                    || !controller.isEnabledNow()) {
                setDisplayMode(DisplayMode.DEVICE);
                return;
            }

            // No cover decision yet; onItemLoaded and loadCover with null metadata set coverTask
            // back to null.
            if (coverTask == null) {
                setDisplayMode(DisplayMode.DEVICE);
                return;
            }

            if (!coverTask.hasCountdownEnded()) {
                // Removing first keeps only one pending poll; the check repeats every 100 ms until
                // the countdown ends, about 20 polls for a three-tick countdown.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 100);
            } else {
                UPNPContentItem browseItem = null;
                // browseItem stays null when the connector has no current item, and null is then
                // passed to isRadio as the ID type.
                if (session.getConnector().getCurrentItem() != null) {
                    browseItem = session.getConnector().getCurrentItem();
                }

                boolean radio = UPNPContentItem.IDType.isRadio(browseItem != null ? browseItem
                        .getIDType() : null);
                if (radio) {
                    setDisplayMode(DisplayMode.RADIO);
                } else {
                    setDisplayMode(DisplayMode.RENDERER);
                }
            }
        }
    };

    /**
     * Activates this fragment.
     */
    private void activate() {
        // With no session, active stays false and no player listener is added.
        UpnpManager session = getSession();
        if (session == null) {
            return;
        }

        active = true;
        // Player views are filled only when a UPnP device exists; the current state is passed to
        // onStateChanged once so the play button matches before the first callback arrives, and
        // only then is the listener added.
        if (session.getDevice() != null) {
            updateToggleAlpha();
            updateCover();

            PlayerControl.PlayState state = getSession().getConnector().getState();
            onStateChanged(state);
            session.getConnector().addListener(this);
        }
        // getController is non-null here because getSession returned a session taken from it.
        updateDeviceStatus(getController());
    }

    /**
     * Gets the current {@link UpnpManager}.
     *
     * @return a UPnP device
     */
    private UpnpManager getSession() {
        // Null when there is no controller or it has no UPnP device; callers check for this before
        // every use.
        DeviceController2 controller = getController();
        return (controller != null) ? controller.getUpnpDevice() : null;
    }

    /**
     * Deactivates this fragment.
     */
    private void deactivate() {
        // Hides all four layouts and closes any open track, radio or input dialog before the
        // player listener is removed.
        setDisplayMode(DisplayMode.NONE);

        TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
        RadioDetailsDialog.RadioDetailsLauncher.dismissCurrent();
        InputPickerDialog.InputPickerDialogs.dismissCurrent();

        UpnpManager session = getSession();
        if (session == null) {
            return;
        }
        session.getConnector().removeListener(this);
    }

    /**
     * Updates the cover art control.
     */
    private void updateCover() {
        // Takes the stream metadata of the connector's current item, or null when there is none,
        // and passes it to loadCover, which does the actual work.
        UpnpManager session = getSession();
        if (!active || session == null) {
            return;
        }

        ItemMetadata metadata = null;
        if (session.getConnector().getCurrentItem() != null) {
            metadata = session.getConnector().getCurrentItem().getStream(null);
        }

        loadCover(session, metadata);
    }

    /**
     * Shows the metadata, cover art and position of the current item.
     * While a cover download is pending the update is retried.
     *
     * @param session UPnP session
     * @param metadata metadata of the current item, may be <code>null</code>
     * @return <code>true</code> if the views were updated; otherwise <code>false</code>
     */
    private boolean loadCover(final UpnpManager session, final ItemMetadata metadata) {
        if (!active || session == null) {
            return false;
        }
        // A running countdown means an art request is pending; returning here stops each position
        // update from issuing the same request again.
        if ((coverTask != null) && !coverTask.hasCountdownEnded()) {
            return false;
        }

        ImageLoader imageLoader = chControl.getPlayer();
        if (imageLoader == null) {
            return false;
        }

        // Placeholders stay in use unless an image is returned by the request below.
        Bitmap playerBitmap = imageLoader.getNotesHuge();
        Bitmap radioBitmap = imageLoader.getRadioHuge();
        String title = null;
        // With no metadata any pending countdown is dropped and coverTask becomes null, so
        // statusUpdater falls back to the device layout.
        if (metadata == null) {
            if (coverTask != null) {
                coverTask.cancel();
                coverTask = null;
            }
        } else if (metadata.albumArtUri != null) {
            // Always true at this point, since the early return above already ruled out a running
            // countdown.
            if ((coverTask == null) || coverTask.hasCountdownEnded()) {
                // Requests the art at a 960 by 960 size; a non-null drawable is used right away,
                // otherwise the callback reports the outcome later.
                BitmapDrawable drawable = imageLoader.requestAsync(new ImageRequest(metadata.albumArtUri, 960, 960),
                        new ImageLoader.LoadCallback() {
                            @Override
                            public void onLoaded(ImageRequest request, CachedBitmap image) {
                                // Ending the countdown first lets the nested loadCover pass its
                                // pending-countdown check.
                                if (coverTask != null) {
                                    coverTask.cancel();
                                }
                                String url = request.getName();
                                // A failed load for this item's own URI clears albumArtUri, so the
                                // next call takes the no-art branch instead of requesting the same
                                // image again.
                                if ((url != null) && url.equals(metadata.albumArtUri) && (image == null)) {
                                    metadata.albumArtUri = null;
                                }
                                loadCover(session, metadata);
                                rescheduleDisplayUpdate();
                            }
                        }, true);
                // An image is available now: both panels use it and an ended task marks the cover
                // as settled.
                if (drawable != null) {
                    playerBitmap = drawable.getBitmap();
                    radioBitmap = drawable.getBitmap();
                    coverTask = new CoverRetryTask();
                } else if (coverTask == null) {
                    coverTask = new CoverRetryTask(new CoverCallback() {
                        @Override
                        public void onTimeout() {
                            loadCover(session, metadata);
                            rescheduleDisplayUpdate();
                        }
                    });
                    handler.post(coverTask);
                    return false;
                }
            }
        } else if (coverTask == null) {
            // No album art: settle at once with an ended task and let statusUpdater choose between
            // the player and radio layouts.
            coverTask = new CoverRetryTask();
            rescheduleDisplayUpdate();
        }

        String artist;
        String album;
        String genre;
        String fileInfo;
        if (metadata != null) {
            String itemTitle = metadata.title;
            // A titled item shows its first artist and first genre when those lists exist; an
            // untitled one gets the unknown-title string, placeholder images and no artist, album
            // or genre.
            if (itemTitle != null) {
                List artists = metadata.artists;
                artist = (artists != null) ? (String) artists.get(0) : null;
                album = metadata.album;
                List genres = metadata.genres;
                genre = (genres != null) ? (String) genres.get(0) : null;
            } else {
                itemTitle = chControl.getResources().getString(R.string.upnpUnknownTitle);
                playerBitmap = imageLoader.getNotesHuge();
                radioBitmap = imageLoader.getRadioHuge();
                artist = null;
                genre = null;
                album = null;
            }
            String formatInfo = null;
            DeviceController2 controller = getController();
            if (controller != null) {
                formatInfo = controller.getDeviceName();
            }
            // Joins the item's format details with " | " and the controller's device name when
            // there is a controller.
            fileInfo = ItemMetadata.formatInfo(metadata, " | ", formatInfo);
            title = itemTitle;
        } else {
            playerBitmap = imageLoader.getNotesHuge();
            radioBitmap = imageLoader.getRadioHuge();
            fileInfo = null;
            artist = null;
            genre = null;
            album = null;
        }

        // Both panels are filled on every call, whichever layout is visible, so a later layout
        // switch needs no refill.
        playerTitle.setText(title);
        playerArtist.setText(artist);
        if (playerAlbum != null) {
            playerAlbum.setText(album);
        }
        if (playerGenre != null) {
            playerGenre.setText(genre);
        }
        playerCover.setImageBitmap(playerBitmap);
        playerFileInfo.setText(fileInfo);

        // setSeconds returns the formatter itself, so one Duration instance formats each value in
        // turn; the seek bar uses the same units, so its progress can be passed straight to seek.
        long duration = session.getConnector().getDuration();
        long position = session.getConnector().getPosition();
        Duration formatter = new Duration();
        playerTimeCurrent.setText(formatter.setSeconds(position).toString());
        playerDuration.setText(formatter.setSeconds(duration).toString());
        playerProgressBar.setMax((int) duration);
        playerProgressBar.setProgress((int) position);

        radioTitle.setText(title);
        // The radio panel shows the artist field as its slogan.
        radioSlogan.setText(artist);
        radioCover.setImageBitmap(radioBitmap);
        radioFileInfo.setText(fileInfo);
        radioTimeCurrent.setText(formatter.setSeconds(position).toString());
        return true;
    }

    /**
     * Refreshes the toggle alpha values of the player controls.
     */
    private void updateToggleAlpha() {
        UpnpManager session = getSession();
        if (!active || session == null) {
            return;
        }

        // Full opacity means the mode is on, 0.625 means off; the state is read from the browser
        // helper each time.
        if (session.getBrowserHelper().isRepeat()) {
            playerLoopButton.setAlpha(1.0f);
        } else {
            playerLoopButton.setAlpha(0.625f);
        }

        if (session.getBrowserHelper().isShuffle()) {
            playerShuffleButton.setAlpha(1.0f);
        } else {
            playerShuffleButton.setAlpha(0.625f);
        }
    }

    /**
     * Re-schedules a display update.
     */
    private void rescheduleDisplayUpdate() {
        // Cancels a queued 100 ms poll before running statusUpdater at once on the calling thread,
        // so polls never pile up.
        DeviceController2 controller = getController();
        if (active && (controller != null)) {
            handler.removeCallbacks(statusUpdater);
            statusUpdater.run();
        }
    }

    /**
     * Checks if the user is allowed to select an input.
     *
     * @param device device
     * @return <code>true</code> if it is allowed; otherwise <code>false</code>
     */
    public final boolean canSelectInput(DeviceController2 device) {
        // Input selection needs type zero not selected and a source option list to choose from.
        return !device.isTypeZeroSelected() && (device.getSourceOptions() != null);
    }

    /**
     * Checks if the user is allowed to use the mono switch.
     *
     * @param device device
     * @return <code>true</code> if it is allowed; otherwise <code>false</code>
     */
    public final boolean canToggleMono(DeviceController2 device) {
        // Needs a known stereo state and the devices-mono setting from chControl.getMuteControl;
        // false when chControl or that settings object is missing.
        if (device.isStereo() == null) {
            return false;
        }
        if (chControl != null) {
            Settings s = chControl.getMuteControl();
            if (s != null) {
                return s.isDevicesMono();
            }
        }
        return false;
    }

    /**
     * Checks if the user is allowed to use the mute switch.
     *
     * @param device device
     * @return <code>true</code> if it is allowed; otherwise <code>false</code>
     */
    public final boolean canToggleMute(DeviceController2 device) {
        // Blocked while flag A is set or the dim state is unknown; otherwise the devices-mute
        // setting decides, and a missing host or setting gives false.
        if (device.isFlagA()) {
            return false;
        }
        if (device.getDim() == null) {
            return false;
        }
        if (chControl != null) {
            Settings s = chControl.getMuteControl();
            if (s != null) {
                return s.isDevicesMute();
            }
        }
        return false;
    }

    /**
     * Checks if the user is allowed to use the phase switch.
     *
     * @param device device
     * @return <code>true</code> if it is allowed; otherwise <code>false</code>
     */
    public final boolean canTogglePhase(DeviceController2 device) {
        // Blocked while flag B is set or the phase state is unknown; otherwise the devices-phase
        // setting decides, and a missing host or setting gives false.
        if (device.isFlagB()) {
            return false;
        }
        if (device.getInvertedPhase() == null) {
            return false;
        }
        if (chControl != null) {
            Settings s = chControl.getMuteControl();
            if (s != null) {
                return s.isDevicesPhase();
            }
        }
        return false;
    }

    /**
     * Checks if the user is allowed to adjust the volume.
     *
     * @param device device
     * @return <code>true</code> if it is allowed; otherwise <code>false</code>
     */
    public final boolean canAdjustVolume(DeviceController2 device) {
        // An unknown isPhaseNormal or a linked device blocks it; updateDeviceStatus hides or dims
        // the volume text in the same two cases.
        if (device.isPhaseNormal() == null) {
            return false;
        }
        if (device.isLinked()) {
            return false;
        }
        return true;
    }

    /**
     * Toggles the volume lock for the specified device.
     *
     * @param device device
     */
    public final void toggleVolumeLock(DeviceController2 device) {
        // Mode 2 acts as a toggle: when it is already set the earlier display mode is restored,
        // otherwise it is set raw.
        if (device.isModeEqual2((byte) 2)) {
            device.restoreDisplayMode();
        } else {
            device.setDisplayModeRaw((byte) 2);
        }
    }

    /**
     * Sets the display mode.
     *
     * @param mode new mode
     */
    public final void setDisplayMode(DisplayMode mode) {
        // Every layout starts hidden, so NONE hides all four and each other mode shows exactly
        // one. The layout fields must have been set by onCreateView.
        int msgLayoutMode = View.GONE;
        int devLayoutMode = View.GONE;
        int upnpLayoutMode = View.GONE;
        int radioLayoutMode = View.GONE;

        switch (mode) {
            case TEXT:
                msgLayoutMode = View.VISIBLE;
                break;
            case DEVICE:
                devLayoutMode = View.VISIBLE;
                break;
            case RENDERER:
                upnpLayoutMode = View.VISIBLE;
                break;
            case RADIO:
                radioLayoutMode = View.VISIBLE;
                break;
            default:
                break;
        }

        // setVisibility is called only on a real change, since statusUpdater may run every 100 ms.
        if (msgLayoutMode != messageLayout.getVisibility()) {
            messageLayout.setVisibility(msgLayoutMode);
        }
        if (devLayoutMode != deviceLayout.getVisibility()) {
            deviceLayout.setVisibility(devLayoutMode);
        }
        if (upnpLayoutMode != rendererLayout.getVisibility()) {
            rendererLayout.setVisibility(upnpLayoutMode);
        }
        if (radioLayoutMode != radioLayout.getVisibility()) {
            radioLayout.setVisibility(radioLayoutMode);
        }
    }

    /**
     * Alpha encodes state across the status row: 0 hides a value the device did not report, 0.125
     * shows it off, 1.0 shows it on, and 0.625 shows it on while its flag blocks the toggle. Text
     * alpha works alike: 0 hides, 255 is full, 160 and 32 are dimmed.
     */
    public final void updateDeviceStatus(DeviceController2 device) {
        frequencyText.setText(device.getNicknameLabel());
        if (device.getNicknameLabel() == null) {
            frequencyText.setTextColor(frequencyText.getTextColors().withAlpha(0));
        } else {
            frequencyText.setTextColor(frequencyText.getTextColors().withAlpha(255));
        }

        Boolean p = device.getInvertedPhase();
        if (p == null) {
            phaseButton.setAlpha(0.0f);
        } else if (p) {
            if (!device.isFlagB()) {
                phaseButton.setAlpha(1.0f);
            } else {
                phaseButton.setAlpha(0.625f);
            }
        } else {
            phaseButton.setAlpha(0.125f);
        }

        // A null stereo state hides the button; stereo shows the faint stereo icon; otherwise mono
        // right is checked before mono left, and with neither the faint stereo icon is used.
        Boolean s = device.isStereo();
        if (s == null) {
            monoButton.setAlpha(0.0f);
        } else if (s) {
            monoButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.channel_stereo));
            monoButton.setAlpha(0.125f);
        } else if (device.isMonoRight()) {
            monoButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.channel_mono_right));
            monoButton.setAlpha(1.0f);
        } else if (device.isMonoLeft()) {
            monoButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.channel_mono_left));
            monoButton.setAlpha(1.0f);
        } else {
            monoButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.channel_stereo));
            monoButton.setAlpha(0.125f);
        }

        Boolean d = device.getDim();
        if (d == null) {
            muteButton.setAlpha(0.0f);
        } else if (d) {
            if (!device.isFlagA()) {
                muteButton.setAlpha(1.0f);
            } else {
                muteButton.setAlpha(0.625f);
            }
        } else {
            muteButton.setAlpha(0.125f);
        }

        volumeText.setText(device.getGainValueText());
        // A linked device shows its gain dimmed to 160, matching canAdjustVolume's refusal.
        if (device.isPhaseNormal() == null) {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(0));
        } else if (!device.isLinked()) {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(255));
        } else {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(160));
        }

        Option selectedOption = device.getSelectedSlotInfo();
        if (selectedOption == null) {
            inputText.setText(chControl.getResources().getString(R.string.status_input_unavailable));
        } else {
            inputText.setText(selectedOption.getText());
        }
        // No selected level or bit 7 dims the input to 32; with no level enabled it is full,
        // otherwise 160.
        if (!device.hasSelectedLevel() || device.isFlagBit7()) {
            inputText.setTextColor(inputText.getTextColors().withAlpha(32));
        } else if (!device.hasLevelEnabled()) {
            inputText.setTextColor(inputText.getTextColors().withAlpha(255));
        } else {
            inputText.setTextColor(inputText.getTextColors().withAlpha(160));
        }

        // The locked icon needs polarity true and bit 7 clear; the icon is hidden when polarity is
        // unknown or bit 7 is set and fully shown in every other case.
        if ((device.getPolarityNullable() == null) || !device.getPolarityNullable() || device.isFlagBit7()) {
            lockIcon.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.status_unlocked));
        } else {
            lockIcon.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.status_locked));
        }
        if ((device.getPolarityNullable() == null) || device.isFlagBit7()) {
            lockIcon.setAlpha(0.0f);
        } else if (device.getPolarityNullable() && !device.isFlagBit7()) {
            lockIcon.setAlpha(1.0f);
        } else {
            lockIcon.setAlpha(1.0f);
        }

        clockText.setText(device.getStatusLabel());
        if (device.getStatusLabel() == null) {
            clockText.setTextColor(clockText.getTextColors().withAlpha(0));
        } else {
            clockText.setTextColor(clockText.getTextColors().withAlpha(255));
        }

        if (device.isPowered()) {
            powerButton.setAlpha(1.0f);
        } else {
            powerButton.setAlpha(0.125f);
        }

        String updateHint = null;
        // APP scope wins over the remote flag; with neither, the hint is hidden and its text reset
        // to the web string.
        if (device.matchesScope(Device2.AccessScope.APP)) {
            updateHint = getString(R.string.status_update_web_dacs_x1);
        } else if (device.hasRemoteFlag()) {
            updateHint = getString(R.string.status_update_app);
        }
        if (updateHint != null) {
            deviceStatusText.setVisibility(View.VISIBLE);
            deviceStatusText.setText(updateHint);
        } else {
            deviceStatusText.setVisibility(View.GONE);
            deviceStatusText.setText(R.string.status_update_web);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Reset first so a host that is not a CHControl leaves chControl null, which onCreateView
        // and onResume treat as having no host.
        chControl = null;
        if (activity instanceof CHControl) {
            chControl = (CHControl) activity;
        }
    }

    @Override
    public void onClick(View v) {
        // Each click passes through both switches, the device one and then the player one; an ID
        // not handled by a switch falls to its default.
        if (active) {
            DeviceController2 controller = getController();

            if (controller != null) {
                switch (v.getId()) {
                    case R.id.deviceC1mStatusImageViewMute:
                        if (canToggleMute(controller)) {
                            // getDim is non-null here because canToggleMute checked it; the
                            // inverted value is sent as the new monitor state.
                            controller.setMonitor(!controller.getDim());
                        }
                        break;
                    case R.id.deviceC1mStatusImageViewMono:
                        if (canToggleMono(controller)) {
                            controller.cycleRoomMode();
                        }
                        break;
                    case R.id.deviceC1mStatusImageViewPhase:
                        if (canTogglePhase(controller)) {
                            // getInvertedPhase is non-null here because canTogglePhase checked it.
                            controller.setInvertedPhase(!controller.getInvertedPhase());
                        }
                        break;
                    case R.id.deviceC1mStatusTextViewInput:
                        if (canSelectInput(controller)) {
                            InputPickerDialog.InputPickerDialogs.show(v.getContext(), controller, this);
                        }
                        break;
                    case R.id.deviceC1mStatusTextViewVolume:
                        // The volume text toggles the mode-2 display through toggleVolumeLock
                        // rather than changing the gain.
                        if (canAdjustVolume(controller)) {
                            toggleVolumeLock(controller);
                        }
                        break;
                    default:
                        break;
                }
            }

            UpnpManager session = getSession();
            if (session != null) {
                PlayerControl player = session.getConnector();
                PlayState state = player.getState();
                switch (v.getId()) {
                    case R.id.upnpPlayerCover:
                        TrackDetailsDialog3.TrackDetailsLauncher.showDetails(chControl, player.getCurrentItem(), null,
                                true);
                        break;
                    case R.id.upnpPlayerImageBackward:
                        // Stopped with nothing current: start from the current or first entry with
                        // false; otherwise step back. Forward works the same way.
                        if (PlayState.STOPPED.equals(state)
                                && session.getBrowserHelper().getCurrent() == null) {
                            session.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                        } else {
                            player.previous();
                        }
                        break;
                    case R.id.upnpPlayerImagePlayPause:
                        // From stopped, playback starts through the browser helper with true;
                        // paused resumes; playing uses pausePlayback, and any other state falls
                        // back to pause.
                        if (PlayState.STOPPED.equals(state)) {
                            session.getBrowserHelper().selectCurrentOrFirstAndPlay(true);
                        } else if (PlayState.PAUSED.equals(state)) {
                            player.resume();
                        } else if (PlayState.PLAYING.equals(state)) {
                            player.pausePlayback();
                        } else {
                            player.pause();
                        }
                        break;
                    case R.id.upnpPlayerImageStop:
                        player.stopPlayback();
                        break;
                    case R.id.upnpPlayerImageForward:
                        if (PlayState.STOPPED.equals(state)
                                && session.getBrowserHelper().getCurrent() == null) {
                            session.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                        } else {
                            player.next();
                        }
                        break;
                    case R.id.upnpPlayerImageShuffle:
                        // Shuffle and repeat live in the browser helper, so the button alpha is
                        // re-read from it after toggling.
                        session.getBrowserHelper().toggleShuffle();
                        updateToggleAlpha();
                        break;
                    case R.id.upnpPlayerImageLoop:
                        session.getBrowserHelper().toggleRepeat();
                        updateToggleAlpha();
                        break;
                    case R.id.radioPlayerCover:
                        RadioDetailsDialog.RadioDetailsLauncher.show3(
                                chControl,
                                player.getCurrentItem(),
                                null);
                        break;
                    case R.id.radioPlayerImagePlayStop:
                        // The radio button has no separate stop: stopped or paused resume, and any
                        // other state pauses.
                        if (PlayState.STOPPED.equals(state)) {
                            player.resume();
                        } else if (PlayState.PAUSED.equals(state)) {
                            player.resume();
                        } else if (PlayState.PLAYING.equals(state)) {
                            player.pause();
                        } else {
                            player.pause();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Identity and active flag start cleared; onCreateView and activate set them.
        deviceIdentity = null;
        active = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DeviceController2 newController = null;
        View layout = null;

        deviceIdentity = null;
        // Views are built only when a host, arguments and a controller for the identity all exist;
        // otherwise null is returned and the view fields stay unset.
        if ((chControl != null) && (getArguments() != null)) {
            String id = getArguments().getString("deviceIdentity");
            newController = findController(chControl, id);
            if (newController != null) {
                deviceIdentity = id;

                layout = LayoutInflater.from(chControl).inflate(
                        R.layout.device_c1m_status_fragment_v0103,
                        container,
                        false);

                deviceLayout = (ViewGroup) layout
                        .findViewById(R.id.c1mStatusDeviceLayout);
                rendererLayout = (ViewGroup) layout
                        .findViewById(R.id.c1mStatusRendererLayout);
                messageLayout = (ViewGroup) layout
                        .findViewById(R.id.c1mStatusMessageLayout);
                radioLayout = (ViewGroup) layout
                        .findViewById(R.id.c1mStatusRadioLayout);

                frequencyText = (TextView) layout.findViewById(R.id.deviceC1mStatusTextViewFreq);

                phaseButton = (ImageView) layout.findViewById(R.id.deviceC1mStatusImageViewPhase);
                phaseButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.master_phase));
                phaseButton.setOnClickListener(this);

                monoButton = (ImageView) layout.findViewById(R.id.deviceC1mStatusImageViewMono);
                monoButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.channel_stereo));
                monoButton.setOnClickListener(this);

                muteButton = (ImageView) layout.findViewById(R.id.deviceC1mStatusImageViewMute);
                muteButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.volume_mute));
                muteButton.setOnClickListener(this);

                volumeText = (TextView) layout.findViewById(R.id.deviceC1mStatusTextViewVolume);
                volumeText.setOnClickListener(this);

                inputText = (TextView) layout.findViewById(R.id.deviceC1mStatusTextViewInput);
                inputText.setOnClickListener(this);

                lockIcon = (ImageView) layout.findViewById(R.id.deviceC1mStatusImageViewLock);
                clockText = (TextView) layout.findViewById(R.id.deviceC1mStatusTextViewClock);

                powerButton = (ImageView) layout.findViewById(R.id.deviceC1mStatusImageViewPower);
                powerButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.status_power));

                deviceStatusText = (TextView) layout
                        .findViewById(R.id.c1mStatusDeviceLayoutTextView);

                messageText = (TextView) layout.findViewById(R.id.messageTextView);
                messageIcon = (ImageView) layout.findViewById(R.id.messageImageView);

                playerCover = (ImageView) layout.findViewById(R.id.upnpPlayerCover);
                playerTitle = (TextView) layout.findViewById(R.id.upnpPlayerTitle);
                playerGenre = (TextView) layout.findViewById(R.id.upnpPlayerGenre);
                playerAlbum = (TextView) layout.findViewById(R.id.upnpPlayerAlbum);
                playerArtist = (TextView) layout.findViewById(R.id.upnpPlayerArtist);
                playerTimeCurrent = (TextView) layout.findViewById(R.id.upnpPlayerTimeCurrent);
                playerDuration = (TextView) layout.findViewById(R.id.upnpPlayerDuration);
                playerFileInfo = (TextView) layout.findViewById(R.id.upnpPlayerFileInfo);
                playerProgressBar = (SeekBar) layout.findViewById(R.id.upnpPlayerProgressBar);
                playerBackwardButton = (ImageView) layout.findViewById(R.id.upnpPlayerImageBackward);
                playerPlayPauseButton = (ImageView) layout.findViewById(R.id.upnpPlayerImagePlayPause);
                playerStopButton = (ImageView) layout.findViewById(R.id.upnpPlayerImageStop);
                playerForwardButton = (ImageView) layout.findViewById(R.id.upnpPlayerImageForward);
                playerShuffleButton = (ImageView) layout.findViewById(R.id.upnpPlayerImageShuffle);
                playerLoopButton = (ImageView) layout.findViewById(R.id.upnpPlayerImageLoop);

                radioCover = (ImageView) layout.findViewById(R.id.radioPlayerCover);
                radioTitle = (TextView) layout.findViewById(R.id.radioPlayerTitle);
                radioSlogan = (TextView) layout.findViewById(R.id.radioPlayerSlogan);
                radioTimeCurrent = (TextView) layout.findViewById(R.id.radioPlayerTimeCurrent);
                radioFileInfo = (TextView) layout.findViewById(R.id.radioPlayerFileInfo);
                radioProgressBar = (SeekBar) layout.findViewById(R.id.radioPlayerProgressBar);
                radioPlayStopButton = (ImageView) layout.findViewById(R.id.radioPlayerImagePlayStop);

                // The message layout's text and icon are set once here and not changed elsewhere
                // in this class.
                messageText.setText(R.string.upnpDeviceNotAvailable);
                messageIcon.setImageResource(R.drawable.message_information_mark);
                messageIcon.setVisibility(View.VISIBLE);

                // Selection is what lets a TextView with marquee ellipsizing scroll; the radio
                // title gets the same.
                playerTitle.setSelected(true);
                playerTitle.setText(null);
                playerArtist.setText(null);
                if (playerAlbum != null) {
                    playerAlbum.setText(null);
                }
                if (playerGenre != null) {
                    playerGenre.setText(null);
                }
                playerCover.setImageBitmap(null);
                playerTimeCurrent.setText("00:00");
                playerDuration.setText("00:00");
                playerFileInfo.setText(null);
                // Thumb removed; the bar starts at 0 of 100 until loadCover sets the real
                // duration.
                playerProgressBar.setThumb(null);
                playerProgressBar.setMax(100);
                playerProgressBar.setProgress(0);
                playerCover.setOnClickListener(this);
                playerBackwardButton.setOnClickListener(this);
                playerPlayPauseButton.setOnClickListener(this);
                playerStopButton.setOnClickListener(this);
                playerForwardButton.setOnClickListener(this);
                playerShuffleButton.setOnClickListener(this);
                playerLoopButton.setOnClickListener(this);
                playerProgressBar.setOnSeekBarChangeListener(this);

                radioTitle.setSelected(true);
                radioTitle.setText(null);
                radioSlogan.setText(null);
                radioCover.setImageBitmap(null);
                radioTimeCurrent.setText("00:00");
                radioFileInfo.setText(null);
                radioProgressBar.setThumb(null);
                radioProgressBar.setMax(100);
                radioProgressBar.setProgress(0);
                // The radio bar is only shown: it stays disabled and has no change listener.
                radioProgressBar.setEnabled(false);
                radioCover.setOnClickListener(this);
                radioPlayStopButton.setOnClickListener(this);

                // Fades from opaque to clear in 500 ms and back again, repeating forever, so a
                // paused button blinks once per second.
                blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
                blinkAnimation.setDuration(500);
                blinkAnimation.setInterpolator(new LinearInterpolator());
                blinkAnimation.setRepeatCount(Animation.INFINITE);
                blinkAnimation.setRepeatMode(Animation.REVERSE);
            }
        }
        // Called even when no controller was found, passing null.
        super.setDevice(newController);

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        chControl = null;
    }

    @Override
    public void onDeviceEvent(Device2 device, int action, int flags) {
        if (active) {
            DeviceController2 c = getController();
            // A null device is taken as concerning every device, so it refreshes the view too.
            if ((device == null) || device.equals(c)) {
                updateDeviceStatus(c);
                rescheduleDisplayUpdate();
            }
        }
    }

    @Override
    public void onItemChanged(UPNPContentItem item) {

    }

    @Override
    public void onItemLoaded(UPNPContentItem item) {
        // Done before the active check so a countdown for the previous item cannot fire later and
        // the new item gets a fresh cover request.
        if (coverTask != null) {
            coverTask.cancel();
            coverTask = null;
        }

        if (!active) {
            return;
        }

        updateCover();
        rescheduleDisplayUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the layouts and drops the player listener; active itself is cleared later in
        // onStop.
        if (active) {
            deactivate();
        }
    }

    @Override
    public void onStateChanged(PlayState state) {
        if (!active || state == null) {
            return;
        }

        // Animations are cleared first so only the PAUSED case leaves a blinking button.
        playerPlayPauseButton.clearAnimation();
        radioPlayStopButton.clearAnimation();
        switch (state) {
            case PLAYING:
                playerPlayPauseButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_pause));
                radioPlayStopButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_stop));
                break;
            case STOPPED:
                playerPlayPauseButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_play));
                radioPlayStopButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_play));
                break;
            case PAUSED:
                playerPlayPauseButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_play));
                playerPlayPauseButton.startAnimation(blinkAnimation);
                radioPlayStopButton.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_play));
                radioPlayStopButton.startAnimation(blinkAnimation);
                break;
            default:
                Log.w(TAG, "(" + this + ".onStateChange) dunno what to do with this state");
                break;
        }
        state.getLabel();
    }

    @Override
    public void onPositionChanged(long current, long duration) {
        if (!active) {
            return;
        }

        // Each position tick refills both panels, including times and seek bar; while a cover
        // countdown runs, loadCover returns early and the time is not refreshed.
        updateCover();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Activates only when the host's service is bound; otherwise active stays false here.
        if (chControl != null && chControl.isServiceBound()) {
            activate();

            // Resuming always starts from the normal layout choice rather than a user toggle.
            toggled = false;
            rescheduleDisplayUpdate();
        }
    }

    @Override
    public void onStopped() {
        if (!active) {
            return;
        }
        // deactivate hides every layout; the queued poll is then dropped and the device layout
        // shown again.
        deactivate();

        handler.removeCallbacks(statusUpdater);
        setDisplayMode(DisplayMode.DEVICE);
    }

    @Override
    public void onStarted() {
        // Without a host there is no session to activate.
        if (chControl == null) {
            return;
        }

        activate();
        rescheduleDisplayUpdate();
    }

    @Override
    public void onInputSelected(Object source, Option selection) {
        if (active) {
            DeviceController2 controller = getController();
            if (controller != null) {
                // The picked option goes to the device only while active and a controller exists.
                controller.selectSlot(selection);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        DeviceController2 controller = getController();
        if (controller != null) {
            // Paired with the removals in onStop; chControl is used without a check here.
            chControl.addSubscription(controller, this);
            chControl.addDeviceListener(this);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Saved so a refused seek can snap the bar back.
        seekStartProgress = seekBar.getProgress();
    }

    @Override
    public void onStop() {
        super.onStop();

        DeviceController2 controller = getController();
        if ((chControl != null) && (controller != null)) {
            chControl.removeSubscription(controller, this);
            chControl.removeDeviceListener(this);
        }

        // Ends the active-gated callbacks until the next activate.
        active = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        UpnpManager session = getSession();

        if (active && (session != null)) {
            PlayState state = session.getConnector().getState();
            boolean isPlaying = PlayState.PLAYING.equals(state);
            // Seeking is tried only while playing; a refused seek or any other state snaps the bar
            // back, e.g. dragging from 30 to 90 while paused leaves it at 30.
            if ((isPlaying && !session.getConnector().seek(seekBar.getProgress()))
                    || !isPlaying) {
                seekBar.setProgress(seekStartProgress);
            }
        }
    }

    @Override
    public void refreshView() {
        if (active) {
            DeviceController2 controller = getController();
            // Switching between the device view and the player view is possible only when the
            // renderer is enabled, the same condition statusUpdater needs for the player view.
            if ((controller != null) && controller.isEnabledNow()) {
                // statusUpdater shows the device layout whenever toggled is set, so each call
                // flips between device and player views.
                toggled = !toggled;
                rescheduleDisplayUpdate();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            // A hidden page drops the user toggle and refreshes, so it returns with the normal
            // layout choice.
            toggled = false;
            rescheduleDisplayUpdate();
        }
    }
}
