/*
 * Shows the status of one control device and, when that device carries a UPnP media renderer, its
 * player, by switching between device, track, radio and message panels inside one inflated layout.
 * onCreateView resolves the device from the "deviceIdentity" argument and binds the views, onStart
 * subscribes to device and service events, and onResume or onStarted call startPlayer, which sets
 * the active flag the callbacks check before touching views. Player and device events feed
 * refreshInfo/updateCover for track data and updateStatus for device indicators, and end in
 * scheduleRefresh, whose mRefreshTask picks the visible panel. A CoverTask countdown, shared with
 * the refresh task, holds the player panel back while album art loads.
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
import app.cache.CachedBitmap;
import app.player.config.Settings;
import device2.Device2;
import device2.Device3;
import device2.Option;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.upnp.ItemMetadata;
import com.zalvavex.android.chcontrol.upnp.PlayerControl;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

/*
 * Device status fragment with UPnP media renderer (player) controls.
 */
public class DeviceStatusFragment4 extends DeviceFragment2 implements
        View.OnClickListener,
        InputPickerDialog.InputPickerListener,
        PlayerControl.PlayerListener,
        SeekBar.OnSeekBarChangeListener,
        playlist2.SubscriptionListener,
        CHService.OnCHDeviceListener
{
    /**
     * Log tag used by the cover countdown trace and by the warning for an unhandled play state.
     */
    public static final String TAG = "com.zalvavex.android.chcontrol.views.k";

    /**
     * Called by a CoverTask when its countdown reaches zero; updateCover uses it to retry the
     * cover request for the same item.
     */
    public interface CoverCallback
    {
        void onCountdownDone();
    }

    /**
     * Panel selector for applyViewMode: NONE hides all four layouts, TEXT shows only the message
     * layout, and DEVICE, RENDERER and RADIO each show exactly one of the other three.
     */
    public enum ViewMode
    {
        NONE,
        TEXT,
        DEVICE,
        RENDERER,
        RADIO
    }

    /**
     * Set to true by startPlayer only when the device has a UPnP player, and cleared in onCreate
     * and onStop; refreshes and callbacks return early while it is false so views of a stopped
     * fragment are left alone.
     */
    public boolean active = false;
    /**
     * Host activity, set in onAttach only when the context is a CHControl and cleared in onDetach;
     * it supplies resources, drawables, the image loader, settings and subscriptions.
     */
    public CHControl chControl = null;
    /**
     * Id of the bound device, set by onCreateView only after the lookup found a matching device.
     */
    public String deviceIdentity = null;

    /**
     * Cover state shared by updateCover, mRefreshTask and onItemLoaded: null means no cover
     * decision yet (device panel), an unfinished task means a countdown is running (poll again),
     * and a done task means the player panel may be shown.
     */
    public CoverTask mCoverTask = null;
    /**
     * Main-looper handler, so the countdown and the delayed refresh polls run on the UI thread and
     * may touch views.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Bar position saved when a drag starts; onStopTrackingTouch puts it back if the seek is not
     * applied.
     */
    public int seekProgress;

    public ViewGroup deviceLayout;
    public ViewGroup rendererLayout;
    /**
     * Flipped by refreshView and reset on resume and when the tab is hidden; while true,
     * mRefreshTask keeps the device panel even when a player could be shown.
     */
    public boolean looping;

    public TextView freqText;
    public ImageView phaseImage;
    public ImageView monoImage;
    public ImageView muteImage;
    public TextView volumeText;
    public TextView inputText;

    public ImageView lockImage;
    public TextView clockText;
    public ImageView powerImage;

    public TextView statusText;
    public ViewGroup messageLayout;
    public TextView messageText;
    public ImageView messageImage;
    public ViewGroup radioLayout;

    public ImageView coverImage;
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
     * Created in onCreateView and started on the play buttons only in the PAUSED state.
     */
    public Animation blinkAnimation;

    public ImageView radioCoverImage;
    public TextView radioTitleText;
    public TextView radioSloganText;
    public TextView radioTimeCurrentText;
    public TextView radioFileInfoText;
    public SeekBar radioProgressBar;
    public ImageView radioPlayStopImage;

    /**
     * Pulls toggles, track info and play state once before subscribing to the connector, so the
     * views are filled even before the first event arrives. The device indicators are refreshed
     * whether or not the renderer is present, but active is only set when a player exists.
     */
    private void startPlayer()
    {
        UpnpManager upnpManager = getPlayer();
        if (upnpManager != null)
        {
            active = true;
            if (upnpManager.getDevice() != null)
            {
                updateToggles();
                refreshInfo();

                // Feeds the current state through the listener method directly, so the play
                // buttons match the renderer right away.
                onStateChanged(getPlayer().getConnector().getState());

                upnpManager.getConnector().addListener(this);
            }

            updateStatus(super.getDevice());
        }
    }

    /**
     * Returns the UPnP player of the bound device, or null when no device is bound or the device
     * has none.
     */
    private UpnpManager getPlayer()
    {
        UpnpManager upnpPlayer = null;
        Device3 chDevice = getDevice();
        if (chDevice != null)
        {
            upnpPlayer = chDevice.getUpnpDevice();
        }
        return upnpPlayer;
    }

    // Reset the view, close open dialogs and unregister from the player
    private void stopPlayer()
    {
        // NONE hides every panel; the next scheduleRefresh or onStopped chooses one again.
        applyViewMode(ViewMode.NONE);

        TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
        RadioDetailsDialog.RadioDetailsLauncher.dismissCurrent();
        InputPickerDialog.InputPickerDialogs.dismissCurrent();

        UpnpManager upnpManager = getPlayer();
        if (upnpManager == null)
        {
            return;
        }

        // Unregistered last, so no player callback reaches the fragment once it has been stopped;
        // active is left as is and only onStop clears it.
        upnpManager.getConnector().removeListener(this);
    } // stopDevice

    /**
     * Hands the current entry's stream metadata to updateCover, or null when nothing is loaded,
     * which makes updateCover cancel the countdown and show default artwork.
     */
    private void refreshInfo()
    {
        UpnpManager upnpManager = getPlayer();
        if (active && upnpManager != null)
        {
            // Update track info
            ItemMetadata item = (upnpManager.getConnector().getCurrentItem() != null) ? upnpManager.getConnector().getCurrentItem().getStream(null) : null;
            updateCover(upnpManager, item);
        }
    }

    /**
     * Writes the track and radio panels from the metadata and the connector's position, and drives
     * the cover countdown. Returns false without writing views while inactive, without a player or
     * image loader, while a countdown runs, or right after starting one; returns true once the
     * views are written. It is re-entered from the image load callback and from the countdown
     * callback, and each of those ends in scheduleRefresh so the panel is chosen again.
     */
    private boolean updateCover(final UpnpManager upnpManager, final ItemMetadata item)
    {
        if (!active || upnpManager == null)
        {
            return false;
        }

        // A running countdown means a cover request is pending and its callback will call this
        // method again, so this call is dropped.
        if (mCoverTask != null && !mCoverTask.isDone())
        {
            return false;
        }

        ImageLoader loader = chControl.getPlayer();
        if (loader == null)
        {
            return false;
        }

        // Default artwork, kept unless a loaded cover replaces it below.
        Bitmap coverBitmap = loader.getNotesHuge();
        Bitmap radioBitmap = loader.getRadioHuge();

        // No item: the countdown is stopped and mCoverTask cleared, which makes mRefreshTask fall
        // back to the device panel.
        if (item == null)
        {
            if (mCoverTask != null)
            {
                mCoverTask.cancel();
                mCoverTask = null;
            }
        }
        else // item
        {
            // With an art URI the cover is requested; without one the default artwork is used and
            // the panel is released at once.
            if (item.albumArtUri != null)
            {
                if (mCoverTask == null || mCoverTask.isDone())
                {
                    // Requests the art at 960 by 960. A non-null return is used as the cover
                    // straight away; on null the code waits for onLoaded or the countdown.
                    ImageRequest request = new ImageRequest(item.albumArtUri, 960, 960);
                    BitmapDrawable mediaDrawable = loader.requestAsync(request, new ImageLoader.LoadCallback()
                    {
                        @Override
                        public void onLoaded(ImageRequest request, CachedBitmap bitmap)
                        {
                            // Cancelling sets the counter to zero so the isDone guard at the top
                            // lets the recursive call through.
                            if (mCoverTask != null)
                            {
                                mCoverTask.cancel();
                            }
                            String coverUri = request.getName();
                            // On failure the URI on this metadata object is cleared, so the next
                            // call with the same object takes the no-album-art branch. When the
                            // result belongs to another URI, the URI is kept and the next call
                            // requests it again.
                            if (coverUri != null && coverUri.equals(item.albumArtUri) && bitmap == null)
                            {
                                // stop trying in case of error
                                item.albumArtUri = null;
                            }

                            // recurse
                            updateCover(upnpManager, item);
                            // The cover task changed, so the panel is chosen again.
                            scheduleRefresh();
                        }
                    }, true);
                    // Cover at hand: a plain CoverTask has counter 0, so it is done at once and
                    // mRefreshTask may show the player panel.
                    if (mediaDrawable != null)
                    {
                        coverBitmap = mediaDrawable.getBitmap();
                        radioBitmap = mediaDrawable.getBitmap();
                        mCoverTask = new CoverTask();
                    }
                    else
                    {
                        // No cover yet: a three-step countdown is started and the call returns
                        // without writing views. Example: posted with counter 3, the task runs at
                        // once (to 2), after one second (to 1) and after another second (to 0),
                        // then calls updateCover again about two seconds after the start.
                        // Meanwhile mRefreshTask sees an unfinished task and polls every 100 ms.
                        if (mCoverTask == null)
                        {
                            mCoverTask = new CoverTask(new CoverCallback()
                            {
                                @Override
                                public void onCountdownDone()
                                {
                                    // recurse
                                    updateCover(upnpManager, item);
                                    scheduleRefresh();
                                }
                            });
                            mHandler.post(mCoverTask);
                            return false;
                        }
                    }
                }
            }
            else // no album art
            {
                // No art URI: a done task is stored so the player panel is not held back, and the
                // panel is chosen again.
                if (mCoverTask == null)
                {
                    mCoverTask = new CoverTask();
                    scheduleRefresh();
                }
            }
        } // if item non null

        // These stay null when there is no item, which clears the text views below.
        String strTitle = null;
        String strArtist = null;
        String strAlbum = null;
        String strGenre = null;
        String strInfo = null;

        if (item != null)
        {
            // Only the first artist and first genre are shown. Without a title the placeholder
            // title and default artwork are used, replacing any cover found above.
            if (item.title != null)
            {
                strTitle = item.title;
                if (item.artists != null)
                {
                    strArtist = item.artists.get(0);
                }
                strAlbum = item.album;
                if (item.genres != null)
                {
                    strGenre = item.genres.get(0);
                }
            }
            else
            {
                strTitle = chControl.getResources().getString(R.string.upnpUnknownTitle);

                coverBitmap = loader.getNotesHuge();
                radioBitmap = loader.getRadioHuge();
            }

            // formatInfo gets " | " as separator and the device name, or null when no device is
            // bound.
            String strInput = null;
            Device3 chDevice = getDevice();
            if (chDevice != null)
            {
                strInput = chDevice.getDeviceName();
            }

            strInfo = ItemMetadata.formatInfo(item, " | ", strInput);
        }
        else
        {
            coverBitmap = loader.getNotesHuge();
            radioBitmap = loader.getRadioHuge();
        }

        titleText.setText(strTitle);
        artistText.setText(strArtist);
        // findViewById returns null when the inflated layout lacks these ids, so album and genre
        // are optional here.
        if (albumText != null)
        {
            albumText.setText(strAlbum);
        }
        if (genreText != null)
        {
            genreText.setText(strGenre);
        }

        coverImage.setImageBitmap(coverBitmap);
        fileInfoText.setText(strInfo);

        // Both values go through Duration.setSeconds, and the bar takes them unchanged, so its max
        // and progress are in the same seconds that seek later receives.
        long total = upnpManager.getConnector().getDuration();
        long current = upnpManager.getConnector().getPosition();
        Duration duration = new Duration();

        timeCurrentText.setText(duration.setSeconds(Long.valueOf(current)).toString());
        durationText.setText(duration.setSeconds(Long.valueOf(total)).toString());
        progressBar.setMax((int) total);
        progressBar.setProgress((int) current);

        // The radio panel reuses the same data: the artist fills the slogan line, and only the
        // current time is shown.
        radioTitleText.setText(strTitle);
        radioSloganText.setText(strArtist);

        radioCoverImage.setImageBitmap(radioBitmap);
        radioFileInfoText.setText(strInfo);
        radioTimeCurrentText.setText(duration.setSeconds(Long.valueOf(current)).toString());

        return true;
    } // updateCover

    /**
     * Shows loop and shuffle at full opacity when on and at 0.625 alpha when off, read from the
     * player's browser helper.
     */
    private void updateToggles()
    {
        UpnpManager upnpManager = getPlayer();
        if (!active || upnpManager == null)
        {
            return;
        }

        if (upnpManager.getBrowserHelper().isRepeat())
        {
            loopImage.setAlpha(1f);
        }
        else
        {
            loopImage.setAlpha(0.625f);
        }

        if (upnpManager.getBrowserHelper().isShuffle())
        {
            shuffleImage.setAlpha(1f);
        }
        else
        {
            shuffleImage.setAlpha(0.625f);
        }
    } // updateToggles

    /**
     * Drops any queued poll, then runs mRefreshTask synchronously, so a poll left from an earlier
     * run does not fire in addition to this one.
     */
    private void scheduleRefresh()
    {
        Device3 chDevice = super.getDevice();
        if (!active || chDevice == null)
        {
            return;
        }

        mHandler.removeCallbacks(mRefreshTask);
        mRefreshTask.run();
    }

    /**
     * Chooses the panel. The device panel wins when there is no renderer, looping is set, the
     * device is unpaired, in standby, offline or disabled, or no cover task exists. Once the cover
     * task is done, the current entry's ID type selects the radio or the track panel, with a
     * missing entry passed as a null type. While a countdown runs the task re-posts itself every
     * 100 ms.
     */
    public Runnable mRefreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            Device3 chDevice = getDevice();
            if (!active || chDevice == null)
            {
                return;
            }

            UpnpManager upnpManager = getPlayer();
            if (upnpManager == null || upnpManager.getDevice() == null || looping)
            {
                applyViewMode(ViewMode.DEVICE);
            }
            else
            {
                if (!chDevice.isPaired() || chDevice.isStandby() || !chDevice.isOnlineNow() || !chDevice.isEnabledNow())
                {
                    applyViewMode(ViewMode.DEVICE);
                }
                else if (mCoverTask == null)
                {
                    // No cover task means updateCover has not yet decided on a cover for this
                    // item, so the device panel stays.
                    applyViewMode(ViewMode.DEVICE);
                }
                else
                {
                    if (mCoverTask.isDone())
                    {
                        if (UPNPContentItem.IDType.isRadio(upnpManager.getConnector().getCurrentItem() != null ? upnpManager.getConnector().getCurrentItem().getIDType() : null))
                        {
                            applyViewMode(ViewMode.RADIO);
                        }
                        else
                        {
                            applyViewMode(ViewMode.RENDERER);
                        }
                    }
                    else
                    {
                        // Cover still loading, check again shortly
                        mHandler.removeCallbacks(mRefreshTask);
                        mHandler.postDelayed(mRefreshTask, 100);
                    }
                }
            }
        }
    };

    // refreshing the above might need completion of mCoverTask
    public class CoverTask implements Runnable
    {
        /**
         * Runs left before the callback; zero means done. The plain constructor leaves it at zero,
         * so such a task is done from the start and only marks the cover as settled.
         */
        public int counter = 0;
        public CoverCallback callback = null;

        public CoverTask()
        {
        }

        /**
         * Three runs, the later two one second apart, before the callback fires.
         */
        public CoverTask(CoverCallback ret)
        {
            counter = 3;
            callback = ret;
        }

        /**
         * Marks the task done and removes any pending post, so a cancelled countdown does not call
         * back.
         */
        public void cancel()
        {
            counter = 0;
            mHandler.removeCallbacks(this);
        }

        public final boolean isDone()
        {
            return counter == 0;
        }

        /**
         * Decrements first and re-posts only while the counter is still above zero; the run that
         * reaches zero calls the callback instead.
         */
        @Override
        public void run()
        {
            Log.i(TAG, "(" + this + ".mCoverTask) counter: " + counter);
            counter--;
            if (counter > 0)
            {
                mHandler.postDelayed(this, 1000);
            }
            else
            {
                if (callback != null)
                {
                    callback.onCountdownDone();
                }
            }
        }
    }

    /**
     * The input picker opens only when the input is not locked and the device lists source
     * options.
     */
    public final boolean hasInput(Device3 device)
    {
        if (device.isInputLocked())
        {
            return false;
        }

        if (device.getSourceOptions() == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Mono can be toggled only when the device offers a channel mode with a known state, a host is
     * attached and the settings' isDevicesMono is true; any missing piece returns false.
     */
    public final boolean canToggleMono(Device3 device)
    {
        if (!device.isChannelModeAvailable())
        {
            return false;
        }

        if (device.isChannelVisible() == null)
        {
            return false;
        }

        if (chControl == null)
        {
            return false;
        }

        Settings muteControl = chControl.getMuteControl();
        if (muteControl == null)
        {
            return false;
        }

        return muteControl.isDevicesMono();
    }

    /**
     * Mute can be toggled only when mute is not held, the dim state is known, a host is attached
     * and the settings' isDevicesMute is true.
     */
    public final boolean canToggleMute(Device3 device)
    {
        if (device.isMuteHeld())
        {
            return false;
        }

        if (device.getDim() == null)
        {
            return false;
        }

        if (chControl == null)
        {
            return false;
        }

        Settings muteControl = chControl.getMuteControl();
        if (muteControl == null)
        {
            return false;
        }

        return muteControl.isDevicesMute();
    }

    /**
     * Phase can be toggled only when phase is not held, the inverted-phase state is known, a host
     * is attached and the settings' isDevicesPhase is true.
     */
    public final boolean canTogglePhase(Device3 device)
    {
        if (device.isPhaseHeld())
        {
            return false;
        }

        if (device.getInvertedPhase() == null)
        {
            return false;
        }

        if (chControl == null)
        {
            return false;
        }

        Settings muteControl = chControl.getMuteControl();
        if (muteControl == null)
        {
            return false;
        }
        return muteControl.isDevicesPhase();
    }

    /**
     * Volume clicks act only with a known volume control state and a non-inverted phase;
     * updateStatus dims the volume text to 160 in the inverted case.
     */
    public final boolean canAdjustVolume(Device3 device)
    {
        if (device.getVolumeControlState() == null)
        {
            return false;
        }

        return !device.isPhaseInverted();
    }

    /**
     * Toggles display mode 4 on the device, restoring the previous mode when mode 4 is already
     * active.
     */
    public final void toggleVolumeMute(Device3 device)
    {
        // If flag is set reset it, else set it
        if (device.isDisplayMode((byte) 4))
        {
            device.restoreDisplayMode();
        }
        else
        {
            device.setDisplayMode((byte) 4);
        }
    }

    // UI update
    public final void applyViewMode(ViewMode mode)
    {
        // Each layout starts GONE, so a case only names what it shows, and NONE or the default
        // leaves all four hidden; visibility is written only where it differs.
        int messageMode = View.GONE;
        int deviceMode = View.GONE;
        int rendererMode = View.GONE;
        int radioMode = View.GONE;

        switch (mode)
        {
            case TEXT:
                deviceMode = View.GONE;
                rendererMode = View.GONE;
                radioMode = View.GONE;
                messageMode = View.VISIBLE;
                break;

            case DEVICE:
                deviceMode = View.VISIBLE;
                rendererMode = View.GONE;
                break;

            case RENDERER:
                deviceMode = View.GONE;
                rendererMode = View.VISIBLE;
                radioMode = View.GONE;
                break;

            case RADIO:
                deviceMode = View.GONE;
                rendererMode = View.GONE;
                radioMode = View.VISIBLE;
                break;

            default:
                break;
        };

        if (messageMode != messageLayout.getVisibility())
        {
            messageLayout.setVisibility(messageMode);
        }
        if (deviceMode != deviceLayout.getVisibility())
        {
            deviceLayout.setVisibility(deviceMode);
        }
        if (rendererMode != rendererLayout.getVisibility())
        {
            rendererLayout.setVisibility(rendererMode);
        }
        if (radioMode != radioLayout.getVisibility())
        {
            radioLayout.setVisibility(radioMode);
        }

        // Need to tickle marquee so scrolling happens if needed
        radioTitleText.setSelected(radioMode == View.VISIBLE);
        titleText.setSelected(rendererMode == View.VISIBLE);
    }

    /**
     * Writes each device indicator from the device's nullable state. Images use alpha 0 for
     * unknown, 0.125 for off, 0.625 for on but held, and 1 for on; texts use alpha 0 when missing,
     * 255 normally and 160 for a limited state. Alpha 0 keeps the view's space in the layout while
     * making it invisible.
     */
    public final void updateStatus(Device3 device)
    {
        // Frequency & label
        freqText.setText(device.getStatusText());
        if (device.getStatusText() == null)
        {
            freqText.setTextColor(freqText.getTextColors().withAlpha(0));
        }
        else
        {
            freqText.setTextColor(freqText.getTextColors().withAlpha(255));
        }

        // Phase
        if (device.getInvertedPhase() == null)
        {
            phaseImage.setAlpha(0f);
        }
        else if (device.getInvertedPhase())
        {
            if (!device.isPhaseHeld())
            {
                phaseImage.setAlpha(1f);
            }
            else
            {
                phaseImage.setAlpha(0.625f);
            }
        }
        else
        {
            phaseImage.setAlpha(0.125f);
        }

        // Mono
        Boolean isMonos = device.isChannelVisible();
        // Mono also swaps the drawable: stereo at 0.125 alpha when false, mono at full opacity
        // when true.
        if (isMonos == null)
        {
            monoImage.setAlpha(0f);
        }
        else if (isMonos == false)
        {
            monoImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.channel_stereo));
            monoImage.setAlpha(0.125f);
        }
        else
        {
            monoImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.channel_mono));
            monoImage.setAlpha(1f);
        }

        // Mute
        if (device.getDim() == null)
        {
            muteImage.setAlpha(0f);
        }
        else if (device.getDim())
        {
            if (!device.isMuteHeld())
            {
                muteImage.setAlpha(1f);
            }
            else
            {
                muteImage.setAlpha(0.625f);
            }
        }
        else
        {
            muteImage.setAlpha(0.125f);
        }

        // Volume
        volumeText.setText(device.getProcessingText());
        if (device.getVolumeControlState() == null)
        {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(0));
        }
        else if (!device.isPhaseInverted())
        {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(255));
        }
        else
        {
            volumeText.setTextColor(volumeText.getTextColors().withAlpha(160));
        }

        // Input
        Option inputOption = device.getSelectedInput();
        if (inputOption == null)
        {
            inputText.setText(chControl.getResources().getString(R.string.status_input_unavailable));
        }
        else
        {
            inputText.setText(inputOption.getText());
        }

        // Input text alpha: 32 when offline or in standby, 255 when online and not muted, 160 when
        // muted.
        if (!device.isOnlineNow() || device.isStandby())
        {
            // Unavailable
            inputText.setTextColor(inputText.getTextColors().withAlpha(32));
        }
        else if (!device.isMuted())
        {
            // Available
            inputText.setTextColor(inputText.getTextColors().withAlpha(255));
        }
        else
        {
            // Checking
            inputText.setTextColor(inputText.getTextColors().withAlpha(160));
        }

        // Phase lock
        if (device.getProcessingState() == null || !device.getProcessingState() || device.isStandby())
        {
            // unlocked
            lockImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.status_unlocked));
        }
        else
        {
            // The drawable shows locked only when processing is true and the device is not in
            // standby.
            lockImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.status_locked));
        }

        // The lock is hidden when processing is unknown or the device is in standby; otherwise it
        // is fully visible, and the drawable set above tells locked from unlocked.
        if (device.getProcessingState() == null || device.isStandby())
        {
            lockImage.setAlpha(0f);
        }
        else if (device.getProcessingState() && !device.isStandby())
        {
            lockImage.setAlpha(1f);
        }
        else
        {
            lockImage.setAlpha(1f);
        }

        // Clock
        clockText.setText(device.getDisplayText());
        if (device.getDisplayText() == null)
        {
            clockText.setTextColor(clockText.getTextColors().withAlpha(0));
        }
        else
        {
            clockText.setTextColor(clockText.getTextColors().withAlpha(255));
        }

        // Power
        if (device.isPowered())
        {
            powerImage.setAlpha(1f);
        }
        else
        {
            powerImage.setAlpha(0.125f);
        }

        // Update information
        String strUpdateInfo = null;
        // The first matching case sets the message, in the order APP scope, KEY scope, WEB scope,
        // protocol error. APP switches text when the device is powered, and WEB switches text when
        // the settings' firmware updater value equals 2.
        if (device.matchesScope(Device2.AccessScope.APP))
        {
            strUpdateInfo = getString(R.string.status_update_web);
            if (device.isPowered())
            {
                strUpdateInfo = getString(R.string.status_update_web_x1);
            }
        }
        else if (device.matchesScope(Device2.AccessScope.KEY))
        {
            strUpdateInfo = getString(R.string.status_update_key);
        }
        else if (device.matchesScope(Device2.AccessScope.WEB))
        {
            strUpdateInfo = getString(R.string.status_update_web);
            if (chControl != null && chControl.getMuteControl() != null && chControl.getMuteControl().getDevicesFirmwareUpdater() == 2)
            {
                strUpdateInfo = getString(R.string.status_update_no_key);
            }
        }
        else if (device.hasProtocolError())
        {
            strUpdateInfo = getString(R.string.status_update_app);
        }
        // Without a message the status line is hidden; a default string is still written into it.
        if (strUpdateInfo != null)
        {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(strUpdateInfo);
        }
        else
        {
            statusText.setVisibility(View.GONE);
            statusText.setText(R.string.status_update_web);
        }
    }

    // ================================================================================
    //                                  CH Subscription Callbacks
    // ================================================================================

    // PlayerListener
    @Override
    public void onStateChanged(PlayerControl.PlayState state)
    {
        // Animations are cleared first so only the PAUSED case ends with blinking buttons. While
        // playing, the track button shows pause and the radio button shows stop; an unknown state
        // only logs.
        if (!active || state == null)
        {
            return;
        }
        playPauseImage.clearAnimation();
        radioPlayStopImage.clearAnimation();
        switch (state)
        {
            case PAUSED:
                playPauseImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_play));
                playPauseImage.startAnimation(blinkAnimation);

                radioPlayStopImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_play));
                radioPlayStopImage.startAnimation(blinkAnimation);
                break;

            case STOPPED:
                playPauseImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_play));

                radioPlayStopImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_play));
                break;

            case PLAYING:
                playPauseImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_pause));

                radioPlayStopImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.player_stop));
                break;

            default:
                Log.w(TAG, "(" + this + ".onStateChange) dunno what to do with this state");
                break;
        }

        state.getLabel();
    }

    @Override
    public void onPositionChanged(long current, long duration)
    {
        // The passed values are not used: refreshInfo reads position and duration from the
        // connector again and redraws the track views, unless a cover countdown is running.
        if (!active)
        {
            return;
        }
        // Update track info
        refreshInfo();
    }

    /**
     * Empty; track data is redrawn from onItemLoaded and onPositionChanged instead.
     */
    @Override
    public void onItemChanged(UPNPContentItem item)
    {
    }

    // Device information update
    @Override
    public void onDeviceEvent(Device2 device, final int what, final int arg1)
    {
        // A null device is taken as an event for any device, so it refreshes this one too; events
        // for other devices are ignored, and what and arg1 are not used.
        if (!active)
        {
            return;
        }
        Device3 baseDevice = super.getDevice();
        if (device == null || device.equals(baseDevice))
        {
            // Start by updating all controls
            updateStatus(baseDevice);
            scheduleRefresh();
        }
    }

    @Override
    public void onStarted()
    {
        // Needs only a host; unlike onResume it does not check isServiceBound or reset looping.
        if (chControl == null)
        {
            return;
        }

        startPlayer();

        scheduleRefresh();
    }

    @Override
    public void onStopped()
    {
        // stopPlayer hides every panel, then any queued poll is removed and the device panel is
        // shown so the device status stays visible.
        if (!active)
        {
            return;
        }

        stopPlayer();

        mHandler.removeCallbacks(mRefreshTask);
        applyViewMode(DeviceStatusFragment4.ViewMode.DEVICE);
    }

    // Notification from input selector
    @Override
    public void onInputSelected(Object instance, Option option)
    {
        // Callback of the picker opened from onClick; the chosen option goes to the bound device.
        if (!active)
        {
            return;
        }

        Device3 chDevice = super.getDevice();
        if (chDevice != null)
        {
            chDevice.selectInput(option);
        }
    }

    /**
     * The countdown is cancelled and cleared even while inactive, so a countdown started for an
     * earlier item cannot call updateCover later. With mCoverTask null, refreshInfo passes the
     * guard and starts a fresh cover request for the new item.
     */
    @Override
    public void onItemLoaded(UPNPContentItem item)
    {
        // skip counting down
        if (mCoverTask != null)
        {
            mCoverTask.cancel();
            mCoverTask = null;
        }

        if (!active)
        {
            return;
        }

        refreshInfo();
        scheduleRefresh();
    }

    // ================================================================================
    //                              End of CH Subscription Callbacks
    // ================================================================================

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // Hiding the tab resets looping, so the tab shows the player panel again next time when
        // one applies.
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser)
        {
            // Reset looping if tab does not get selected
            looping = false;
            scheduleRefresh();
        }
    }

    // ================================================================================
    //                                  Activity Callbacks
    // ================================================================================

    @Override
    public void onAttach(Context context)
    {
        // Cleared first so a host that isn't a CHControl leaves it null, which onCreateView and
        // onStarted treat as no host.
        super.onAttach(context);
        chControl = null;
        if (context instanceof CHControl)
        {
            // Obtain parent Activity
            chControl = (CHControl) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        chControl = null;
    }

    @Override
    public void onClick(final View view)
    {
        // Clicks are handled in two passes: the switch for the device indicators, then the player
        // branches; the device ids and the player ids name different views.
        if (!active)
        {
            return;
        }

        // Device control
        Device3 chDevice = super.getDevice();
        if (chDevice != null)
        {
            switch (view.getId())
            {
                case R.id.deviceC12mStatusTextViewVolume:
                    if (canAdjustVolume(chDevice))
                    {
                        toggleVolumeMute(chDevice);
                    }
                    break;

                case R.id.deviceC12mStatusImageViewPhase:
                    if (canTogglePhase(chDevice))
                    {
                        // Toggle phase
                        chDevice.setInvertedPhase(!chDevice.getInvertedPhase());
                    }
                    break;

                case R.id.deviceC12mStatusImageViewMono:
                    if (canToggleMono(chDevice))
                    {
                        // Toggle mono
                        chDevice.setChannelMode(!chDevice.isChannelVisible());
                    }
                    break;

                case R.id.deviceC12mStatusImageViewMute:
                    if (canToggleMute(chDevice))
                    {
                        // Toggle mute
                        chDevice.setMonitor(!chDevice.getDim());
                    }
                    break;

                case R.id.deviceC12mStatusTextViewInput:
                    if (hasInput(chDevice))
                    {
                        // Launch input picker dialog
                        InputPickerDialog.InputPickerDialogs.show(view.getContext(), chDevice, this);
                    }
                    break;
            }
        }

        // Player control
        UpnpManager upnpManager = getPlayer();
        // Without a player only the device controls above respond.
        if (upnpManager == null)
        {
            return;
        }

        // Read once and shared by the branches below that depend on the play state.
        PlayerControl.PlayState playState = upnpManager.getConnector().getState();
        // Cover clicks open the radio or track details dialog for the current entry.
        if (view.getId() == R.id.radioPlayerCover)
        {
            // Show radio details
            RadioDetailsDialog.RadioDetailsLauncher.show3(chControl, upnpManager.getConnector().getCurrentItem(), null);
        }
        else if (view.getId() == R.id.upnpPlayerCover)
        {
            // Show track details
            TrackDetailsDialog3.TrackDetailsLauncher.showDetails(chControl, upnpManager.getConnector().getCurrentItem(), null, true);
        }
        else if (view.getId() == R.id.upnpPlayerImageBackward) // Player
        {
            // Request a playlist item
            if (PlayerControl.PlayState.STOPPED.equals(playState) && upnpManager.getBrowserHelper().getCurrent() == null)
            {
                // Only when stopped with no current entry does backward select an item, passing
                // false; otherwise it steps to the previous item.
                upnpManager.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
            }
            else
            {
                // Start previous item
                upnpManager.getConnector().previous();
            }
        }
        else if (view.getId() == R.id.upnpPlayerImagePlayPause)
        {
            // Request a playlist item
            if (PlayerControl.PlayState.STOPPED.equals(playState))
            {
                // From stopped, play/pause selects the current or first item passing true; paused
                // resumes, playing calls pausePlayback, and any other state falls back to pause().
                upnpManager.getBrowserHelper().selectCurrentOrFirstAndPlay(true);
            }
            else if (PlayerControl.PlayState.PAUSED.equals(playState))
            {
                // Resume playback
                upnpManager.getConnector().resume();
            }
            else if (PlayerControl.PlayState.PLAYING.equals(playState))
            {
                // Pause playback
                upnpManager.getConnector().pausePlayback();
            }
            else
            {
                // Stop
                upnpManager.getConnector().pause();
            }
        }
        else if (view.getId() == R.id.upnpPlayerImageStop)
        {
            // Stop
            upnpManager.getConnector().stopPlayback();
        }
        else if (view.getId() == R.id.radioPlayerImagePlayStop)
        {
            // The radio button only resumes or pauses: stopped and paused both resume, any other
            // state pauses.
            if (PlayerControl.PlayState.STOPPED.equals(playState))
            {
                // Start playback
                upnpManager.getConnector().resume();
            }
            else if (PlayerControl.PlayState.PAUSED.equals(playState))
            {
                // Resume playback
                upnpManager.getConnector().resume();
            }
            else if (PlayerControl.PlayState.PLAYING.equals(playState))
            {
                // Stop
                upnpManager.getConnector().pause();
            }
            else
            {
                // Stop
                upnpManager.getConnector().pause();
            }
        }
        else if (view.getId() == R.id.upnpPlayerImageForward) // Player
        {
            // Next item
            if (PlayerControl.PlayState.STOPPED.equals(playState) && upnpManager.getBrowserHelper().getCurrent() == null)
            {
                // Same rule as backward: stopped with no current entry selects an item passing
                // false, otherwise next.
                upnpManager.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
            }
            else
            {
                // Start next item
                upnpManager.getConnector().next();
            }
        }
        else if (view.getId() == R.id.upnpPlayerImageLoop) // Player
        {
            // Toggle loop mode
            upnpManager.getBrowserHelper().toggleRepeat();
            // Re-reads the flags after the toggle so the icon alpha follows the new mode.
            updateToggles();
        }
        else if (view.getId() == R.id.upnpPlayerImageShuffle) // Player
        {
            // Toggle shuffle mode
            upnpManager.getBrowserHelper().toggleShuffle();
            updateToggles();
        }
    } // onClick

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Cleared first so a failed lookup leaves no id from an earlier view.
        deviceIdentity = null;

        Device3 baseDevice = null;
        View currentView = null;
        // Without a CHControl host, arguments or a matching device, no view is inflated and null
        // is returned. setDevice is still called with null, and deviceIdentity stays null.
        if (chControl != null && getArguments() != null)
        {
            // Resolve device and bind
            String deviceId = getArguments().getString("deviceIdentity");
            // The id is kept only after findPlayerDevice returns a device for it.
            baseDevice = DeviceFragment2.findPlayerDevice(chControl, deviceId);
            if (baseDevice != null)
            {
                // Memorize id
                deviceIdentity = deviceId;

                // Inflated without attaching to the container; the returned view is attached by
                // the fragment framework.
                currentView = LayoutInflater.from(chControl).inflate(R.layout.device_c12m_status_fragment_v0103, container, false);

                // CH controls
                deviceLayout = (ViewGroup) currentView.findViewById(R.id.c12mStatusDeviceLayout);
                rendererLayout = (ViewGroup) currentView.findViewById(R.id.c12mStatusRendererLayout);
                messageLayout = (ViewGroup) currentView.findViewById(R.id.c12mStatusMessageLayout);
                radioLayout = (ViewGroup) currentView.findViewById(R.id.c12mStatusRadioLayout);

                freqText = currentView.findViewById(R.id.deviceC12mStatusTextViewFreq);

                phaseImage = currentView.findViewById(R.id.deviceC12mStatusImageViewPhase);
                // Phase, mute and power keep these drawables and updateStatus only changes their
                // alpha; mono's drawable is replaced there depending on state.
                phaseImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.master_phase));
                phaseImage.setOnClickListener(this);

                monoImage = currentView.findViewById(R.id.deviceC12mStatusImageViewMono);
                monoImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.channel_stereo));
                monoImage.setOnClickListener(this);

                muteImage = currentView.findViewById(R.id.deviceC12mStatusImageViewMute);
                muteImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.volume_mute));
                muteImage.setOnClickListener(this);

                volumeText = currentView.findViewById(R.id.deviceC12mStatusTextViewVolume);
                volumeText.setOnClickListener(this);

                inputText = currentView.findViewById(R.id.deviceC12mStatusTextViewInput);
                inputText.setOnClickListener(this);

                lockImage = currentView.findViewById(R.id.deviceC12mStatusImageViewLock);

                clockText = currentView.findViewById(R.id.deviceC12mStatusTextViewClock);

                powerImage = currentView.findViewById(R.id.deviceC12mStatusImageViewPower);
                powerImage.setImageDrawable(ContextCompat.getDrawable(chControl, R.drawable.status_power));

                statusText = currentView.findViewById(R.id.c12mStatusDeviceLayoutTextView);

                messageText = currentView.findViewById(R.id.messageTextView);

                messageImage = currentView.findViewById(R.id.messageImageView);

                // DLNA controls
                coverImage = (ImageView) currentView.findViewById(R.id.upnpPlayerCover);
                titleText = (TextView) currentView.findViewById(R.id.upnpPlayerTitle);
                genreText = (TextView) currentView.findViewById(R.id.upnpPlayerGenre);
                albumText = (TextView) currentView.findViewById(R.id.upnpPlayerAlbum);
                artistText = (TextView) currentView.findViewById(R.id.upnpPlayerArtist);

                timeCurrentText = (TextView) currentView.findViewById(R.id.upnpPlayerTimeCurrent);
                durationText = (TextView) currentView.findViewById(R.id.upnpPlayerDuration);
                fileInfoText = (TextView) currentView.findViewById(R.id.upnpPlayerFileInfo);

                progressBar = (SeekBar) currentView.findViewById(R.id.upnpPlayerProgressBar);

                backwardImage = (ImageView) currentView.findViewById(R.id.upnpPlayerImageBackward);
                playPauseImage = (ImageView) currentView.findViewById(R.id.upnpPlayerImagePlayPause);
                stopImage = (ImageView) currentView.findViewById(R.id.upnpPlayerImageStop);
                forwardImage = (ImageView) currentView.findViewById(R.id.upnpPlayerImageForward);
                shuffleImage = (ImageView) currentView.findViewById(R.id.upnpPlayerImageShuffle);
                loopImage = (ImageView) currentView.findViewById(R.id.upnpPlayerImageLoop);

                radioCoverImage = (ImageView) currentView.findViewById(R.id.radioPlayerCover);
                radioTitleText = (TextView) currentView.findViewById(R.id.radioPlayerTitle);
                radioSloganText = (TextView) currentView.findViewById(R.id.radioPlayerSlogan);

                radioTimeCurrentText = (TextView) currentView.findViewById(R.id.radioPlayerTimeCurrent);
                radioFileInfoText = (TextView) currentView.findViewById(R.id.radioPlayerFileInfo);

                radioProgressBar = (SeekBar) currentView.findViewById(R.id.radioPlayerProgressBar);

                radioPlayStopImage = (ImageView) currentView.findViewById(R.id.radioPlayerImagePlayStop);

                // Default message visible
                messageText.setText(R.string.upnpDeviceNotAvailable);
                messageImage.setImageResource(R.drawable.message_information_mark);
                messageImage.setVisibility(View.VISIBLE);

                titleText.setText(null);
                artistText.setText(null);
                if (albumText != null)
                {
                    albumText.setText(null);
                }
                if (genreText != null)
                {
                    genreText.setText(null);
                }

                coverImage.setImageBitmap(null);
                timeCurrentText.setText("00:00");
                durationText.setText("00:00");
                fileInfoText.setText(null);

                // Thumbs are removed from both bars; only the track bar gets a seek listener, and
                // the radio bar is also disabled below.
                progressBar.setThumb(null);
                progressBar.setMax(100);
                progressBar.setProgress(0);

                coverImage.setOnClickListener(this);

                backwardImage.setOnClickListener(this);
                playPauseImage.setOnClickListener(this);
                stopImage.setOnClickListener(this);
                forwardImage.setOnClickListener(this);
                shuffleImage.setOnClickListener(this);
                loopImage.setOnClickListener(this);

                // Seek bar
                progressBar.setOnSeekBarChangeListener(this);

                // Radio
                radioTitleText.setText(null);
                radioSloganText.setText(null);

                radioCoverImage.setImageBitmap(null);

                // Display
                radioTimeCurrentText.setText("00:00");
                radioFileInfoText.setText(null);

                radioProgressBar.setThumb(null);

                radioProgressBar.setMax(100);
                radioProgressBar.setProgress(0);
                // Disabled and without a listener, so the radio bar only shows position.
                radioProgressBar.setEnabled(false);

                // Click
                radioCoverImage.setOnClickListener(this);
                radioPlayStopImage.setOnClickListener(this);

                // Animations
                blinkAnimation = new AlphaAnimation(1, 0);
                blinkAnimation.setDuration(500);
                blinkAnimation.setInterpolator(new LinearInterpolator());
                blinkAnimation.setRepeatCount(Animation.INFINITE);
                blinkAnimation.setRepeatMode(Animation.REVERSE);
            }
        }

        super.setDevice(baseDevice);
        return currentView;
    } // onCreateView

    @Override
    public void onStart()
    {
        super.onStart();

        // Listener subscription
        Device3 device = super.getDevice();
        if (device != null)
        {
            // Subscribes only when onCreateView bound a device, which also means a host was
            // present; onStop removes both registrations.
            chControl.addSubscription(device, this);

            chControl.addDeviceListener(this);
        }
    } // onStart

    @Override
    public void onStop()
    {
        // Clearing active here makes the callbacks that check it return early until startPlayer
        // runs again.
        super.onStop();

        Device3 device = super.getDevice();
        if (chControl != null && device != null)
        {
            chControl.removeSubscription(device, this);
            chControl.removeDeviceListener(this);
        }
        active = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Clear these for re-instantiation
        deviceIdentity = null;
        active = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Skipped without a CHControl host. If the service is not bound yet, onConnected starts the
        // player later.
        if (chControl != null && chControl.isServiceBound())
        {
            // startPlayer runs before the refresh so active is already set when scheduleRefresh
            // checks it; looping is reset so the player panel is eligible again.
            startPlayer();
            looping = false;
            scheduleRefresh();
        }
    } // onResume

    @Override
    public void onPause()
    {
        super.onPause();

        // stopPlayer runs only if the player was started; active stays true until onStop.
        if (!active)
        {
            return;
        }

        stopPlayer();
    } // onPause

    // ================================================================================
    //                              UI Callback
    // ================================================================================

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    }

    // Called when the user starts interacting with the seek bar
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Reserve progress
        seekProgress = seekBar.getProgress();
    }

    // Called when the user stops interacting with the seek bar
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Ignored while inactive or without a player, leaving the bar where the user dropped it.
        UpnpManager upnpManager = getPlayer();
        if (!active || upnpManager == null)
        {
            return;
        }

        // Seek only while playing, otherwise restore the previous progress
        boolean ended = false;
        PlayerControl.PlayState playState = upnpManager.getConnector().getState();
        // Only while playing is the drop sent to seek; when seek returns false, or in any other
        // state, the bar returns to the position saved when the drag began. Example: dragging from
        // 30 to 90 while paused ends back at 30.
        if (PlayerControl.PlayState.PLAYING.equals(playState))
        {
            ended = !upnpManager.getConnector().seek(seekBar.getProgress());
        }
        else
        {
            ended = !PlayerControl.PlayState.PLAYING.equals(playState);
        }

        if (ended)
        {
            seekBar.setProgress(seekProgress);
        }
    } // onStopTrackingTouch

    @Override
    public void refreshView()
    {
        // Each call flips looping while the device is enabled: the first sends mRefreshTask to the
        // device panel, the next lets it choose the player panel again.
        if (!active)
        {
            return;
        }
        Device3 chDevice = super.getDevice();
        if (chDevice != null && chDevice.isEnabledNow())
        {
            looping = !looping;
            scheduleRefresh();
        }
    }

    // ================================================================================
    //                              End of UI Callback
    // ================================================================================

    // ================================================================================
    //                              End of Activity Callback
    // ================================================================================
}
