/*
 * Shows one device's status panel and, once a UPnP renderer is attached, can switch the same
 * screen to a track player or a radio player. Lifecycle callbacks subscribe to the host, attach
 * the player and register as its listener. Player and device callbacks then rebind the current
 * item and call scheduleCover, which runs mRefreshTask to decide which of the four inflated
 * layouts is visible. The shared state is mActive, mSuspended and mCoverTask, all handled on the
 * main-looper mHandler. onCreateView must have bound the views before any binding or layout method
 * runs, because those methods use the views without null checks.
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
import app.browse.task.Duration;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.player.config.Settings;
import app.cache.CachedBitmap;
import device2.Device2;
import device2.DeviceSettings;
import device2.Option;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.upnp.ItemMetadata;
import com.zalvavex.android.chcontrol.upnp.PlayerControl;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

public class DeviceListener2 extends DeviceFragment3 implements View.OnClickListener, InputPickerDialog.InputPickerListener, PlayerControl.PlayerListener, SeekBar.OnSeekBarChangeListener, playlist2.SubscriptionListener, CHService.OnCHDeviceListener{

    public static final String TAG = "com.zalvavex.android.chcontrol.views.m";

    /**
     * Bound to the main looper, so CoverTask ticks and mRefreshTask polls run on the UI thread and
     * may touch views directly.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays null until onCreateView finds a matching device for the "deviceIdentity" argument.
     */
    public String mDeviceId;

    public CHControl mCHControl;
    public ViewGroup mDeviceLayout;
    public ViewGroup mRendererLayout;
    public ViewGroup mMessageLayout;
    public ViewGroup mRadioLayout;

    // device
    public TextView mFreqTextView;
    public ImageView mPhaseImageView;
    public ImageView mMuteImageView;
    public TextView mVolumeTextView;
    public TextView mInputTextView;
    public ImageView mLockImageView;
    public TextView mClockTextView;
    public ImageView mPowerImageView;
    public TextView mUpdateTextView;

    /**
     * Set by attachPlayer and cleared by onStop. Almost every callback returns early while it is
     * false, so events arriving after onStop do not touch the views.
     */
    public boolean mActive;
    public boolean mSuspended; // active but hidden

    // player
    public TextView mMessageTextView;
    public ImageView mMessageImageView;
    public ImageView mCoverImageView;
    public TextView mTitleTextView;
    public TextView mGenreTextView;
    public TextView mArtistTextView;
    public TextView mAlbumTextView;
    public TextView mTimeCurrentTextView;
    public TextView mDurationTextView;
    public TextView mFileInfoTextView;
    public SeekBar mProgressBar;
    public ImageView mBackwardImageView;
    public ImageView mPlayPauseImageView;
    public ImageView mStopImageView;
    public ImageView mForwardImageView;
    public ImageView mShuffleImageView;
    public ImageView mLoopImageView;
    public Animation mAnimBlink; // button blink

    // radio
    public ImageView mRadioCoverImageView;
    public TextView mRadioTitleTextView;
    public TextView mRadioSloganTextView;
    public TextView mRadioTimeCurrentTextView;
    public TextView mRadioFileInfoTextView;
    public SeekBar mRadioProgressBar;
    public ImageView mRadioPlayStopImageView;

    // singles
    public int mSeekStartProgress;
    /**
     * A null task means no item has been bound yet, and mRefreshTask shows the device panel. An
     * idle task, with counter 0, means the cover has settled and a player layout may be shown. A
     * task that is still counting down blocks bindItem and makes mRefreshTask poll.
     */
    public CoverTask mCoverTask = null;

    public DeviceListener2() { }

    // scheduler

    /*
    fill cover async, then refresh page
     */
    public class CoverTask implements Runnable {
        public int counter;
        public Completion callback;

        /**
         * Starts idle, with counter 0. bindItem uses it as a marker that the cover is already
         * resolved, from a cached image or because the item has no art.
         */
        public CoverTask() {
            this.counter = 0;
            this.callback = null;
        }

        /**
         * When posted with mHandler.post, run ticks 3→2 at once, 2→1 after 1 s, and 1→0 after
         * another 1 s, then calls the callback. The callback therefore fires about 2 s after the
         * first post.
         */
        public CoverTask(Completion onComplete) {
            // number of ticks before the callback runs
            this.counter = 3;
            this.callback = onComplete;
        }

        /**
         * Setting counter to 0 makes the task idle at once, and removing its queued posts stops
         * any further ticks. The callback is not run.
         */
        public void cancel() {
            this.counter = 0;
            mHandler.removeCallbacks(this);
        }

        public static boolean isIdleTask(CoverTask task) {
            return task.isIdle();
        }

        public final boolean isIdle() {
            return this.counter == 0;
        }

        /*
        reinsert self to message queue
        when counter reaches zero, launch callback
         */
        @Override
        public void run() {
            // The counter is decremented before the test. An idle task that is run again reaches
            // -1, posts nothing and still calls any callback it has.
            Log.i(TAG, "(" + this + ".mCoverTask) counter: " + this.counter);
            if (-- this.counter > 0) {
                mHandler.postDelayed(this, 1000);
            } else if (this.callback != null) {
                this.callback.onComplete();
            }
        }
    }

    /*
    refresh device view and associated controls when no async task or no audio stream
     */
    public Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            DeviceSettings device = getController();
            if (!mActive || (device == null)) {
                return;
            }
            UpnpManager upnp = getManager();
            if ((upnp == null) || (upnp.getDevice() == null) || mSuspended) {
                setLayoutMode(LayoutMode.DEVICE);
                return;
            }
            if (!device.isPaired() || device.hasFlagB() || !device.isOnlineNow() || !device.isEnabledNow()) {
                setLayoutMode(LayoutMode.DEVICE);
                return;
            }
            if (mCoverTask == null) {
                setLayoutMode(LayoutMode.DEVICE);
            } else if (CoverTask.isIdleTask(mCoverTask)) {
                // The item's ID type decides between the two player layouts. With no current item
                // the type is null, and the track player is chosen unless isRadio accepts null.
                UPNPContentItem currentItem = upnp.getConnector().getCurrentItem();
                UPNPContentItem.IDType type = (currentItem == null) ? null : currentItem.getIDType();
                if (UPNPContentItem.IDType.isRadio(type)) {
                    setLayoutMode(LayoutMode.RADIO);
                } else {
                    setLayoutMode(LayoutMode.RENDERER);
                }
            } else {
                // While a cover countdown runs, this task polls itself every 100 ms until the task
                // goes idle. Removing it before re-posting keeps at most one copy queued.
                sEnsureNotPending:{
                    mHandler.removeCallbacks(this);
                    mHandler.postDelayed(this, 100);
                }
            }
        }
    };

    public interface Completion {
        void onComplete();
    }

    public enum LayoutMode {
        NONE,
        TEXT,
        DEVICE,
        RENDERER,
        RADIO;

        private LayoutMode() {

        }

        /**
         * Returns a new array on each call, so callers may change it without affecting other
         * callers.
         */
        public static LayoutMode[] all() {
            return new LayoutMode[] {NONE, TEXT, DEVICE, RENDERER, RADIO};
        }
    }

    // bindings

    private void attachPlayer() {
        UpnpManager upnp = getManager();
        if (upnp == null) {
            return;
        }
        mActive = true;
        if (upnp.getDevice() != null) {
            updateButtons();
            bindCurrentItem();
            onStateChanged(getManager().getConnector().getState());
            upnp.getConnector().addListener(this);
        }
        // Reaching this line means getManager found a controller, so refreshView receives a
        // non-null device.
        refreshView(super.getController());
    }

    /**
     * Returns null when no controller is set, so a non-null result also means a controller exists.
     */
    private UpnpManager getManager() {
        DeviceSettings device = getController();
        return (device != null) ? device.getUpnpDevice() : null;
    }

    private void detachPlayer() {
        // NONE hides all four layouts while the player is detached. mActive is not cleared here;
        // onStop clears it.
        setLayoutMode(LayoutMode.NONE);
        TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
        RadioDetailsDialog.RadioDetailsLauncher.dismissCurrent();
        InputPickerDialog.InputPickerDialogs.dismissCurrent();
        UpnpManager upnp = getManager();
        if (upnp == null) {
            return;
        }
        upnp.getConnector().removeListener(this);
    }

    private void bindCurrentItem() {
        UpnpManager upnp = getManager();
        if (mActive && (upnp != null)) {
            // Metadata comes from the current item's stream via getStream(null). With no current
            // item, null metadata is passed, which makes bindItem clear the views to placeholders.
            ItemMetadata metadata = (upnp.getConnector().getCurrentItem() != null) ? upnp.getConnector().getCurrentItem().getStream(null) : null;
            bindItem(upnp, metadata);
        }
    }

    /**
     * Fills both player layouts from the metadata and the connector's position. It returns false,
     * without touching any view, when inactive, when a cover countdown is pending, when there is
     * no image loader, or when it has just started a countdown to wait for the cover.
     */
    private boolean bindItem(UpnpManager upnp, final ItemMetadata metadata) {
        if (!mActive || (upnp == null)) {
            return false;
        }
        if ((mCoverTask != null) && !CoverTask.isIdleTask(mCoverTask)) {
            return false; // pending getter, wait
        }

        ImageLoader imageLoader = mCHControl.getPlayer();
        if (imageLoader == null) {
            return false; // no image loader
        }

        // Placeholder art is used unless an album cover becomes available below.
        Bitmap bitmap = imageLoader.getNotesHuge();
        Bitmap radioBitmap = imageLoader.getRadioHuge();
        String fileInfo = null;
        String title = null, artist = null, album = null, genre = null;
        // No metadata: any countdown is dropped, so mCoverTask becomes null and mRefreshTask goes
        // back to the device panel.
        if (metadata == null) {
            if (mCoverTask != null) {
                mCoverTask.cancel();
                mCoverTask = null;
            }
        } else if (metadata.albumArtUri != null) {
            // A new request is made only when no countdown is running. The final true argument is
            // passed through to requestAsync.
            if ((mCoverTask == null) || CoverTask.isIdleTask(mCoverTask)) {
                BitmapDrawable drawable = imageLoader.requestAsync(new ImageRequest(metadata.albumArtUri, 960, 960), new ImageLoader.LoadCallback() {
                    @Override
                    public void onLoaded(ImageRequest request, CachedBitmap bitmap) {
                        // Cancelling makes the task idle, so the bindItem call below is not
                        // blocked by the pending-getter check.
                        if (mCoverTask != null) {
                            mCoverTask.cancel();
                        }

                        String uri = request.getName();

                        // a failed load clears the art uri, so it is not requested again
                        if ((uri != null) && uri.equals(metadata.albumArtUri) && (bitmap == null)) {
                            // With albumArtUri cleared, the next bind takes the no-art branch and
                            // shows placeholders instead of requesting the cover again.
                            metadata.albumArtUri = null; // failed
                        }

                        // try to fill item again
                        bindItem(upnp, metadata);
                        scheduleCover();
                    }
                }, true);
                // A drawable returned at once is used for both covers, and an idle task records
                // that the cover is resolved.
                if (drawable != null) {
                    bitmap = drawable.getBitmap();
                    radioBitmap = drawable.getBitmap();
                    // This replaces any existing idle task. A running countdown cannot reach this
                    // line, because the pending-getter check above returns before it.
                    mCoverTask = new CoverTask();
                } else if (mCoverTask == null) {
                    mCoverTask = new CoverTask(new Completion() {
                        @Override
                        public void onComplete() {
                            bindItem(upnp, metadata);
                            scheduleCover();
                        }
                    });
                    mHandler.post(mCoverTask);
                    // The views keep their previous content until the countdown or the load
                    // callback binds again.
                    return false;
                }
            }
        } else {
            // Items without art still need a task so that mRefreshTask leaves the device panel. An
            // idle task is created, and scheduleCover switches the layout straight away.
            if (mCoverTask == null) {
                mCoverTask = new CoverTask();
                scheduleCover();
            }
        }

        if (metadata != null) {
            if (metadata.title != null) {
                title = metadata.title;
                if (metadata.artists != null) {
                    // Only the first artist and the first genre are shown.
                    artist = metadata.artists.get(0);
                }
                album = metadata.album;
                if (metadata.genres != null) {
                    genre = metadata.genres.get(0);
                }
            } else {
                // Without a title, the item is shown as unknown with placeholder art, even if a
                // cover was loaded above.
                title = mCHControl.getResources().getString(R.string.upnpUnknownTitle);
                bitmap = imageLoader.getNotesHuge();
                radioBitmap = imageLoader.getRadioHuge();
            }
            String firmwareVersion = null;
            DeviceSettings device = getController();
            if (device != null) {
                // The device name is passed as the third argument to formatInfo, and stays null
                // when there is no controller.
                firmwareVersion = device.getDeviceName();
            }
            fileInfo = ItemMetadata.formatInfo(metadata, " | ", firmwareVersion);
        } else {
            bitmap = imageLoader.getNotesHuge();
            radioBitmap = imageLoader.getRadioHuge();
        }

        mTitleTextView.setText(title);
        mArtistTextView.setText(artist);
        // The album and genre views may be missing from the layout, so they are written only when
        // found.
        if (mAlbumTextView != null) {
            mAlbumTextView.setText(album);
        }
        if (mGenreTextView != null) {
            mGenreTextView.setText(genre);
        }
        mCoverImageView.setImageBitmap(bitmap);
        mFileInfoTextView.setText(fileInfo);

        long duration = upnp.getConnector().getDuration();
        long position = upnp.getConnector().getPosition();
        // One Duration object is reused for each text. For example, position 61 and duration 245
        // set the bar to max 245 and progress 61. The bar therefore uses the connector's own
        // units, and seek can send the slider value back unchanged.
        Duration progressDuration = new Duration();
        mTimeCurrentTextView.setText(progressDuration.setSeconds(position).toString());
        mDurationTextView.setText(progressDuration.setSeconds(duration).toString());
        mProgressBar.setMax((int) duration);
        mProgressBar.setProgress((int) position);

        // radio layout
        mRadioTitleTextView.setText(title);
        mRadioSloganTextView.setText(artist);
        mRadioCoverImageView.setImageBitmap(radioBitmap);
        mRadioFileInfoTextView.setText(fileInfo);
        mRadioTimeCurrentTextView.setText(progressDuration.setSeconds(position).toString());
        return true;
    }

    private void updateButtons() {
        UpnpManager upnp = getManager();
        if (!mActive || (upnp == null)) {
            return;
        }
        // Enabled modes are fully opaque, and disabled ones are dimmed to 0.625 alpha.
        if (upnp.getBrowserHelper().isRepeat()) {
            mLoopImageView.setAlpha(1.0f);
        } else {
            mLoopImageView.setAlpha(0.625f);
        }
        if (upnp.getBrowserHelper().isShuffle()) {
            mShuffleImageView.setAlpha(1.0f);
        } else {
            mShuffleImageView.setAlpha(0.625f);
        }
    }

    /**
     * Despite the name, this runs mRefreshTask at once on the calling thread. It first removes any
     * queued poll, so an older copy does not run later.
     */
    private void scheduleCover() {
        DeviceSettings device = super.getController();
        if (!mActive || (device == null)) {
            return;
        }
        mHandler.removeCallbacks(mRefreshTask);
        mRefreshTask.run();
    }

    // filter bindings

    public final boolean canSelectInput(DeviceSettings device) {
        // Input selection requires that flag A is clear and that the device reports source
        // options.
        if (device.hasSelectedFlagA()) {
            return false;
        }
        return device.getSourceOptions() != null;
    }

    /**
     * The icon is clickable only when the device is not mute-flagged, reports a mute state, and
     * the host's settings allow device mute.
     */
    public final boolean canToggleMute(DeviceSettings device) {
        if (device.isMuteFlagged()) {
            return false;
        }
        if (device.getDim() == null) {
            return false;
        }
        if (mCHControl == null) {
            return false;
        }
        Settings settings = mCHControl.getMuteControl();
        if (settings == null) {
            return false;
        }
        return settings.isDevicesMute();
    }

    public final boolean canTogglePhase(DeviceSettings device) {
        if (device.isPhaseFlagged()) {
            return false;
        }
        if (device.getInvertedPhase() == null) {
            return false;
        }
        if (mCHControl == null) {
            return false;
        }
        Settings settings = mCHControl.getMuteControl();
        if (settings == null) {
            return false;
        }
        return settings.isDevicesPhase();
    }

    /**
     * isVolumeUnlocked is a Boolean that can be null. Null means no volume control, and a device
     * locked low is also refused.
     */
    public final boolean canAdjustVolume(DeviceSettings device) {
        if (device.isVolumeUnlocked() == null) {
            return false;
        }
        return !device.isLockedLow();
    }

    public final void toggleFilterMode(DeviceSettings controller) {
        // Switches the device into display mode 2, or restores the previous mode if it is already
        // in mode 2.
        if (controller.isDisplayMode((byte)2)) {
            controller.restoreDisplayMode();
        } else {
            controller.selectDisplayMode((byte)2);
        }
    }

    @Override
    public void onItemChanged(UPNPContentItem contentItem) { }

    @Override
    public void onPositionChanged(long duration, long position) {
        if (!mActive) {
            return;
        }
        bindCurrentItem();
    }

    @Override
    public void onInputSelected(Object caller, Option option) {
        if (mActive) {
            DeviceSettings device = super.getController();
            if (device != null) {
                device.selectOption(option);
            }
        }
    }

    @Override
    public void onDeviceEvent(Device2 controller, int control, int data) {
        if (!mActive) {
            return;
        }
        DeviceSettings controller2 = super.getController();
        if ((controller != null) && (!controller.equals(controller2))) {
            return;
        }
        refreshView(controller2);
        // The layout is re-evaluated because the device's online, enabled or paired state may have
        // changed.
        scheduleCover();
    }

    // fragment lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCHControl = null;
        // Only a CHControl host is kept. With any other host, onCreateView returns no view.
        if (context instanceof CHControl) {
            mCHControl = (CHControl) context;
        }
    }

    // interfaces

    @Override
    public void onClick(View control) {
        if (!mActive) {
            return;
        }
        DeviceSettings controller = super.getController();
        if (controller != null) {
            switch (control.getId()) {
                case R.id.deviceC1StatusImageViewMute:
                    if (canToggleMute(controller)) {
                        // The current dim value is inverted and sent through setMonitor.
                        // canToggleMute has already checked that getDim is not null.
                        controller.setMonitor(!controller.getDim());
                    }
                    break;
                case R.id.deviceC1StatusImageViewPhase:
                    if (canTogglePhase(controller)) {
                        controller.setInvertedPhase(!controller.getInvertedPhase());
                    }
                    break;
                case R.id.deviceC1StatusTextViewInput:
                    if (canSelectInput(controller)) {
                        InputPickerDialog.InputPickerDialogs.show(control.getContext(), controller, this);
                    }
                    break;
                case R.id.deviceC1StatusTextViewVolume:
                    if (canAdjustVolume(controller)) {
                        toggleFilterMode(controller);
                    }
                    break;
            }
        }
        UpnpManager upnp = getManager();
        if (upnp == null) {
            return;
        }
        PlayerControl.PlayState currentState = upnp.getConnector().getState();

        switch (control.getId()) {

            case R.id.upnpPlayerCover:
                TrackDetailsDialog3.TrackDetailsLauncher.showDetails(mCHControl, upnp.getConnector().getCurrentItem(), null, true);
                break;
            case R.id.upnpPlayerImageBackward:
                // If the player is stopped and nothing is selected in the browser, back starts
                // playback from the current or first entry (argument false) instead of going to
                // the previous track.
                if (PlayerControl.PlayState.STOPPED.equals(currentState) && (upnp.getBrowserHelper().getCurrent() == null)) {
                    upnp.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                } else {
                    upnp.getConnector().previous();
                }
                break;
            case R.id.upnpPlayerImagePlayPause:
                // Stopped starts from the current or first entry, paused resumes, playing pauses
                // via pausePlayback, and any other state falls back to pause.
                if (PlayerControl.PlayState.STOPPED.equals(currentState)) {
                    upnp.getBrowserHelper().selectCurrentOrFirstAndPlay(true);
                } else if (PlayerControl.PlayState.PAUSED.equals(currentState)) {
                    upnp.getConnector().resume();
                } else if (PlayerControl.PlayState.PLAYING.equals(currentState)) {
                    upnp.getConnector().pausePlayback();
                } else {
                    upnp.getConnector().pause();
                }
                break;
            case R.id.upnpPlayerImageStop:
                upnp.getConnector().stopPlayback();
                break;
            case R.id.upnpPlayerImageForward:
                if (PlayerControl.PlayState.STOPPED.equals(currentState) && (upnp.getBrowserHelper().getCurrent() == null)) {
                    upnp.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                } else {
                    upnp.getConnector().next();
                }
                break;
            case R.id.upnpPlayerImageShuffle:
                upnp.getBrowserHelper().toggleShuffle();
                updateButtons();
                break;
            case R.id.upnpPlayerImageLoop:
                upnp.getBrowserHelper().toggleRepeat();
                updateButtons();
                break;
            case R.id.radioPlayerCover:
                RadioDetailsDialog.RadioDetailsLauncher.show3(mCHControl, upnp.getConnector().getCurrentItem(), null);
                break;
            case R.id.radioPlayerImagePlayStop:
                // The radio button only resumes or pauses: stopped and paused both resume, and
                // every other state pauses.
                if (PlayerControl.PlayState.STOPPED.equals(currentState)) {
                    upnp.getConnector().resume();
                } else if (PlayerControl.PlayState.PAUSED.equals(currentState)) {
                    upnp.getConnector().resume();
                } else if (PlayerControl.PlayState.PLAYING.equals(currentState)) {
                    upnp.getConnector().pause();
                } else {
                    upnp.getConnector().pause();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment starts inactive. attachPlayer sets mActive only once the service is bound.
        mDeviceId = null;
        mActive = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // we show nothing if detached
        mDeviceId = null;

        if ((mCHControl == null) || (getArguments() == null)) {
            super.setDevice(null);
            return null; // not attached
        }

        // The device identity is read from the "deviceIdentity" argument.
        String deviceIdentity = getArguments().getString("deviceIdentity");
        DeviceSettings device = findController(mCHControl, deviceIdentity);
        if (device == null) {
            super.setDevice(device);
            return null;
        }
        mDeviceId = deviceIdentity;

        LayoutInflater layoutInflater = LayoutInflater.from(mCHControl);
        View rootView = layoutInflater.inflate(R.layout.device_c1_status_fragment_v0102, parent, false);

        // references
        mDeviceLayout = (ViewGroup) rootView.findViewById(R.id.c1StatusDeviceLayout);
        mRendererLayout = (ViewGroup) rootView.findViewById(R.id.c1StatusRendererLayout);
        mMessageLayout = (ViewGroup) rootView.findViewById(R.id.c1StatusMessageLayout);
        mRadioLayout = (ViewGroup) rootView.findViewById(R.id.c1StatusRadioLayout);

        mFreqTextView = (TextView) rootView.findViewById(R.id.deviceC1StatusTextViewFreq);
        mPhaseImageView = (ImageView) rootView.findViewById(R.id.deviceC1StatusImageViewPhase);
        mPhaseImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.master_phase));
        mPhaseImageView.setOnClickListener(this);
        mMuteImageView = (ImageView) rootView.findViewById(R.id.deviceC1StatusImageViewMute);
        mMuteImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.volume_mute));
        mMuteImageView.setOnClickListener(this);
        mVolumeTextView = (TextView) rootView.findViewById(R.id.deviceC1StatusTextViewVolume);
        mVolumeTextView.setOnClickListener(this);
        mInputTextView = (TextView) rootView.findViewById(R.id.deviceC1StatusTextViewInput);
        mInputTextView.setOnClickListener(this);
        mLockImageView = (ImageView) rootView.findViewById(R.id.deviceC1StatusImageViewLock);
        mClockTextView = (TextView) rootView.findViewById(R.id.deviceC1StatusTextViewClock);
        mPowerImageView = (ImageView) rootView.findViewById(R.id.deviceC1StatusImageViewPower);
        mPowerImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.status_power));
        mUpdateTextView = (TextView) rootView.findViewById(R.id.c1StatusDeviceLayoutTextView);

        mMessageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
        mMessageImageView = (ImageView) rootView.findViewById(R.id.messageImageView);
        mCoverImageView = (ImageView) rootView.findViewById(R.id.upnpPlayerCover);
        mTitleTextView = (TextView) rootView.findViewById(R.id.upnpPlayerTitle);
        mGenreTextView = (TextView) rootView.findViewById(R.id.upnpPlayerGenre);
        mAlbumTextView = (TextView) rootView.findViewById(R.id.upnpPlayerAlbum);
        mArtistTextView = (TextView) rootView.findViewById(R.id.upnpPlayerArtist);
        mTimeCurrentTextView = (TextView) rootView.findViewById(R.id.upnpPlayerTimeCurrent);
        mDurationTextView = (TextView) rootView.findViewById(R.id.upnpPlayerDuration);
        mFileInfoTextView = (TextView) rootView.findViewById(R.id.upnpPlayerFileInfo);
        mProgressBar = (SeekBar) rootView.findViewById(R.id.upnpPlayerProgressBar);
        mBackwardImageView = (ImageView) rootView.findViewById(R.id.upnpPlayerImageBackward);
        mPlayPauseImageView = (ImageView) rootView.findViewById(R.id.upnpPlayerImagePlayPause);
        mStopImageView = (ImageView) rootView.findViewById(R.id.upnpPlayerImageStop);
        mForwardImageView = (ImageView) rootView.findViewById(R.id.upnpPlayerImageForward);
        mShuffleImageView = (ImageView) rootView.findViewById(R.id.upnpPlayerImageShuffle);
        mLoopImageView = (ImageView) rootView.findViewById(R.id.upnpPlayerImageLoop);

        mRadioCoverImageView = (ImageView) rootView.findViewById(R.id.radioPlayerCover);
        mRadioTitleTextView = (TextView) rootView.findViewById(R.id.radioPlayerTitle);
        mRadioSloganTextView = (TextView) rootView.findViewById(R.id.radioPlayerSlogan);
        mRadioTimeCurrentTextView = (TextView) rootView.findViewById(R.id.radioPlayerTimeCurrent);
        mRadioFileInfoTextView = (TextView) rootView.findViewById(R.id.radioPlayerFileInfo);
        mRadioProgressBar = (SeekBar) rootView.findViewById(R.id.radioPlayerProgressBar);
        mRadioPlayStopImageView = (ImageView) rootView.findViewById(R.id.radioPlayerImagePlayStop);

        // init views

        mMessageTextView.setText(R.string.upnpDeviceNotAvailable);
        mMessageImageView.setImageResource(R.drawable.message_information_mark);
        mMessageImageView.setVisibility(View.VISIBLE);

        mTitleTextView.setSelected(true);
        mTitleTextView.setText(null);
        mArtistTextView.setText(null);
        if (mAlbumTextView != null) {
            mAlbumTextView.setText(null);
        }
        if (mGenreTextView != null) {
            mGenreTextView.setText(null);
        }
        mCoverImageView.setImageBitmap(null);
        mTimeCurrentTextView.setText("00:00");
        mDurationTextView.setText("00:00");
        mFileInfoTextView.setText(null);
        // With no thumb, the track slider shows progress without a visible handle. The radio
        // slider is also disabled, so it cannot be dragged.
        mProgressBar.setThumb(null);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        mCoverImageView.setOnClickListener(this);
        mBackwardImageView.setOnClickListener(this);
        mPlayPauseImageView.setOnClickListener(this);
        mStopImageView.setOnClickListener(this);
        mForwardImageView.setOnClickListener(this);
        mShuffleImageView.setOnClickListener(this);
        mLoopImageView.setOnClickListener(this);
        mProgressBar.setOnSeekBarChangeListener(this);


        mRadioTitleTextView.setSelected(true);
        mRadioTitleTextView.setText(null);
        mRadioSloganTextView.setText(null);
        mRadioCoverImageView.setImageBitmap(null);
        mRadioTimeCurrentTextView.setText("00:00");
        mRadioFileInfoTextView.setText(null);
        mRadioProgressBar.setThumb(null);
        mRadioProgressBar.setMax(100);
        mRadioProgressBar.setProgress(0);
        mRadioProgressBar.setEnabled(false);

        mRadioCoverImageView.setOnClickListener(this);
        mRadioPlayStopImageView.setOnClickListener(this);


        // The alpha goes from 1 to 0 over 500 ms and then reverses, repeating forever. This gives
        // one full blink per second, started for the paused state in onStateChanged.
        mAnimBlink = new AlphaAnimation(1.0f, 0.0f);
        mAnimBlink.setDuration(500);
        mAnimBlink.setInterpolator(new LinearInterpolator());
        mAnimBlink.setRepeatCount(Animation.INFINITE);
        mAnimBlink.setRepeatMode(Animation.REVERSE);

        // The device is set only after every view is bound, so callbacks the base class may
        // trigger find the views ready.
        super.setDevice(device);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCHControl = null;
    }

    @Override
    public void onStartTrackingTouch(SeekBar control) {
        // Taken at drag start, before the user has moved the slider.
        mSeekStartProgress = control.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar control) {
        UpnpManager upnp = getManager();
        if (!mActive || (upnp == null)) {
            return;
        }
        PlayerControl.PlayState currentState = upnp.getConnector().getState();
        boolean isSuccess;
        // A seek is attempted only while playing. In any other state the slider snaps back to
        // where the drag started.
        if (PlayerControl.PlayState.PLAYING.equals(currentState)) {
            isSuccess = upnp.getConnector().seek(control.getProgress());
        } else {
            isSuccess = false;
        }
        if (!isSuccess) {
            control.setProgress(mSeekStartProgress); // invalid seek position, move back the slider
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching hides every layout and unregisters the player listener. mActive stays true
        // until onStop.
        if (mActive) {
            detachPlayer();
        }
    }

    @Override
    public void onProgressChanged(SeekBar progressBar, int seekPosition, boolean userAction) { }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped without a CHControl host. The player is attached only once the service is
        // bound.
        if (mCHControl != null && mCHControl.isServiceBound()) {
            attachPlayer();
            mSuspended = false;
            scheduleCover();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DeviceSettings controller = super.getController();
        if (controller != null) {
            // Subscribes to the device and to device events for the visible lifetime. onStop
            // undoes both registrations.
            mCHControl.addSubscription(controller, this);
            mCHControl.addDeviceListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DeviceSettings controller = super.getController();
        if ((mCHControl != null) && (controller != null)) {
            mCHControl.removeSubscription(controller, this);
            mCHControl.removeDeviceListener(this);
        }
        // Cleared after unsubscribing, so any late callbacks become no-ops.
        mActive = false;
    }

    // device changes

    @Override
    public void onStopped() {
        if (!mActive) {
            return;
        }
        // The renderer is gone, so the pending refresh poll is dropped and the device panel is
        // forced visible.
        detachPlayer();
        mHandler.removeCallbacks(mRefreshTask);
        setLayoutMode(LayoutMode.DEVICE);
    }

    // events

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page is hidden, the suspended toggle is reset, so it shows the player again the
        // next time a refresh runs.
        if (!isVisibleToUser) {
            mSuspended = false;
            scheduleCover();
        }
    }

    /**
     * Computes one visibility per layout: the mode's own layout is VISIBLE, and the rest are GONE.
     * NONE matches no case, so all four are hidden. Each layout is written only when its
     * visibility actually changes.
     */
    public final void setLayoutMode(LayoutMode mode) {
        int rendererVisibility = View.GONE;
        int deviceVisibility = View.GONE;
        int messageVisibility = View.GONE;
        int radioVisibility = View.GONE;
        switch (mode) {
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
        if (messageVisibility != mMessageLayout.getVisibility()) {
            mMessageLayout.setVisibility(messageVisibility);
        }
        if (deviceVisibility != mDeviceLayout.getVisibility()) {
            mDeviceLayout.setVisibility(deviceVisibility);
        }
        if (rendererVisibility != mRendererLayout.getVisibility()) {
            mRendererLayout.setVisibility(rendererVisibility);
        }
        if (radioVisibility != mRadioLayout.getVisibility()) {
            mRadioLayout.setVisibility(radioVisibility);
        }
    }

    /*
    view mode toggle.
     */
    @Override
    public void refreshView() {
        // Each call flips mSuspended, and mRefreshTask forces the device panel while it is true.
        // Repeated calls therefore alternate between the device panel and the player, but only for
        // an enabled device.
        if (!mActive) {
            return;
        }
        final DeviceSettings deviceSettings = super.getController();
        if ((deviceSettings == null) || !deviceSettings.isEnabledNow()) {
            return;
        }
        mSuspended = !mSuspended;
        scheduleCover();
    }

    // view filters

    public final void refreshView(DeviceSettings device) {

        // top panel
        mFreqTextView.setText(device.getShortLabel());
        if (device.getShortLabel() == null) {
            // A null label keeps the text view in the layout but fully transparent, so the panel
            // does not shift.
            mFreqTextView.setTextColor(mFreqTextView.getTextColors().withAlpha(0));
        } else {
            mFreqTextView.setTextColor(mFreqTextView.getTextColors().withAlpha(255));
        }

        if (device.getInvertedPhase() == null) {
            mPhaseImageView.setAlpha(0.0f);
        } else if (device.getInvertedPhase()) {
            if (!device.isPhaseFlagged()) {
                mPhaseImageView.setAlpha(1.0f);
            } else {
                mPhaseImageView.setAlpha(0.625f);
            }
        } else {
            mPhaseImageView.setAlpha(0.125f);
        }

        if (device.getDim() == null) {
            mMuteImageView.setAlpha(0.0f);
        } else if (device.getDim()) {
            if (!device.isMuteFlagged()) {
                mMuteImageView.setAlpha(1.0f);
            } else {
                mMuteImageView.setAlpha(0.625f);
            }
        } else {
            mMuteImageView.setAlpha(0.125f);
        }

        mVolumeTextView.setText(device.getInputVolumeLabel());
        // Volume text is hidden when there is no volume control, full strength when the volume is
        // not locked low, and alpha 160 when it is locked low.
        if (device.isVolumeUnlocked() == null) {
            mVolumeTextView.setTextColor(mVolumeTextView.getTextColors().withAlpha(0));
        } else if (!device.isLockedLow()) {
            mVolumeTextView.setTextColor(mVolumeTextView.getTextColors().withAlpha(255));
        } else {
            mVolumeTextView.setTextColor(mVolumeTextView.getTextColors().withAlpha(160));
        }

        Option input = device.getSelectedInput();
        if (input == null) {
            mInputTextView.setText(mCHControl.getResources().getString(R.string.status_input_unavailable));
        } else {
            mInputTextView.setText(input.getText());
        }
        // Input text is alpha 32 when the device is offline or flag B is set, 160 when muted, and
        // 255 otherwise.
        if (device.hasFlagB() || !device.isOnlineNow()) {
            mInputTextView.setTextColor(mInputTextView.getTextColors().withAlpha(32));
        } else if (!device.isMuted()) {
            mInputTextView.setTextColor(mInputTextView.getTextColors().withAlpha(255));
        } else {
            mInputTextView.setTextColor(mInputTextView.getTextColors().withAlpha(160));
        }

        // The locked icon is shown only when sync is locked and flag B is clear. The icon itself
        // is hidden when the sync state is null or flag B is set, and fully opaque otherwise.
        if ((device.isSyncLocked() == null) || !device.isSyncLocked() || device.hasFlagB()) {
            mLockImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.status_unlocked));
        } else {
            mLockImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.status_locked));
        }
        if ((device.isSyncLocked() == null) || device.hasFlagB()) {
            mLockImageView.setAlpha(0.0f);
        } else {
            if (device.isSyncLocked() && !device.hasFlagB()) {
                mLockImageView.setAlpha(1.0f);
            } else {
                mLockImageView.setAlpha(1.0f);
            }
        }

        // clock
        mClockTextView.setText(device.getMenuLabel());
        if (device.getMenuLabel() == null) {
            mClockTextView.setTextColor(mClockTextView.getTextColors().withAlpha(0));
        } else {
            mClockTextView.setTextColor(mClockTextView.getTextColors().withAlpha(255));
        }

        if (device.isModeOn()) {
            mPowerImageView.setAlpha(1.0f);
        } else {
            mPowerImageView.setAlpha(0.125f);
        }

        // update field
        String updateText = null;
        // The app-scope text takes priority, with its x1 variant used when the mode is on. The
        // foreign-source text is used only outside app scope.
        if (device.matchesScope(Device2.AccessScope.APP)) {
            updateText = this.getString(R.string.status_update_web);
            if (device.isModeOn()) {
                updateText = this.getString(R.string.status_update_web_x1);
            }
        } else if (device.hasForeignSource()) {
            updateText = this.getString(R.string.status_update_app);
        }
        if (updateText != null) {
            mUpdateTextView.setVisibility(View.VISIBLE);
            mUpdateTextView.setText(updateText);
        } else {
            mUpdateTextView.setVisibility(View.GONE);
            // When hidden, the field is reset to its default text.
            mUpdateTextView.setText(R.string.status_update_web);
        }
    }

    @Override
    public void onItemLoaded(UPNPContentItem contentItem) {
        // The countdown is dropped even while inactive, so the next bind for the new item starts a
        // fresh cover request.
        if (mCoverTask != null) {
            mCoverTask.cancel();
            mCoverTask = null;
        }
        if (!mActive) {
            return;
        }
        bindCurrentItem();
        scheduleCover();
    }

    @Override
    public void onStarted() {
        // Without a host there is nothing to attach. Otherwise the player is attached and the
        // layout chosen at once.
        if (mCHControl == null) {
            return;
        }
        attachPlayer();
        scheduleCover();
    }

    @Override
    public void onStateChanged(PlayerControl.PlayState playState) {
        if (!mActive || (playState == null)) {
            return;
        }
        // Any running blink is cleared first, so a blink started for the paused state does not
        // continue after the state changes.
        mPlayPauseImageView.clearAnimation();
        mRadioPlayStopImageView.clearAnimation();
        switch (playState) {
            case STOPPED:
                mPlayPauseImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.player_play));
                mRadioPlayStopImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.player_play));
                break;
            case PAUSED:
                mPlayPauseImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.player_play));
                mPlayPauseImageView.startAnimation(mAnimBlink);
                mRadioPlayStopImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.player_play));
                mRadioPlayStopImageView.startAnimation(mAnimBlink);
                break;
            case PLAYING:
                mPlayPauseImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.player_pause));
                // While playing, the track button shows pause and the radio button shows stop.
                // Stopped and paused both show play, and paused also blinks.
                mRadioPlayStopImageView.setImageDrawable(ContextCompat.getDrawable(mCHControl, R.drawable.player_stop));
                break;
            default:
                Log.w(TAG, "(" + DeviceListener2.this + ".onStateChange) dunno what to do with this state");
                break;
        }

        playState.getLabel();
    }

}
