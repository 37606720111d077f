/*
 * Shows and controls playback on the renderer device named by the "deviceIdentity" argument, which
 * it reaches through the attached CHControl. onCreateView resolves the device and inflates the
 * views. onStart subscribes and sets mConnected, onResume or onStarted registers as the
 * connector's listener and shows the player layout, onPause unbinds, and onStop unsubscribes and
 * clears mConnected. Connector callbacks for position, loaded item and play state refresh the
 * texts, times and play/pause icon, while button clicks and seek-bar drags go back to the
 * connector or the browser helper. A CoverTask countdown on the main-thread handler holds back
 * metadata and cover updates while album art loads asynchronously.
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
import com.zalvavex.android.chcontrol.upnp.ItemMetadata;
import com.zalvavex.android.chcontrol.upnp.PlayerControl;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

import java.util.Locale;

import device2.Device2;
import device2.ExtendedDevice;
import app.cache.CachedBitmap;
import ui.device.BaseDeviceFragment;
import app.image.ImageLoader;
import app.image.ImageRequest;
import playlist2.SubscriptionListener;
import app.browse.task.Duration;

public class PlayerFragment extends BaseDeviceFragment implements PlayerControl.PlayerListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, SubscriptionListener {
    public static final String TAG = "com.zalvavex.android.chcontrol.views.i0";
    /**
     * Bound to the main looper, so CoverTask ticks and their cancellation run on the UI thread
     * alongside the view updates.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while album art is loading; until it expires or is cancelled, updateNowPlaying
     * leaves the title, artist, cover and format text untouched.
     */
    public CoverTask mCoverTask = null;
    public Animation mAnimation;
    public CHControl mChControl;
    public String mDeviceIdentity;
    /**
     * True from onStart, when the device is an ExtendedDevice, until onStop; most callbacks and
     * control handlers do nothing while it is false.
     */
    public boolean mConnected;
    /**
     * Progress captured when a drag starts; onStopTrackingTouch restores it when the seek is not
     * carried out.
     */
    public int mSeekProgress;
    public ViewGroup mPlayerLayout;
    public ViewGroup mMessageLayout;
    public TextView mMessageText;
    public ImageView mMessageImage;
    public ImageView mCoverImage;
    public TextView mTitleText;
    public TextView mGenreText;
    public TextView mAlbumText;
    public TextView mArtistText;
    public TextView mCurrentTimeText;
    public TextView mDurationText;
    public TextView mFileInfoText;
    public SeekBar mProgressBar;
    public ImageView mBackwardImage;
    public ImageView mPlayPauseImage;
    public ImageView mStopImage;
    public ImageView mForwardImage;
    public ImageView mShuffleImage;
    public ImageView mLoopImage;

    /**
     * Runs when an album-art request completes. It cancels any pending countdown and clears
     * mCoverTask before refreshing, so updateNowPlaying no longer holds back the new metadata and
     * cover.
     */
    public ImageLoader.LoadCallback mCoverListener = new ImageLoader.LoadCallback() {
        @Override
        public void onLoaded(ImageRequest imageRequest, CachedBitmap bitmap) {
            if(getCoverTask(PlayerFragment.this) != null) {
                getHandler(PlayerFragment.this).removeCallbacks(getCoverTask(PlayerFragment.this));
                setCoverTask(PlayerFragment.this, null);
            }
            onCoverDone(PlayerFragment.this);
        }
    };

    /**
     * Static accessors through which the cover listener and CoverTask reach this fragment's
     * handler, countdown and refresh.
     */
    public static Handler getHandler(PlayerFragment controls) {
        return controls.mHandler;
    }

    public static CoverTask getCoverTask(PlayerFragment controls) {
        return controls.mCoverTask;
    }

    public static CoverTask setCoverTask(PlayerFragment controls, CoverTask coverTask) {
        controls.mCoverTask = coverTask;
        return coverTask;
    }

    public static void onCoverDone(PlayerFragment controls) {
        controls.updateNowPlaying();
    }

    /**
     * Requires mConnected and an ExtendedDevice. With a UPnP device present, it pushes
     * repeat/shuffle, now-playing and the current play state into the views, then registers as
     * connector listener and shows the player layout; without one, the message layout is shown.
     * Called from onResume once the service is bound, and from onStarted.
     */
    private void bindRenderer() {
        UpnpManager deviceManager = getRendererDevice();
        if(this.mConnected && deviceManager != null) {
            if(deviceManager.getDevice() != null) {
                updateToggleAlpha();
                updateNowPlaying();
                onStateChanged(this.getRendererDevice().getConnector().getState());
                deviceManager.getConnector().addListener(this);
                setViewState(ViewState.RENDERER);
            } else {
                setViewState(ViewState.TEXT);
            }
        }
    }

    /**
     * Returns null unless the fragment's device is an ExtendedDevice, and each caller treats null
     * as nothing to do.
     */
    private UpnpManager getRendererDevice() {
        return this.getDevice5() instanceof ExtendedDevice ? ((ExtendedDevice)this.getDevice5()).getUpnpDevice() : null;
    }

    /**
     * Scales by powers of 1000, using the integer part of log base 1000 to pick the prefix. For
     * example, 96000 with "%.1f" and "Hz" gives exp 1, prefix k and "96.0kHz". Values below 1000
     * skip scaling and return the number followed by " B", ignoring numFormat and unit.
     */
    public static String formatSize(String numFormat, String unit, long bytes) {
        if(bytes < 1000L) {
            return bytes + " B";
        } else {
            int exp = (int)(Math.log(bytes) / Math.log(1000));
            String pre = String.valueOf("kMGTPE".charAt(exp - 1));
            return String.format(Locale.US, numFormat + "%s" + unit, new Object[]{Double.valueOf((double) bytes / Math.pow(1000, exp)), pre});
        }
    }

    /**
     * Stores the identity under "deviceIdentity", the key onCreateView reads to find the device.
     */
    public static PlayerFragment newInstance(String deviceId) {
        PlayerFragment player = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString("deviceIdentity", deviceId);
        player.setArguments(args);
        return player;
    }

    /**
     * Reverses bindRenderer: it hides both layouts and stops receiving connector callbacks.
     */
    private void unbindRenderer() {
        UpnpManager deviceManager = getRendererDevice();
        if(this.mConnected && deviceManager != null) {
            this.setViewState(ViewState.NONE);
            deviceManager.getConnector().removeListener(this);
        }
    }

    public final String concatParts(String part1, String part2) {
        return this.joinParts(part1, part2, null);
    }

    /**
     * Either part may be null, in which case the other is returned alone; the result is null only
     * when both are. For example, "FLAC", "96.0kHz" and " | " give "FLAC | 96.0kHz".
     */
    public final String joinParts(String part1, String part2, String seperator) {
        return part1 == null ? part2 : (part2 == null ? part1 : (seperator == null ? part1 + part2 : part1 + seperator + part2));
    }

    /**
     * Builds the file-info line in two passes over the format code: the first picks a name, the
     * second appends rate details chosen by code group. A null format yields null text, and an
     * unknown code has no name, so only its sample rate appears.
     */
    public final String describeFormat(ItemMetadata itemMetadata, String separator) {
        if(itemMetadata == null) {
            return null;
        } else {
            String text = null;
            if(itemMetadata.format != null) {
                int i = itemMetadata.format;
                switch(i) {
                    case 1:
                        text = "AIFF";
                        break;
                    case 2:
                        text = "MP3";
                        break;
                    case 3:
                        text = "FLAC";
                        break;
                    case 4:
                        text = "DSD";
                        break;
                    case 5:
                        text = "WAV";
                        break;
                    case 6:
                        text = "MIDI";
                        break;
                    case 7:
                        text = "M4A";
                        break;
                    case 8:
                        text = "AC3";
                        break;
                    case 9:
                        text = "LPCM";
                        break;
                    case 10:
                        text = "OGG";
                        break;
                    case 11:
                        text = "VORBIS";
                        break;
                    case 12:
                        text = "AAC";
                        break;
                    case 13:
                        text = "FLAC/MQA";
                }

                // Codes 1, 3, 5, 7 and 13 append sample rate and bit depth: format 3 with 96000 Hz
                // and 24 bits gives "FLAC | 96.0kHz | 24 bits" with separator " | ".
                i = itemMetadata.format;
                Long frequency;
                switch (i) {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 13:
                        frequency = itemMetadata.sampleRate;
                        if (frequency != null) {
                            text = this.joinParts(text, formatSize("%.1f", "Hz", frequency), separator);
                        }

                        if (itemMetadata.bitDepth != null) {
                            text = this.joinParts(text, itemMetadata.bitDepth + " bits", separator);
                        }
                        break;
                    // Codes 2 and 12 append bitrate times 8 and then the sample rate, so a bitrate
                    // of 40000 shows as "320.0kbps".
                    case 2:
                    case 12:
                        frequency = itemMetadata.bitrate;
                        if (frequency != null) {
                            text = this.joinParts(text, formatSize("%.1f", "bps", frequency * 8L), separator);
                        }

                        frequency = itemMetadata.sampleRate;
                        if (frequency != null) {
                            text = this.joinParts(text, formatSize("%.1f", "Hz", frequency), separator);
                        }
                        break;
                    case 4:
                        // DSD rate shown as a multiple of 44.1 kHz
                        frequency = itemMetadata.sampleRate;
                        if (frequency != null) {
                            // Joined without a separator, so 2822400 Hz gives 2822400 / 44100 = 64
                            // and the text "DSD64".
                            text = this.concatParts(text, Long.toString(frequency / 44100L));
                        }
                        break;
                    // Every other code, including 6, 8, 9, 10 and 11, appends only the sample
                    // rate, with no separator.
                    default:
                        frequency = itemMetadata.sampleRate;
                        if (frequency != null) {
                            text = this.concatParts(text, formatSize("%.1f", "Hz", frequency));
                        }
                }
            }

            return text;
        }
    }

    /**
     * Needs the layouts found in onCreateView. TEXT shows only the message, RENDERER only the
     * player, and NONE hides both.
     */
    public final void setViewState(ViewState viewState) {
        switch(viewState) {
            case TEXT:
                this.mMessageLayout.setVisibility(View.VISIBLE);
                this.mPlayerLayout.setVisibility(View.GONE);
                break;
            case RENDERER:
                this.mMessageLayout.setVisibility(View.GONE);
                this.mPlayerLayout.setVisibility(View.VISIBLE);
                break;
            case NONE:
                this.mMessageLayout.setVisibility(View.GONE);
                this.mPlayerLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Refreshes the player from the connector; called on bind, on position ticks, on item loads
     * and when a cover finishes. Does nothing without a connection, a renderer, or an image loader
     * from CHControl.
     */
    public final void updateNowPlaying() {
        UpnpManager deviceManager = getRendererDevice();
        if(this.mConnected && deviceManager != null) {
            ImageLoader imageLoader = this.mChControl.getPlayer();
            if(imageLoader != null) {
                ItemMetadata meta = deviceManager.getConnector().getCurrentItem().getStream(null);
                boolean done = true;
                boolean clearInfo = false;
                // A pending countdown that has not expired nulls meta and sets done to false, so
                // text, cover and file info stay as they are. An expired countdown is dropped and
                // the update goes ahead.
                if(this.mCoverTask != null) {
                    if(CoverTask.isDone(this.mCoverTask)) {
                        this.mCoverTask = null;
                        done = true;
                    } else {
                        done = false;
                        meta = null;
                    }
                }

                Bitmap cover;
                if(meta != null) {
                    if(meta.title != null) {
                        this.mTitleText.setText(meta.title);
                        // Only the first artist and, below, the first genre are shown; a non-null
                        // list is read at index 0.
                        this.mArtistText.setText(meta.artists != null?(CharSequence) meta.artists.get(0):null);
                        if(this.mAlbumText != null) {
                            this.mAlbumText.setText(meta.album);
                        }

                        if(this.mGenreText != null) {
                            this.mGenreText.setText(meta.genres != null?(CharSequence) meta.genres.get(0):null);
                        }

                        // Placeholder cover, replaced when the 960x960 art request returns a
                        // bitmap at once. If it does not, a new CoverTask starts and the cover is
                        // left unchanged here, leaving mCoverListener's refresh to try again.
                        cover = imageLoader.getNotesHuge();
                        if(meta.albumArtUri != null) {
                            ImageRequest request = new ImageRequest(meta.albumArtUri, 960, 960);
                            BitmapDrawable tmpDrawable = imageLoader.requestAsync(request, this.mCoverListener, true);
                            if(tmpDrawable != null) {
                                cover = tmpDrawable.getBitmap();
                            } else {
                                this.mCoverTask = new CoverTask();
                                this.mHandler.post(this.mCoverTask);
                            }
                        }

                        if(this.mCoverTask == null) {
                            this.mCoverImage.setImageBitmap(cover);
                        }
                    } else {
                        // Metadata without a title counts as an unknown track: it gets a
                        // placeholder title and cover, and the other fields are cleared.
                        this.mTitleText.setText(this.mChControl.getResources().getString(R.string.upnpUnknownTitle));
                        this.mArtistText.setText(null);
                        if(this.mAlbumText != null) {
                            this.mAlbumText.setText(null);
                        }
                        if(this.mGenreText != null) {
                            this.mGenreText.setText(null);
                        }
                        this.mCoverImage.setImageBitmap(imageLoader.getNotesHuge());
                    }

                    this.mFileInfoText.setText(this.describeFormat(meta, " | "));
                } else {
                    // No metadata clears the track fields only when no countdown is pending; while
                    // art is awaited they keep their last values.
                    clearInfo = done;
                }

                // Times and progress update on every call, even while a countdown holds the rest
                // back; both are truncated to int for the seek bar.
                long duration = deviceManager.getConnector().getDuration();
                long position = deviceManager.getConnector().getPosition();
                Duration timeFormatter = new Duration();
                this.mCurrentTimeText.setText(timeFormatter.setSeconds(Long.valueOf(position)).toString());
                this.mDurationText.setText(timeFormatter.setSeconds(Long.valueOf(duration)).toString());
                this.mProgressBar.setMax((int) duration);
                this.mProgressBar.setProgress((int) position);
                if(clearInfo) {
                    this.mTitleText.setText(null);
                    this.mArtistText.setText(null);
                    if(this.mAlbumText != null) {
                        this.mAlbumText.setText(null);
                    }

                    if(this.mGenreText != null) {
                        this.mGenreText.setText(null);
                    }

                    cover = imageLoader.getNotesHuge();
                    this.mCoverImage.setImageBitmap(cover);
                }
            }

        }
    }

    /**
     * Shows repeat and shuffle as on at full opacity, and as off dimmed to 0.625.
     */
    public final void updateToggleAlpha() {
        UpnpManager deviceManager = this.getRendererDevice();
        if(this.mConnected && deviceManager != null) {
            if(deviceManager.getBrowserHelper().isRepeat()) {
                this.mLoopImage.setAlpha(1.0F);
            } else {
                this.mLoopImage.setAlpha(0.625F);
            }

            if(deviceManager.getBrowserHelper().isShuffle()) {
                this.mShuffleImage.setAlpha(1.0F);
            } else {
                this.mShuffleImage.setAlpha(0.625F);
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mChControl = null;
        // A host that is not CHControl leaves mChControl null, and onCreateView then returns no
        // view.
        if(context instanceof CHControl) {
            this.mChControl = (CHControl)context;
        }

    }

    @Override
    public void onClick(View v) {
        UpnpManager deviceManager = this.getRendererDevice();
        if(this.mConnected && deviceManager != null) {
            // State is read once up front, so each button acts on the state as it was before the
            // click.
            PlayerControl.PlayState state = deviceManager.getConnector().getState();
            switch(v.getId()) {
                case R.id.upnpPlayerCover:
                    TrackDetailsDialog3.TrackDetailsLauncher.showDetails(this.mChControl, deviceManager.getConnector().getCurrentItem(), null, true);
                    break;
                case R.id.upnpPlayerImageBackward:
                    // Previous and next fall back to selecting the current or first item when
                    // playback is stopped and nothing is current, passing false where play/pause
                    // passes true.
                    if(PlayerControl.PlayState.STOPPED.equals(state) && deviceManager.getBrowserHelper().getCurrent() == null) {
                        deviceManager.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                    } else {
                        deviceManager.getConnector().previous();
                    }
                    break;
                case R.id.upnpPlayerImagePlayPause:
                    // Play/pause chooses by state: stopped starts from the current or first item,
                    // paused resumes, playing pauses playback, and any other state calls pause.
                    if(PlayerControl.PlayState.STOPPED.equals(state)) {
                        deviceManager.getBrowserHelper().selectCurrentOrFirstAndPlay(true);
                    } else if(PlayerControl.PlayState.PAUSED.equals(state)) {
                        deviceManager.getConnector().resume();
                    } else if(PlayerControl.PlayState.PLAYING.equals(state)) {
                        deviceManager.getConnector().pausePlayback();
                    } else {
                        deviceManager.getConnector().pause();
                    }
                    break;
                case R.id.upnpPlayerImageStop:
                    deviceManager.getConnector().stopPlayback();
                    break;
                case R.id.upnpPlayerImageForward:
                    if(PlayerControl.PlayState.STOPPED.equals(state) && deviceManager.getBrowserHelper().getCurrent() == null) {
                        deviceManager.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
                    } else {
                        deviceManager.getConnector().next();

                    }
                    break;
                case R.id.upnpPlayerImageShuffle:
                    // Toggles update the icons right away from the helper's new repeat and shuffle
                    // flags.
                    deviceManager.getBrowserHelper().toggleShuffle();
                    this.updateToggleAlpha();
                    break;
                case R.id.upnpPlayerImageLoop:
                    deviceManager.getBrowserHelper().toggleRepeat();
                    this.updateToggleAlpha();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mDeviceIdentity = null;
        this.mConnected = false;
    }

    /**
     * Builds the view only when attached and when the "deviceIdentity" argument resolves to an
     * ExtendedDevice; otherwise it returns null and records a null device. getArguments must be
     * non-null, so the fragment has to be created with arguments such as newInstance sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        this.mDeviceIdentity = null;
        Device2 device = null;
        if(this.mChControl == null) {
            Log.e(TAG, "(" + this + ".onCreateView) Not attached ???");
        }

        if(this.mChControl != null) {
            String deviceIdentity = this.getArguments().getString("deviceIdentity");
            Device2 found = findDevice(this.mChControl, deviceIdentity);
            if(found instanceof ExtendedDevice) {
                this.mDeviceIdentity = deviceIdentity;
                rootView = LayoutInflater.from(this.mChControl).inflate(R.layout.device_renderer_playing_fragment, container, false);
                this.mPlayerLayout = (ViewGroup)rootView.findViewById(R.id.upnpPlayerLayoutView);
                this.mMessageLayout = (ViewGroup)rootView.findViewById(R.id.upnpPlayerLayoutMessage);
                this.mMessageText = (TextView)rootView.findViewById(R.id.messageTextView);
                this.mMessageImage = (ImageView)rootView.findViewById(R.id.messageImageView);
                this.mCoverImage = (ImageView)rootView.findViewById(R.id.upnpPlayerCover);
                this.mTitleText = (TextView)rootView.findViewById(R.id.upnpPlayerTitle);
                this.mGenreText = (TextView)rootView.findViewById(R.id.upnpPlayerGenre);
                this.mAlbumText = (TextView)rootView.findViewById(R.id.upnpPlayerAlbum);
                this.mArtistText = (TextView)rootView.findViewById(R.id.upnpPlayerArtist);
                this.mCurrentTimeText = (TextView)rootView.findViewById(R.id.upnpPlayerTimeCurrent);
                this.mDurationText = (TextView)rootView.findViewById(R.id.upnpPlayerDuration);
                this.mFileInfoText = (TextView)rootView.findViewById(R.id.upnpPlayerFileInfo);
                this.mProgressBar = (SeekBar)rootView.findViewById(R.id.upnpPlayerProgressBar);
                this.mBackwardImage = (ImageView)rootView.findViewById(R.id.upnpPlayerImageBackward);
                this.mPlayPauseImage = (ImageView)rootView.findViewById(R.id.upnpPlayerImagePlayPause);
                this.mStopImage = (ImageView)rootView.findViewById(R.id.upnpPlayerImageStop);
                this.mForwardImage = (ImageView)rootView.findViewById(R.id.upnpPlayerImageForward);
                this.mShuffleImage = (ImageView)rootView.findViewById(R.id.upnpPlayerImageShuffle);
                this.mLoopImage = (ImageView)rootView.findViewById(R.id.upnpPlayerImageLoop);
                // Starts from the not-available message and an empty player: blank texts, no
                // cover, 00:00 times, and a thumbless bar at 0 of 100.
                this.mMessageText.setText(R.string.upnpDeviceNotAvailable);
                this.mMessageImage.setImageResource(R.drawable.message_information_mark);
                this.mMessageImage.setVisibility(View.VISIBLE);
                this.mTitleText.setSelected(true);
                this.mTitleText.setText(null);
                this.mArtistText.setText(null);
                if(this.mAlbumText != null) {
                    this.mAlbumText.setText(null);
                }

                if(this.mGenreText != null) {
                    this.mGenreText.setText(null);
                }

                this.mCoverImage.setImageBitmap(null);
                this.mCurrentTimeText.setText("00:00");
                this.mDurationText.setText("00:00");
                this.mFileInfoText.setText(null);
                this.mProgressBar.setThumb(null);
                this.mProgressBar.setMax(100);
                this.mProgressBar.setProgress(0);
                this.mCoverImage.setOnClickListener(this);
                this.mBackwardImage.setOnClickListener(this);
                this.mPlayPauseImage.setOnClickListener(this);
                this.mStopImage.setOnClickListener(this);
                this.mForwardImage.setOnClickListener(this);
                this.mShuffleImage.setOnClickListener(this);
                this.mLoopImage.setOnClickListener(this);
                this.mProgressBar.setOnSeekBarChangeListener(this);
                // A pulsing fade from opaque to clear over 500 ms that repeats forever (-1 is
                // INFINITE) and reverses each cycle (2 is REVERSE); onStateChanged plays it on the
                // play icon while paused.
                this.mAnimation = new AlphaAnimation(1.0F, 0.0F);
                this.mAnimation.setDuration(500L);
                this.mAnimation.setInterpolator(new LinearInterpolator());
                this.mAnimation.setRepeatCount(-1);
                this.mAnimation.setRepeatMode(2);
                device = found;
            }
        }

        // Set even when null, so that getDevice5 in onStart and getRendererDevice see the outcome
        // of this lookup.
        super.setDevice(device);
        return rootView;
    }

    @Override
    public void onDetach() {
        this.mChControl = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open track details and unbinds only while connected, matching the bind in
        // onResume.
        if(this.mConnected) {
            TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
            this.unbindRenderer();
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds only when CHControl's service is bound; otherwise binding is left to onStarted.
        if(this.mChControl != null && this.mChControl.isServiceBound()) {
            this.bindRenderer();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes this fragment to device updates and marks it connected; a device that is not
        // an ExtendedDevice stays unconnected and the controls stay inert.
        Device2 device = this.getDevice5();
        if(device instanceof ExtendedDevice) {
            this.mChControl.addSubscription(device, this);
            this.mConnected = true;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.mSeekProgress = seekBar.getProgress();
    }

    @Override
    public void onStop() {
        // Unsubscribes when still attached and clears mConnected in every case, so late callbacks
        // are ignored.
        super.onStop();
        if(this.mChControl != null) {
            Device2 device = this.getDevice5();
            if(device instanceof ExtendedDevice) {
                this.mChControl.removeSubscription(device, this);
            }
        }

        this.mConnected = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        UpnpManager deviceManager = this.getRendererDevice();
        if(this.mConnected && deviceManager != null) {
            PlayerControl.PlayState state = deviceManager.getConnector().getState();
            // Seeks only while playing and only if the connector accepts; otherwise the thumb
            // returns to where the drag began, so a drag from 30 to 90 while paused snaps back to
            // 30.
            boolean seek = PlayerControl.PlayState.PLAYING.equals(state);
            if(seek) {
                if(!deviceManager.getConnector().seek(seekBar.getProgress())) {
                    seek = false;
                }
            } else {
                seek = false;
            }

            if(!seek) {
                seekBar.setProgress(this.mSeekProgress);
            }
        }

    }

    @Override
    public void onStopped() {
        // Shows the message layout and stops listening, unlike unbindRenderer, which hides both
        // layouts.
        UpnpManager deviceManager = this.getRendererDevice();
        if(this.mConnected && deviceManager != null) {
            this.setViewState(ViewState.TEXT);
            deviceManager.getConnector().removeListener(this);
        }

    }

    @Override
    public void onItemChanged(UPNPContentItem upnpContentItem) {
    }

    @Override
    public void onItemLoaded(UPNPContentItem upnpContentItem) {
        // Cancels any art countdown, even when not connected, so the newly loaded item's details
        // show on this refresh instead of waiting.
        if(this.mCoverTask != null) {
            this.mHandler.removeCallbacks(this.mCoverTask);
            this.mCoverTask = null;
        }

        if(this.mConnected) {
            this.updateNowPlaying();
        }

    }

    @Override
    public void onPositionChanged(long current, long duration) {
        if(this.mConnected) {
            this.updateNowPlaying();
        }

    }

    @Override
    public void onStarted() {
        this.bindRenderer();
    }

    /**
     * Clears the previous pulse first so only the paused state animates: stopped shows the play
     * icon, paused the play icon pulsing, and playing the pause icon.
     */
    @Override
    public void onStateChanged(PlayerControl.PlayState state) {
        if(this.mConnected && state != null) {
            this.mPlayPauseImage.clearAnimation();
            switch(state) {
                case STOPPED:
                    this.mPlayPauseImage.setImageDrawable(ContextCompat.getDrawable(this.mChControl, R.drawable.player_play));
                    break;
                case PAUSED:
                    this.mPlayPauseImage.setImageDrawable(ContextCompat.getDrawable(this.mChControl, R.drawable.player_play));
                    this.mPlayPauseImage.startAnimation(this.mAnimation);
                    break;
                case PLAYING:
                    this.mPlayPauseImage.setImageDrawable(ContextCompat.getDrawable(this.mChControl, R.drawable.player_pause));
                    break;
                default:
                    Log.w(TAG, "Dunno what to do with this state");
            }

            state.getLabel();
        }

    }

    @Override
    public void refreshView() {
    }

    /**
     * Which of the message and player layouts setViewState shows.
     */
    public enum ViewState {
        NONE,
        TEXT,
        RENDERER;

        private ViewState() {
        }

        /**
         * Returns a new array in declaration order on each call.
         */
        public static PlayerFragment.ViewState[] allStates() {
            return new PlayerFragment.ViewState[]{NONE, TEXT, RENDERER};
        }
    }

    // Gives the album art a few seconds to load before the cover is shown.
    public class CoverTask implements Runnable {
        /**
         * Starts at 5 and drops by one per run. The first run comes at once from post and the rest
         * one second apart, so it reaches 0, the only value hasExpired accepts, after five runs,
         * about four seconds.
         */
        public int remainingTicks;

        public CoverTask() {
            this.remainingTicks = 5;
        }

        public final boolean hasExpired() {
            return this.remainingTicks == 0;
        }

        @Override
        public void run() {
            Log.i(PlayerFragment.TAG, "(mCoverTask): " + this.remainingTicks);
            --this.remainingTicks;
            if(this.remainingTicks > 0) {
                PlayerFragment.getHandler(PlayerFragment.this).postDelayed(this, 1000L);
            }

        }

        public static boolean isDone(PlayerFragment.CoverTask coverTask) {
            return coverTask.hasExpired();
        }
    }
}
