/*
 * Shows a device's status panel and, when the device has a UPnP renderer, a track or radio
 * now-playing panel, choosing between them on the main thread. onAttach stores the CHControl host,
 * onCreateView resolves the device from the argument bundle and wires every view, onStart
 * subscribes to device events, and onResume or onStarted calls attachPlayer, which sets mActive
 * and registers for player callbacks. Device events call updateViews for the status icons and then
 * scheduleRefresh, which runs mDeviceUpdater to pick the visible panel. Cover loading goes through
 * updateMetadata and CoverTask, and the shared mCoverTask decides whether the player panel may be
 * shown yet.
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

import app.player.config.Settings;
import device2.ChDevice;
import device2.Device2;
import device2.Option;
import playlist2.SubscriptionListener;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.cache.CachedBitmap;
import app.browse.task.Duration;

public class DeviceStatusFragment2
	extends DeviceFragmentBase
	implements View.OnClickListener, InputPickerDialog.InputPickerListener,
		PlayerControl.PlayerListener,
		SeekBar.OnSeekBarChangeListener, SubscriptionListener,
        CHService.OnCHDeviceListener
{
    /**
     * Log tag used by the unknown-state warning in onStateChanged and the counter log in
     * CoverTask.
     */
    public static final String TAG = "com.zalvavex.android.chcontrol.views.g";

    /**
     * Argument bundle key that onCreateView reads to find the device identity.
     */
    private final static String DEVICE_IDENTITY = "deviceIdentity";

    /**
     * Set only when onCreateView resolves the identity to a device; it is reset to null in
     * onCreate and again at the start of every onCreateView.
     */
    public String mIdentity;
    /**
     * Host activity, set in onAttach only when the context is a CHControl and cleared in onDetach;
     * drawables, strings, settings and subscriptions all go through it.
     */
    public CHControl mControl;

    /**
     * Set true only by attachPlayer when a player exists and cleared in onStop; nearly every
     * callback and refresh returns early while it is false.
     */
    public boolean mActive;
    /**
     * While true, mDeviceUpdater forces the device panel even when a player is playing;
     * refreshView flips it, and onResume and setUserVisibleHint(false) clear it.
     */
    public boolean mPaused;

    public ViewGroup mDeviceLayout;
    public ViewGroup mRendererLayout;
    public ViewGroup mMessageLayout;
    public ViewGroup mRadioLayout;
    public TextView mFreqText;
    public ImageView mPhaseImage;
    public ImageView mMonoImage;
    public ImageView mMuteImage;
    public TextView mVolumeText;
    public TextView mInputText;
    public ImageView mLockImage;
    public TextView mClockText;
    public TextView mFeedbackText;
    public TextView updateWeb;
    public TextView mMessageText;
    public ImageView mMessageImage;
    public ImageView mCoverImage;
    public TextView mTitleText;
    public TextView mGenreText;
    public TextView mAlbumText;
    public TextView mArtistText;
    public TextView mTimeCurrentText;
    public TextView mDurationText;
    public TextView mFileInfoText;
    public SeekBar mProgressBar;
    public ImageView mBackwardImage;
    public ImageView mPlayPauseImage;
    public ImageView mStopImage;
    public ImageView mForwardImage;
    public ImageView mShuffleImage;
    public ImageView mLoopImage;
    public Animation mBlinkAnimation;
    public ImageView mRadioCover;
    public TextView mRadioTitle;
    public TextView mRadioSlogan;
    public TextView mRadioTimeCurrent;
    public TextView mRadioFileInfo;
    public SeekBar mRadioProgressBar;
    public ImageView mRadioPlayStop;
    /**
     * Seek bar progress captured when a drag starts, restored by onStopTrackingTouch when the seek
     * is refused.
     */
    public int mSeekStartProgress;

    /**
     * Bound to the main looper, so the posted updater and cover countdown run on the UI thread and
     * may touch views.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Gate for the player panels: null means no cover state yet and keeps the device panel, a
     * finished task means the cover is settled, and an unfinished one is a countdown still
     * running.
     */
    public DeviceStatusFragment2.CoverTask mCoverTask = null;

    /**
     * Picks the panel to show from the player, the device state and mCoverTask; it is run directly
     * by scheduleRefresh and re-posts itself only while a cover countdown is pending.
     */
    public Runnable mDeviceUpdater = new Runnable()
    {

        @Override
        public void run()
        {
            ChDevice d = getDevice4();

            if (!mActive || d == null)
            {
                return;
            }

            UpnpManager player = getPlayer();
            // Without a player, without a renderer device, or while mPaused is set, only the
            // device panel is shown.
            if ((player == null) || (player.getDevice() == null) || mPaused)
            {
                setLayoutMode(DisplayMode.DEVICE);
            }
            else
            {

                // Player panels need the device to be paired, out of standby, online and enabled;
                // otherwise the device panel wins even during playback.
                if (!d.isPaired() || d.isStandby() || !d.isOnlineNow() || !d.isEnabledNow())
                {
                    setLayoutMode(DisplayMode.DEVICE);
                    return;
                }

                if (mCoverTask == null)
                {
                    setLayoutMode(DisplayMode.DEVICE);
                }
                // Finished loading cover
                else if (mCoverTask.isFinished())
                {

                    // Radio source
                    if (UPNPContentItem.IDType.isRadio(player.getConnector().getCurrentItem() != null
                            ? player.getConnector().getCurrentItem().getIDType() : null)) {
                        setLayoutMode(DisplayMode.RADIO);
                    }
                    else
                    {
                        setLayoutMode(DisplayMode.RENDERER);
                    }
                }
                // Still waiting for cover
                else
                {
                    // The cover countdown is still running, so this polls again in 100 ms;
                    // removing callbacks first keeps at most one pending copy of the updater.
                    mHandler.removeCallbacks(this);
                    mHandler.postDelayed(this, 100);
                }
            }
        }
    };

    /**
     * Always true, so a click on the feedback text always reaches toggleFeedback.
     */
    public final boolean canSendFeedback(ChDevice device)
    {
        return true;
    }

    /**
     * The input picker opens only when the input is not locked and the device has a non-null list
     * of source options.
     */
    public final boolean canSelectInput(ChDevice device)
    {

        if (device.isInputLocked())
        {
            return false;
        }
        return device.getSourceOptions() != null;

    }

    /**
     * Mono can be toggled only when the channel mode is available, its current value is known, and
     * the host's settings allow it; with no host or no settings the answer is false.
     */
    public final boolean canToggleMono(ChDevice device)
    {

        if (!device.isChannelModeAvailable())
        {
            return false;
        }

        if (device.isChannelVisible() == null)
        {
            return false;
        }

        if (mControl != null)
        {

            Settings muteControl = mControl.getMuteControl();
            if (muteControl != null)
            {
                return muteControl.isDevicesMono();
            }

        }

        return false;
    }

    /**
     * Mute toggling is refused while mute is held or its state is unknown, and otherwise follows
     * the host settings flag, defaulting to false without host or settings.
     */
    public final boolean canToggleMute(ChDevice device)
    {

        if (device.isMuteHeld())
        {
            return false;
        }

        if (device.getDim() == null)
        {
            return false;
        }

        if (mControl != null)
        {

            Settings muteControl = mControl.getMuteControl();
            if (muteControl != null)
            {
                return muteControl.isDevicesMute();
            }

        }

        return false;
    }

    /**
     * Same pattern as canToggleMute, for phase: refused while held or unknown, then the settings
     * flag decides.
     */
    public final boolean canTogglePhase(ChDevice device)
    {

        if (device.isPhaseHeld())
        {
            return false;
        }

        if (device.getInvertedPhase() == null)
        {
            return false;
        }

        if (mControl != null)
        {

            Settings muteControl = mControl.getMuteControl();
            if (muteControl != null)
            {
                return muteControl.isDevicesPhase();
            }
        }

        return false;
    }

    /**
     * Volume is adjustable only when a control state exists and isPhaseInverted() is false;
     * updateViews dims the volume text to alpha 160 in that second case.
     */
    public final boolean canAdjustVolume(ChDevice device)
    {

        if (device.getVolumeControlState() == null)
        {
            return false;
        }

        return !device.isPhaseInverted();

    }

    public final void toggleFeedback(ChDevice device)
    {

        device.toggleFeedback();

    }

    /**
     * Works as a toggle on display mode 4: the first click sets it, a second click while it is
     * active restores the previous mode.
     */
    public final void adjustVolume(ChDevice device)
    {

        if (device.isDisplayMode((byte) 4))
        {

            device.restoreDisplayMode();

        }
        else
        {

            device.setDisplayMode((byte) 4);

        }
    }

    /**
     * Shows exactly one of the four panels, or none for NONE, and only calls setVisibility on
     * panels whose visibility actually changes; it needs the views built by onCreateView.
     */
    public final void setLayoutMode(DisplayMode mode)
    {

        int messageVisibility = View.GONE;
        int deviceVisibility = View.GONE;
        int rendererVisibility = View.GONE;
        int radioVisibility = View.GONE;

        switch (mode)
        {
            case NONE:
            {
                break;
            }

            case TEXT:
            {
                messageVisibility = View.VISIBLE;
                break;
            }

            case DEVICE:
            {
                deviceVisibility = View.VISIBLE;
                break;
            }
            case RENDERER:
            {
                rendererVisibility = View.VISIBLE;
                break;
            }

            case RADIO:
            {
                radioVisibility = View.VISIBLE;
                break;
            }
        }

        if (messageVisibility != mMessageLayout.getVisibility())
        {
            mMessageLayout.setVisibility(messageVisibility);
        }
        if (deviceVisibility != mDeviceLayout.getVisibility())
        {
            mDeviceLayout.setVisibility(deviceVisibility);
        }
        if (rendererVisibility != mRendererLayout.getVisibility())
        {
            mRendererLayout.setVisibility(rendererVisibility);
        }
        if (radioVisibility != mRadioLayout.getVisibility())
        {
            mRadioLayout.setVisibility(radioVisibility);
        }

        // Only the title in the panel being shown is marked selected, and the other title is
        // cleared.
        mRadioTitle.setSelected(radioVisibility == View.VISIBLE);
        mTitleText.setSelected(rendererVisibility == View.VISIBLE);
    }

    /**
     * Maps the device state onto the status views, mostly through alpha: an unknown value hides
     * the view at alpha 0, off dims it to 0.125, on shows it at 1.0, or at 0.625 when that setting
     * is held.
     */
    public final void updateViews(ChDevice device)
    {

        // Status text is faded to alpha 0 instead of being hidden when null, so the layout keeps
        // its space.
        mFreqText.setText(device.getStatusText());
        if (device.getStatusText() == null)
        {
            mFreqText.setTextColor(mFreqText.getTextColors().withAlpha(0));
        }
        else
        {
            mFreqText.setTextColor(mFreqText.getTextColors().withAlpha(255));
        }

        // Phase example: a null value gives alpha 0, false gives 0.125, true and not held gives
        // 1.0, true and held gives 0.625.
        if (device.getInvertedPhase() == null)
        {
            mPhaseImage.setAlpha(0.0f);
        }
        else
        {
            if (device.getInvertedPhase())
            {
                if (!device.isPhaseHeld())
                {
                    mPhaseImage.setAlpha(1.0f);
                }
                else
                {
                    mPhaseImage.setAlpha(0.625f);
                }
            }
            else
            {
                mPhaseImage.setAlpha(0.125f);
            }
        }

        // Mono swaps the icon as well: stereo drawable at 0.125 when false, mono drawable at 1.0
        // when true, hidden when unknown.
        Boolean mono = device.isChannelVisible();

        if (mono == null)
        {

            mMonoImage.setAlpha(0.0f);

        }
        else if (!mono)
        {

            mMonoImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.channel_stereo));
            mMonoImage.setAlpha(0.125f);

        }
        else
        {

            mMonoImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.channel_mono));
            mMonoImage.setAlpha(1.0f);

        }

        if (device.getDim() == null)
        {
            mMuteImage.setAlpha(0.0f);
        }
        else
        {
            if (device.getDim())
            {
                if (!device.isMuteHeld())
                {
                    mMuteImage.setAlpha(1.0f);
                }
                else
                {
                    mMuteImage.setAlpha(0.625f);
                }
            }
            else
            {
                mMuteImage.setAlpha(0.125f);
            }
        }

        // Volume text alpha is 0 with no control state, 160 while isPhaseInverted() is true, and
        // 255 otherwise.
        mVolumeText.setText(device.getProcessingText());
        if (device.getVolumeControlState() == null)
        {
            mVolumeText.setTextColor(mVolumeText.getTextColors().withAlpha(0));
        }
        else
        {
            if (!device.isPhaseInverted())
            {
                mVolumeText.setTextColor(mVolumeText.getTextColors().withAlpha(255));
            }
            else
            {
                mVolumeText.setTextColor(mVolumeText.getTextColors().withAlpha(160));
            }
        }

        // A missing selected input falls back to the unavailable string; the text is full strength
        // when online, awake and unmuted, 160 when muted, and 32 when offline or in standby.
        Option input = device.getSelectedInput();
        if (input == null)
        {
            mInputText.setText(mControl.getResources().getString(R.string.status_input_unavailable));
        }
        else
        {
            mInputText.setText(input.getText());
        }
        if (device.isOnlineNow() && !device.isStandby())
        {
            if (!device.isMuted())
            {
                mInputText.setTextColor(mInputText.getTextColors().withAlpha(255));
            }
            else
            {
                mInputText.setTextColor(mInputText.getTextColors().withAlpha(160));
            }
        }
        else
        {
            mInputText.setTextColor(mInputText.getTextColors().withAlpha(32));
        }

        // The locked drawable is used only when the processing state is true and the device is
        // awake; the icon is visible at 1.0 whenever that state is known and not in standby, since
        // both inner branches give 1.0.
        if (device.getProcessingState() == null || !device.getProcessingState() || device.isStandby())
        {
            mLockImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.status_unlocked));
        }
        else
        {
            mLockImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.status_locked));
        }
        if (device.getProcessingState() == null || device.isStandby())
        {
            mLockImage.setAlpha(0.0f);
        }
        else
        {
            if (device.getProcessingState() && !device.isStandby())
            {
                mLockImage.setAlpha(1.0f);
            }
            else
            {
                mLockImage.setAlpha(1.0f);
            }
        }

        mClockText.setText(device.getDisplayText());
        if (device.getDisplayText() == null)
        {
            mClockText.setTextColor(mClockText.getTextColors().withAlpha(0));
        }
        else
        {
            mClockText.setTextColor(mClockText.getTextColors().withAlpha(255));
        }

        // Feedback label is fixed, and only its alpha changes: 32 when feedback is disabled, 255
        // otherwise.
        mFeedbackText.setText(mControl.getResources().getString(R.string.status_p10_global_feedback));
        if (device.isFeedbackDisabled())
        {
            mFeedbackText.setTextColor(mFeedbackText.getTextColors().withAlpha(32));
        }
        else
        {
            mFeedbackText.setTextColor(mFeedbackText.getTextColors().withAlpha(255));
        }

        // The first match in the order APP, KEY, WEB, protocol error picks the notice; APP and WEB
        // share the same text, and WEB switches to the no-key text when the firmware updater
        // setting equals 2.
        String message = null;

        if (device.matchesScope(Device2.AccessScope.APP))
        {
            message = getString(R.string.status_update_web);
        }
        else if (device.matchesScope(Device2.AccessScope.KEY))
        {
            message = getString(R.string.status_update_key);
        }
        else if (device.matchesScope(Device2.AccessScope.WEB))
        {
            message = getString(R.string.status_update_web);
            if (mControl != null && mControl.getMuteControl() != null
                    && mControl.getMuteControl().getDevicesFirmwareUpdater() == 2)
            {
                message = getString(R.string.status_update_no_key);
            }
        }
        else if (device.hasProtocolError())
        {
            message = getString(R.string.status_update_app);
        }

        // With no notice the view is hidden and its text reset to the default string.
        if (message != null)
        {
            updateWeb.setVisibility(View.VISIBLE);
            updateWeb.setText(message);
        }
        else
        {
            updateWeb.setVisibility(View.GONE);
            updateWeb.setText(R.string.status_update_web);
        }
    }

    /**
     * Reads the stream metadata of the player's current item, or null when there is none, and
     * passes it to updateMetadata; callers use this on every position change and item load.
     */
    public final void refreshCover() {
        UpnpManager player = getPlayer();
        if (!mActive || player == null) {

            return;

        }
        ItemMetadata metadata = null;
        if (player.getConnector().getCurrentItem() != null) {
            metadata = player.getConnector().getCurrentItem().getStream(null);
        }
        updateMetadata(player, metadata);
    }

    /**
     * Fills both now-playing panels from metadata and manages the cover load; returns false
     * without touching views when inactive, without a player or image loader, while a countdown
     * runs, or when it has just started one, and true after writing the views.
     */
    public final boolean updateMetadata(final UpnpManager player, final ItemMetadata metadata) {
        if (!mActive || player == null) {

            return false;

        }

        // While a countdown is pending, repeated position updates are ignored, so the artwork is
        // not requested again every tick.
        if (mCoverTask != null && !mCoverTask.isFinished()) {

            return false;

        }

        ImageLoader imageLoader = mControl.getPlayer();
        if (imageLoader == null) {

            return false;

        }
        String title = null;
        String artist = null;
        String album = null;
        String genre = null;
        String info = null;

        // Placeholder bitmaps that stay in use unless a loaded cover replaces them.
        Bitmap coverNotes = imageLoader.getNotesHuge();
        Bitmap coverRadio = imageLoader.getRadioHuge();

        // With no metadata the cover state is dropped, so mDeviceUpdater falls back to the device
        // panel.
        if (metadata == null) {

            if (mCoverTask != null) {

                mCoverTask.cancel();
                mCoverTask = null;

            }
        }
        else if (metadata.albumArtUri != null) {

            // A new 960 by 960 artwork request is made only when no cover task exists or the last
            // one has finished.
            if (mCoverTask == null || mCoverTask.isFinished()) {

                BitmapDrawable cover = imageLoader.requestAsync(new ImageRequest(metadata.albumArtUri, 960, 960), new ImageLoader.LoadCallback() {
                                                                    @Override
                                                                    public void onLoaded(ImageRequest request, CachedBitmap bitmap) {
                                                                    // Cancelling zeroes the counter, so the re-entry
                                                                    // below passes the isFinished gate at the top of
                                                                    // this method.
                                                                    if (mCoverTask != null) {
                                                                    mCoverTask.cancel();
                                                                }
                                                                String requestName = request.getName();
                                                                // The URI is cleared only when this same URI gave
                                                                // no bitmap. The re-entry below then skips the
                                                                // artwork request branch and does not ask for the
                                                                // image again.
                                                                if (requestName != null && requestName.equals(metadata.albumArtUri) && bitmap == null) {
                                                                    metadata.albumArtUri = null;
                                                                }
                                                                updateMetadata(player, metadata);
                                                                scheduleRefresh();
                                                            }
                                                        }
                        , true);

                // The loader returned the image at once; a no-argument CoverTask has counter 0, so
                // it counts as finished immediately and the player panel can appear.
                if (cover != null) {

                    coverNotes = cover.getBitmap();
                    coverRadio = cover.getBitmap();

                    mCoverTask = new DeviceStatusFragment2.CoverTask();

                }
                else if (mCoverTask == null) {

                    // Not yet loaded: a countdown of 3 posted now runs at about 0, 1 and 2 seconds
                    // and then calls back, which re-enters this method and asks the loader again.
                    mCoverTask = new DeviceStatusFragment2.CoverTask(new DeviceStatusFragment2.CoverCallback() {

                        @Override
                        public void onFinished()
                        {

                            updateMetadata(player, metadata);
                            scheduleRefresh();
                        }

                    });

                    mHandler.post(mCoverTask);

                    // The views keep their previous content until the countdown or the load
                    // callback re-enters.
                    return false;

                }
            }
        }
        else if (mCoverTask == null) {

            // No artwork URI: a finished marker task lets the player panel show at once with
            // placeholder covers.
            mCoverTask = new DeviceStatusFragment2.CoverTask();

            scheduleRefresh();
        }

        // Detail fields are filled only when a title exists, taking the first entry of the artists
        // and genres lists; without a title the unknown-title string is shown and the placeholder
        // covers replace any loaded cover.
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
            }
            else {

                title = mControl.getResources().getString(R.string.upnpUnknownTitle);

                coverNotes = imageLoader.getNotesHuge();
                coverRadio = imageLoader.getRadioHuge();
            }

            ChDevice d = getDevice4();
            String myName = null;

            if (d != null) {

                myName = d.getDeviceName();

            }

            // The info line joins the metadata fields with " | " and includes the device's own
            // name when a device is known.
            info = ItemMetadata.formatInfo(metadata, " | ", myName);
        }
        else {

            coverNotes = imageLoader.getNotesHuge();
            coverRadio = imageLoader.getRadioHuge();
        }

        mTitleText.setText(title);

        mArtistText.setText(artist);
        // Album and genre views are null-checked because findViewById returns null when the layout
        // lacks them.
        if (mAlbumText != null) {

            mAlbumText.setText(album);

        }

        if (mGenreText != null) {

            mGenreText.setText(genre);

        }

        mCoverImage.setImageBitmap(coverNotes);

        mFileInfoText.setText(info);

        // Duration and position are used as seconds for the text and as raw bar values; for
        // example duration 245 and position 30 set the bar to max 245 at progress 30.
        long duration = player.getConnector().getDuration();
        long position = player.getConnector().getPosition();

        Duration formatter = new Duration();

        mTimeCurrentText.setText(formatter.setSeconds(position).toString());
        mDurationText.setText(formatter.setSeconds(duration).toString());
        mProgressBar.setMax((int) duration);
        mProgressBar.setProgress((int) position);

        // The radio panel reuses the same title, artist (shown as slogan), info and position, but
        // has no duration text and its bar is not updated.
        mRadioTitle.setText(title);
        mRadioSlogan.setText(artist);
        mRadioCover.setImageBitmap(coverRadio);

        mRadioFileInfo.setText(info);

        mRadioTimeCurrent.setText(formatter.setSeconds(position).toString());

        return true;

    }

    /**
     * Shows the browser helper's repeat and shuffle flags as alpha 1.0 when on and 0.625 when off.
     */
    public final void updateLoopShuffle()
    {

        UpnpManager player = getPlayer();

        if (!mActive || player == null)
        {
            return;
        }

        if (player.getBrowserHelper().isRepeat())
        {
            mLoopImage.setAlpha(1.0f);
        }
        else
        {
            mLoopImage.setAlpha(0.625f);
        }

        if (player.getBrowserHelper().isShuffle())
        {
            mShuffleImage.setAlpha(1.0f);
        }
        else
        {
            mShuffleImage.setAlpha(0.625f);
        }
    }

    @Override
    public void onItemChanged(UPNPContentItem item)
    {
        // Nothing
    }

    /**
     * Drops any pending updater post and runs it synchronously, so at most one delayed poll
     * remains afterwards; skipped while inactive or without a device.
     */
    public final void scheduleRefresh()
    {

        ChDevice d = getDevice4();

        if (!mActive || d == null)
        {
            return;
        }

        mHandler.removeCallbacks(mDeviceUpdater);
        mDeviceUpdater.run();

    }

    /**
     * Every position tick re-reads the cover and times; updateMetadata's gate keeps this cheap
     * during a countdown.
     */
    @Override
    public void onPositionChanged(long duration, long position)
    {

        if (!mActive)
        {
            return;
        }

        refreshCover();
    }

    @Override
    public void onInputSelected(Object parent, Option item)
    {

        if (!mActive)
        {
            return;
        }

        ChDevice device = getDevice4();
        if (device != null)
        {

            device.selectInput(item);

        }
    }

    /**
     * Events from other devices are ignored, while a null source is treated as this fragment's
     * device.
     */
    @Override
    public void onDeviceEvent(Device2 source, int type, int value)
    {

        if (!mActive)
        {
            return;
        }

        ChDevice device = getDevice4();

        if (source != null && !source.equals(device))
        {
            return;
        }

        updateViews(device);
        scheduleRefresh();

    }

    /**
     * mControl is cleared first, so a non-CHControl host leaves it null.
     */
    @Override
    public void onAttach(Context context)
    {

        super.onAttach(context);

        mControl = null;

        if (context instanceof CHControl)
        {

            mControl = (CHControl) context;

        }
    }

    /**
     * Two independent switches on the same view id: the first handles device controls and needs a
     * device, the second handles player controls and needs a player.
     */
    @Override
    public void onClick(View view)
    {

        ChDevice d;

        if (!mActive)
        {
            return;
        }

        d = getDevice4();
        if (d != null)
        {

            switch (view.getId())
            {

                case R.id.deviceC10StatusImageViewMono:
                {

                    // Each toggle sends the negated current value, for example mono true leads to
                    // setChannelMode(false), and runs only when the matching can check allows it.
                    if (canToggleMono(d))
                    {

                        d.setChannelMode(!d.isChannelVisible());

                    }
                    break;
                }

                case R.id.deviceC10StatusImageViewMute:
                {

                    if (canToggleMute(d))
                    {

                        d.setMonitor(!d.getDim());

                    }
                    break;
                }

                case R.id.deviceC10StatusImageViewPhase:
                {

                    if (canTogglePhase(d))
                    {

                        d.setInvertedPhase(!d.getInvertedPhase());

                    }
                    break;
                }

                case R.id.deviceC10StatusTextViewFeedback:
                {

                    if (canSendFeedback(d))
                    {

                        toggleFeedback(d);

                    }
                    break;
                }

                case R.id.deviceC10StatusTextViewInput:
                {

                    if (canSelectInput(d))
                    {

                        InputPickerDialog.InputPickerDialogs.show(view.getContext(), d, this);

                    }
                    break;
                }

                case R.id.deviceC10StatusTextViewVolume:
                {

                    if (canAdjustVolume(d))
                    {
                        adjustVolume(d);

                    }
                    break;
                }
            }
        }

        UpnpManager player = getPlayer();
        if (player != null)
        {

            PlayerControl.PlayState state = player.getConnector().getState();

            switch (view.getId())
            {
                case R.id.upnpPlayerImageBackward:
                {

                    // When stopped with no current item there is nothing to step from, so playback
                    // starts from the current or first entry instead of moving to the previous
                    // track; forward does the same.
                    if (PlayerControl.PlayState.STOPPED.equals(state)
                            && player.getBrowserHelper().getCurrent() == null)
                    {

                        player.getBrowserHelper().selectCurrentOrFirstAndPlay(false);

                    }
                    else
                    {

                        player.getConnector().previous();

                    }
                    break;
                }

                case R.id.upnpPlayerImageForward:
                {

                    if (PlayerControl.PlayState.STOPPED.equals(state)
                            && player.getBrowserHelper().getCurrent() == null)
                    {

                        player.getBrowserHelper().selectCurrentOrFirstAndPlay(false);

                    }
                    else
                    {

                        player.getConnector().next();

                    }

                    break;
                }

                case R.id.upnpPlayerImageLoop:
                {

                    player.getBrowserHelper().toggleRepeat();
                    updateLoopShuffle();

                    break;
                }

                case R.id.upnpPlayerImagePlayPause:
                {

                    // Stopped starts playback from the current or first entry, paused resumes,
                    // playing calls pausePlayback, and any other state falls back to pause.
                    if (PlayerControl.PlayState.STOPPED.equals(state))
                    {

                        player.getBrowserHelper().selectCurrentOrFirstAndPlay(true);

                    }
                    else if (PlayerControl.PlayState.PAUSED.equals(state))
                    {

                        player.getConnector().resume();

                    }
                    else if (PlayerControl.PlayState.PLAYING.equals(state))
                    {

                        player.getConnector().pausePlayback();

                    }
                    else
                    {

                        player.getConnector().pause();

                    }

                    break;
                }

                case R.id.upnpPlayerImageShuffle:
                {

                    player.getBrowserHelper().toggleShuffle();
                    updateLoopShuffle();

                    break;
                }

                case R.id.upnpPlayerImageStop:
                {

                    player.getConnector().stopPlayback();

                    break;
                }

                case R.id.upnpPlayerCover:
                {

                    TrackDetailsDialog3.TrackDetailsLauncher.showDetails(mControl, player.getConnector().getCurrentItem(), null, true);

                    break;
                }

                case R.id.radioPlayerCover:
                {

                    RadioDetailsDialog.RadioDetailsLauncher.show3(mControl, player.getConnector().getCurrentItem(), null);

                    break;
                }

                case R.id.radioPlayerImagePlayStop:
                {

                    // On the radio button, stopped and paused both resume, and playing or any
                    // other state pauses.
                    if (PlayerControl.PlayState.STOPPED.equals(state))
                    {

                        player.getConnector().resume();

                    }
                    else if (PlayerControl.PlayState.PAUSED.equals(state))
                    {

                        player.getConnector().resume();

                    }
                    else if (PlayerControl.PlayState.PLAYING.equals(state))
                    {

                        player.getConnector().pause();

                    }
                    else
                    {

                        player.getConnector().pause();

                    }
                    break;
                }
            }
        }
    }

    /**
     * The renderer comes from the device, so there is no player without a device.
     */
    public final UpnpManager getPlayer()
    {

        ChDevice device = getDevice4();

        if (device != null)
        {

            return device.getUpnpDevice();

        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mIdentity = null;
        // mActive stays false until attachPlayer finds a player.
        mActive = false;
    }

    /**
     * A view is built only when the fragment is attached to CHControl, has arguments, and the
     * identity resolves to a device. Otherwise the returned view is null, mIdentity stays null,
     * and setDevice still gets the null device.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        ChDevice device = null;
        View view = null;

        mIdentity = null;

        if (mControl != null)
        {
            Bundle arguments = getArguments();

            if (arguments != null)
            {

                String identity = arguments.getString(DEVICE_IDENTITY);

                // The device is looked up through the host by the identity argument; a null result
                // leaves the fragment without a view.
                device = DeviceFragmentBase.findDevice4(mControl, identity);

                if (device != null)
                {

                    mIdentity = identity;

                    view = LayoutInflater.from(mControl).inflate(R.layout.device_c10_status_fragment_v0103, container, false);

                    mDeviceLayout = view.findViewById(R.id.c10StatusDeviceLayout);
                    mRendererLayout = view.findViewById(R.id.c10StatusRendererLayout);
                    mMessageLayout = view.findViewById(R.id.c10StatusMessageLayout);
                    mRadioLayout = view.findViewById(R.id.c10StatusRadioLayout);
                    mFreqText = view.findViewById(R.id.deviceC10StatusTextViewFreq);
                    mPhaseImage = view.findViewById(R.id.deviceC10StatusImageViewPhase);
                    // Initial icons are set here; updateViews later changes only their alpha,
                    // except for the mono icon, which is swapped.
                    mPhaseImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.master_phase));
                    mPhaseImage.setOnClickListener(this);
                    mMonoImage = view.findViewById(R.id.deviceC10StatusImageViewMono);
                    mMonoImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.channel_stereo));
                    mMonoImage.setOnClickListener(this);
                    mMuteImage = view.findViewById(R.id.deviceC10StatusImageViewMute);
                    mMuteImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.volume_mute));
                    mMuteImage.setOnClickListener(this);
                    mVolumeText = view.findViewById(R.id.deviceC10StatusTextViewVolume);
                    mVolumeText.setOnClickListener(this);
                    mInputText = view.findViewById(R.id.deviceC10StatusTextViewInput);
                    mInputText.setOnClickListener(this);
                    mLockImage = view.findViewById(R.id.deviceC10StatusImageViewLock);
                    mClockText = view.findViewById(R.id.deviceC10StatusTextViewClock);
                    mFeedbackText = view.findViewById(R.id.deviceC10StatusTextViewFeedback);
                    mFeedbackText.setOnClickListener(this);
                    updateWeb = view.findViewById(R.id.c10StatusDeviceLayoutTextView);

                    mMessageText = view.findViewById(R.id.messageTextView);
                    mMessageImage = view.findViewById(R.id.messageImageView);

                    mCoverImage = view.findViewById(R.id.upnpPlayerCover);
                    mTitleText = view.findViewById(R.id.upnpPlayerTitle);
                    mGenreText = view.findViewById(R.id.upnpPlayerGenre);
                    mAlbumText = view.findViewById(R.id.upnpPlayerAlbum);
                    mArtistText = view.findViewById(R.id.upnpPlayerArtist);
                    mTimeCurrentText = view.findViewById(R.id.upnpPlayerTimeCurrent);
                    mDurationText = view.findViewById(R.id.upnpPlayerDuration);
                    mFileInfoText = view.findViewById(R.id.upnpPlayerFileInfo);
                    mProgressBar = view.findViewById(R.id.upnpPlayerProgressBar);
                    mBackwardImage = view.findViewById(R.id.upnpPlayerImageBackward);
                    mPlayPauseImage = view.findViewById(R.id.upnpPlayerImagePlayPause);
                    mStopImage = view.findViewById(R.id.upnpPlayerImageStop);
                    mForwardImage = view.findViewById(R.id.upnpPlayerImageForward);
                    mShuffleImage = view.findViewById(R.id.upnpPlayerImageShuffle);
                    mLoopImage = view.findViewById(R.id.upnpPlayerImageLoop);

                    mRadioCover = view.findViewById(R.id.radioPlayerCover);
                    mRadioTitle = view.findViewById(R.id.radioPlayerTitle);
                    mRadioSlogan = view.findViewById(R.id.radioPlayerSlogan);
                    mRadioTimeCurrent = view.findViewById(R.id.radioPlayerTimeCurrent);
                    mRadioFileInfo = view.findViewById(R.id.radioPlayerFileInfo);
                    mRadioProgressBar = view.findViewById(R.id.radioPlayerProgressBar);
                    mRadioPlayStop = view.findViewById(R.id.radioPlayerImagePlayStop);

                    // The message panel is prepared with the device-not-available notice, though
                    // only setLayoutMode(TEXT) would show it.
                    mMessageText.setText(R.string.upnpDeviceNotAvailable);
                    mMessageImage.setImageResource(R.drawable.message_information_mark);
                    mMessageImage.setVisibility(View.VISIBLE);

                    // Both player panels start empty: no text or cover, "00:00" times, no seek
                    // thumb, and progress 0 of 100 until updateMetadata writes real values.
                    mTitleText.setText(null);
                    mArtistText.setText(null);
                    if (mAlbumText != null)
                    {
                        mAlbumText.setText(null);
                    }
                    if (mGenreText != null)
                    {
                        mGenreText.setText(null);
                    }
                    mCoverImage.setImageBitmap(null);
                    mTimeCurrentText.setText("00:00");
                    mDurationText.setText("00:00");
                    mFileInfoText.setText(null);
                    mProgressBar.setThumb(null);
                    mProgressBar.setMax(100);
                    mProgressBar.setProgress(0);

                    mCoverImage.setOnClickListener(this);
                    mBackwardImage.setOnClickListener(this);
                    mPlayPauseImage.setOnClickListener(this);
                    mStopImage.setOnClickListener(this);
                    mForwardImage.setOnClickListener(this);
                    mShuffleImage.setOnClickListener(this);
                    mLoopImage.setOnClickListener(this);
                    // Only the track seek bar takes drags; the radio bar is disabled.
                    mProgressBar.setOnSeekBarChangeListener(this);

                    mRadioTitle.setText(null);
                    mRadioSlogan.setText(null);
                    mRadioCover.setImageBitmap(null);
                    mRadioTimeCurrent.setText("00:00");
                    mRadioFileInfo.setText(null);
                    mRadioProgressBar.setThumb(null);
                    mRadioProgressBar.setMax(100);
                    mRadioProgressBar.setProgress(0);
                    mRadioProgressBar.setEnabled(false);

                    mRadioCover.setOnClickListener(this);
                    mRadioPlayStop.setOnClickListener(this);

                    // Blink fades alpha from 1 to 0 over 500 ms and reverses forever;
                    // onStateChanged starts it on the play icons while paused.
                    mBlinkAnimation = new AlphaAnimation(1.0f, 0.0f);
                    mBlinkAnimation.setDuration(500);
                    mBlinkAnimation.setInterpolator(new LinearInterpolator());
                    mBlinkAnimation.setRepeatCount(Animation.INFINITE);
                    mBlinkAnimation.setRepeatMode(Animation.REVERSE);
                }
            }
        }

        // The base class receives the device even when it is null.
        super.setDevice(device);

        return view;

    }

    @Override
    public void onDetach()
    {

        super.onDetach();

        mControl = null;
    }

    @Override
    public void onPause()
    {

        super.onPause();

        // Only the player is detached here; mActive stays set until onStop.
        if (mActive)
        {

            detachPlayer();

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    }

    @Override
    public void onResume()
    {

        super.onResume();

        // Without a CHControl host nothing is done. The player is attached only once the service
        // is bound.
        if (mControl != null && mControl.isServiceBound())
        {

            attachPlayer();

            // Cleared after attaching, so the refresh below can show the player panel.
            mPaused = false;

            scheduleRefresh();

        }
    }

    @Override
    public void onStart()
    {

        super.onStart();

        ChDevice d = getDevice4();

        if (d != null)
        {

            // Subscribes for device events and registers the device listener; onStop removes both.
            mControl.addSubscription(d, this);
            mControl.addDeviceListener(this);

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

        mSeekStartProgress = seekBar.getProgress();

    }

    @Override
    public void onStop()
    {

        super.onStop();

        ChDevice d = getDevice4();
        if (mControl != null && d != null)
        {

            mControl.removeSubscription(d, this);
            mControl.removeDeviceListener(this);

        }

        // From here every callback and refresh returns early until attachPlayer runs again.
        mActive = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

        UpnpManager player = getPlayer();
        if (!mActive || player == null)
        {

            return;

        }

        PlayerControl.PlayState playState = player.getConnector().getState();

        // A seek is sent only while playing; if it is refused, or not playing at all, the bar
        // snaps back, for example from a drag to 120 back to the starting 30.
        if (PlayerControl.PlayState.PLAYING.equals(playState))
        {

            if (!player.getConnector().seek(seekBar.getProgress()))
            {

                seekBar.setProgress(mSeekStartProgress);

            }
        }
        else
        {

            seekBar.setProgress(mSeekStartProgress);

        }
    }

    @Override
    public void onStopped()
    {

        if (!mActive)
        {
            return;
        }

        // Player stopped: the updater post is dropped after detaching so it cannot switch the
        // panel back, and the device panel is shown.
        detachPlayer();
        mHandler.removeCallbacks(mDeviceUpdater);
        setLayoutMode(DisplayMode.DEVICE);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {

        super.setUserVisibleHint(isVisibleToUser);

        // When the page is hidden, mPaused is cleared so the next view starts in the normal panel
        // choice.
        if (!isVisibleToUser)
        {
            mPaused = false;
            scheduleRefresh();

        }
    }

    /**
     * Sets mActive before refreshing, because every refresh returns early while it is false;
     * registers for player callbacks only when a renderer device exists, but always refreshes the
     * status views.
     */
    public final void attachPlayer()
    {

        UpnpManager player = getPlayer();
        if (player == null)
        {
            return;
        }

        mActive = true;

        if (player.getDevice() != null)
        {

            updateLoopShuffle();
            refreshCover();

            // Applies the current play state at once instead of waiting for the first state
            // callback.
            onStateChanged(getPlayer().getConnector().getState());

            player.getConnector().addListener(this);

        }
        updateViews(getDevice4());
    }

    /**
     * Hides every panel and dismisses open track, radio and input dialogs before unregistering
     * from the player; mActive is not changed here.
     */
    public final void detachPlayer()
    {

        setLayoutMode(DisplayMode.NONE);
        TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
        RadioDetailsDialog.RadioDetailsLauncher.dismissCurrent();
        InputPickerDialog.InputPickerDialogs.dismissCurrent();

        UpnpManager player = getPlayer();
        if (player == null)
        {
            return;
        }

        player.getConnector().removeListener(this);

    }

    @Override
    public void refreshView()
    {

        if (!mActive)
        {
            return;
        }

        ChDevice d = getDevice4();

        if (d == null || !d.isEnabledNow())
        {
            return;

        }
        // Each call flips between the device panel and the player panel; for example, while a
        // track panel is visible it turns mPaused on and the updater shows the device panel.
        mPaused = !mPaused;
        scheduleRefresh();

    }

    @Override
    public void onItemLoaded(UPNPContentItem item)
    {

        // The old cover state is dropped before the active check, so a new item always starts a
        // fresh cover load.
        if (mCoverTask != null)
        {

            mCoverTask.cancel();
            mCoverTask = null;

        }

        if (!mActive)
        {
            return;
        }

        refreshCover();
        scheduleRefresh();

    }

    @Override
    public void onStarted()
    {

        if (mControl == null)
        {
            return;

        }
        // A started player reattaches, which sets mActive, and then picks the panel.
        attachPlayer();
        scheduleRefresh();
    }

    @Override
    public void onStateChanged(PlayerControl.PlayState state)
    {

        if (mActive && state != null)
        {

            // Clearing both animations first stops the blink whenever the state leaves PAUSED.
            mPlayPauseImage.clearAnimation();
            mRadioPlayStop.clearAnimation();

            switch (state)
            {
                case PAUSED:
                {

                    mPlayPauseImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.player_play));
                    mPlayPauseImage.startAnimation(mBlinkAnimation);

                    mRadioPlayStop.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.player_play));
                    mRadioPlayStop.startAnimation(mBlinkAnimation);
                    break;
                }

                case PLAYING:
                {

                    mPlayPauseImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.player_pause));
                    mRadioPlayStop.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.player_stop));
                    break;
                }

                case STOPPED:
                {

                    mPlayPauseImage.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.player_play));
                    mRadioPlayStop.setImageDrawable(ContextCompat.getDrawable(mControl, R.drawable.player_play));
                    break;
                }

                default:
                {
                    Log.w(TAG, "(" + this + ".onStateChange) dunno what to do with this state");
                    break;
                }
            }

            state.getLabel();

        }
    }

    /**
     * One value per panel for setLayoutMode; NONE hides them all. all() builds a new array on each
     * call.
     */
    public enum DisplayMode
    {

        NONE, TEXT, DEVICE, RENDERER, RADIO;

        public static DisplayMode[] all()
        {

            return new DisplayMode[]{NONE, TEXT, DEVICE, RENDERER, RADIO};

        }
    }

    /**
     * Called by CoverTask once its countdown reaches zero.
     */
    public interface CoverCallback
    {

        void onFinished();

    }

    // Counts down once per second, then runs the callback
    public class CoverTask
            implements Runnable
    {

        /**
         * Zero means finished; the callback constructor starts at 3 and each run lowers it by one.
         */
        public int mCounter;
        public DeviceStatusFragment2.CoverCallback mCallback;

        /**
         * Starts already finished and never posted, so it only marks the cover state as settled.
         */
        public CoverTask()
        {

            mCounter = 0;

            mCallback = null;

        }

        /**
         * Counter 3 with an immediate post gives runs at about 0, 1 and 2 seconds, and the
         * callback fires on the third.
         */
        public CoverTask(DeviceStatusFragment2.CoverCallback callback)
        {

            super();

            mCounter = 3;

            mCallback = callback;

        }

        /**
         * Zeroing the counter makes isFinished true and the pending post is removed, so the
         * callback does not fire.
         */
        public void cancel()
        {

            mCounter = 0;
            mHandler.removeCallbacks(this);

        }

        public final boolean isFinished()
        {

            return mCounter == 0;

        }

        @Override
        public void run()
        {

            Log.i(TAG, "(" + this + ".mCoverTask) counter: " + mCounter);

            mCounter--;

            // The run that brings the counter down to zero invokes the callback instead of posting
            // again.
            if (mCounter > 0)
            {

                mHandler.postDelayed(this, 1000);

            }
            else if (mCallback != null)
            {

                mCallback.onFinished();

            }
        }


    }

}
