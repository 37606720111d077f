/*
 * Displays and controls the playlist of a UPnP renderer that belongs to an ExtendedDevice, inside
 * a fragment created through newInstance with the device identity. In onStart the fragment
 * registers with the host for service state and subscription callbacks. Once the service is bound
 * and the renderer connected, syncWithDevice attaches it as a player listener, fills the adapter
 * and sets ready; release, onStopped, onStop and a service unbind undo parts of this and clear
 * ready. Player callbacks keep the highlighted track, its seek time and the play/pause button
 * current, and pendingSkips drops stale position reports after a track change. Button clicks and
 * the picker and saver dialogs send load, save, delete, remove and playback commands to the
 * renderer's browser helper and connector, and every playlist file write or delete holds
 * CHControl.LOCK.
 */
package ui.device;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.PlayerControl;
import com.zalvavex.android.chcontrol.upnp.PlaylistPlayer;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

import app.adapter.UpnpDeviceListAdapter;

import app.browse.task.ChangeNotifyingList;

import dialog2.ControlAlertDialog;

import device2.Device2;
import device2.ExtendedDevice;

import lifecycle.StateListener;

import playlist2.PickerListener;
import playlist2.SubscriptionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * One instance receives list clicks, button clicks, player callbacks, adapter selection changes,
 * device subscription and service state events, and dialog results. Many of these handlers return
 * early until ready is true and a renderer exists.
 */
public class RendererPlaylistFragment extends BaseDeviceFragment implements AdapterView.OnItemClickListener, View.OnClickListener, PlayerControl.PlayerListener, UpnpDeviceListAdapter.SelectionListener, SubscriptionListener, PickerListener, StateListener
{
    /**
     * Chooses which of the message area, playlist and command bar are visible; showDisplayMode
     * maps each constant to its set of visibilities.
     */
    public enum DisplayMode
    {
        NONE,       // nothing is shown
        UNPAIRED,   // "unpaired" message, no command buttons
        TEXT,       // "paired" message, only the load button
        RENDERER;   // playlist with all command buttons

        /**
         * Builds a new array of the four constants in declaration order on each call, so a caller
         * can change it without affecting other callers.
         */
        public static DisplayMode[] getAll()
        {
            return new DisplayMode[]{NONE, UNPAIRED, TEXT, RENDERER};
        }
    }

    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "v.w0";

    public LinearLayout commandsLayout;
    public LinearLayout messageLayout;
    public TextView messageText;
    public ImageView messageImage;

    public ListView playlistView;

    public ImageButton playPauseButton;
    public ImageButton stopButton;
    public ImageButton removeButton;
    public ImageButton loadButton;
    public ImageButton saveButton;
    public ImageButton selectionButton;

    public String deviceIdentity;       // Device2 identity
    public CHControl chControl;
    public UpnpDeviceListAdapter adapter;
    public ControlAlertDialog dialog;

    /**
     * True from the end of a syncWithDevice until something clears it (onStopped, onStop, onCreate
     * or a service unbind). Player callbacks, button clicks and dialog results are ignored while
     * it is false.
     */
    public boolean ready;
    /**
     * Alpha fade built in onCreateView and run on the play/pause button only while the renderer is
     * PAUSED.
     */
    public Animation blinkAnimation;

    /**
     * Created in onCreateView and used only to post and cancel scrollBarRunnable.
     */
    public Handler handler;
    /**
     * Time of the latest touch on the playlist. onItemChanged does not auto-scroll for 10 seconds
     * after it, and it is kept across recreation through the saved instance state.
     */
    public DateTime lastUsedTime;
    /**
     * Number of upcoming position reports to drop. onItemChanged raises it to 2 for a newly
     * expanded track, and onItemLoaded and onPositionChanged each use up one. A PLAYING state sets
     * it to 0, so the next report is applied.
     */
    public int pendingSkips = 2;

    /**
     * Hides the playlist scroll bar again. It is posted one second after a finger lifts and
     * cancelled when a new touch starts, so the bar shows only during a touch and shortly after
     * it.
     */
    public Runnable scrollBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (playlistView != null) {
                playlistView.setVerticalScrollBarEnabled(false);
                playlistView.invalidate();
            }
        }
    };

    /**
     * Puts the device identity in the fragment arguments under the key deviceIdentity, where
     * onCreateView reads it. Fragment arguments are kept when the framework recreates the
     * fragment.
     */
    public static RendererPlaylistFragment newInstance(String deviceIdentity) {
        RendererPlaylistFragment rpf = new RendererPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("deviceIdentity", deviceIdentity);
        rpf.setArguments(args);
        return rpf;
    }

    /**
     * Links the fragment to the renderer's current data. It registers as player listener, loads
     * the track list and current item, restores the scroll position, and then replays the
     * selection, item, play state and position callbacks so the views match the renderer. With no
     * renderer the adapter gets a null list, and only the selection and item callbacks run.
     */
    private void syncWithDevice()
    {
        UpnpManager deviceManager = this.getRenderer();
        ChangeNotifyingList list = null;
        UPNPContentItem currentItem = null;

        if(null != deviceManager)
        {
            deviceManager.getConnector().addListener(this);   // registers us to receive Player callbacks
            list = deviceManager.getBrowserHelper().getTracks();
            currentItem = deviceManager.getBrowserHelper().getCurrent();
        }

        // Needs the adapter built in onCreateView, so this must not run before a view has been
        // created.
        adapter.setItems(list);

        this.restoreListPosition();

        // Set before the callbacks below because each of them returns early while ready is false.
        ready = true;

        // this will set the button looks
        boolean hasSelection = adapter.hasSelectedItem();
        // Passing the negated flag as noSelection makes the two arguments always differ, so the
        // selection button icon and tag are always set here.
        this.onSelectionChanged(!hasSelection, hasSelection);

        // this will set the highlighted Item and display mode
        this.onItemChanged(currentItem);

        // Set after onItemChanged, which may have raised it to 2. If the renderer is PLAYING,
        // onStateChanged resets it to 0 and the position below is applied. Otherwise the
        // position below uses up this one skip.
        pendingSkips = 1;

        if(null != deviceManager)
        {
            this.onStateChanged(deviceManager.getConnector().getState());

            long position = deviceManager.getConnector().getPosition();
            long duration = deviceManager.getConnector().getDuration();
            this.onPositionChanged(position, duration);
        }
    }

    /**
     * Undoes what syncWithDevice set up. It stores the scroll position, hides the views, closes
     * every open dialog, writes the current list to the renderer's latest file when there is one,
     * and unregisters from player callbacks. It does not change ready itself; callers clear it as
     * needed.
     */
    private void release()
    {
        this.saveListPosition();

        // No renderer, or a renderer that is still connected, hides everything; only a renderer
        // that exists but is no longer connected shows the unpaired message.
        if(null == getRenderer() || getRenderer().isConnected())
        {
            this.showDisplayMode(DisplayMode.NONE);
        }
        else
        {
            this.showDisplayMode(DisplayMode.UNPAIRED);
        }

        // Both playlist dialogs are closed through their holders, so no picker or saver stays on
        // screen after release.
        PlaylistSaverDialog.DialogHolder.dismissInstance();
        PlaylistPickerDialog.PickerHolder.dismissShared();

        if(null != dialog)
        {
            dialog.dismiss();
        }
        dialog = null;

        UpnpManager deviceManager = this.getRenderer();
        if(null == deviceManager)
        {
            return;
        }

        if(getDevice5() instanceof ExtendedDevice)
        {
            File playlistFile = deviceManager.getBrowserHelper().getLatestFile();
            if(null != playlistFile)
            {
                // Writes the current list to the file returned by getLatestFile, the same call
                // onPause makes; nothing is written when that file is null.
                deviceManager.getBrowserHelper().save(playlistFile.getAbsolutePath(), false);
            }
        }

        // Counterpart of addListener in syncWithDevice.
        deviceManager.getConnector().removeListener(this);
    }

    /**
     * Reads back, through the adapter's saveState, the list state that saveListPosition passed to
     * the adapter's restoreState, and applies it to playlistView. A null value leaves the list as
     * it is.
     */
    private void restoreListPosition()
    {
        Log.i(TAG, "(" + this + ".restoreCurrentListPosition) adapter: " + adapter);
        if(null != this.adapter)
        {
            if(null != this.adapter.saveState())
            {
                playlistView.onRestoreInstanceState(this.adapter.saveState());
            }
        }
    }

    /**
     * Stores the ListView's scroll state in the adapter through its restoreState. The adapter
     * outlives release, so restoreListPosition can apply the state again on the next sync.
     */
    private void saveListPosition()
    {
        Log.i(TAG, "(" + this + ".saveCurrentListPosition) adapter: " + adapter);
        if(null != this.adapter)
        {
            this.adapter.restoreState(playlistView.onSaveInstanceState());
        }
    }

    /**
     * Display a dialog which shows available saved playlists to the user.
     */
    public final void loadPlaylist()
    {
        // Lists the files in the renderer's playlist directory that pass PLF_FILTER, removes the
        // extension from each name, and hands the names to the shared picker with this fragment as
        // listener; the user's choice comes back in onPlaylistAction. A directory with no matching
        // files gives a toast, and a null directory does nothing.
        UpnpManager renderer = getRenderer();
        if((!ready) || (renderer == null))
        {
            return;
        }

        final File playlistDir = renderer.getBrowserHelper().getPlaylistDir();
        final String extension = PlaylistPlayer.getFileExtension();
        // The $ anchors the extension as a regular expression, so replaceFirst removes it only at
        // the end of a name: a title followed by the extension becomes just the title.
        final String cleaner = extension + "$";
        if(null != playlistDir)
        {
            // File.list returns null when the directory cannot be read. That case takes the same
            // toast path as an empty result.
            final String[] fileNames = playlistDir.list(PlaylistPlayer.PLF_FILTER);
            if(null != fileNames && fileNames.length != 0)
            {
                ArrayList<String> fileNameList = new ArrayList<String>(fileNames.length);
                for(String fileName : fileNames)
                {
                    fileNameList.add(fileName.replaceFirst(cleaner, ""));
                }

                // Returns at once so the toast below shows only when no names were found.
                PlaylistPickerDialog.PickerHolder.showPicker(chControl, fileNameList, this);
                return;
            }

            Toast.makeText(chControl, "No local playlist found.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the saver dialog with the names of the existing playlists, without extension, and the
     * result arrives in onPlaylistAction. An empty queue gives a toast instead. A null directory
     * or null file listing shows nothing, while an empty directory still opens the dialog with an
     * empty name list.
     */
    public final void savePlaylist()
    {
        final UpnpManager renderer = this.getRenderer();

        if((!ready) || (null == renderer))
        {
            return;
        }

        // adapter is assigned only in onCreateView, so this covers calls made before a view
        // exists.
        if(null == adapter)
        {
            return;
        }

        if(adapter.getCount() == 0)
        {
            Toast.makeText(this.chControl, "Nothing to save.", Toast.LENGTH_LONG).show();
            return;
        }

        // display a dialog which shows available playlists
        final File playlistDir = renderer.getBrowserHelper().getPlaylistDir();
        final String extension = PlaylistPlayer.getFileExtension();
        final String cleaner = extension + "$";
        if(null != playlistDir)
        {
            final String fileNames[] = playlistDir.list(PlaylistPlayer.PLF_FILTER);
            if(null != fileNames)
            {
                for(int i = 0; i < fileNames.length; i++)
                {
                    // Removes the extension in place in the array from list, before the array is
                    // copied into the list for the dialog.
                    fileNames[i] = fileNames[i].replaceFirst(cleaner, "");
                }

                PlaylistSaverDialog.DialogHolder.showInstance(chControl, new ArrayList<>(Arrays.asList(fileNames)), this);
            }
        }
    }

    /**
     * Sets the visibility of the message area, playlist and command bar for the given mode.
     * loadButton is never hidden here, so it shows whenever the command bar does, in TEXT and
     * RENDERER. RENDERER makes the other five buttons visible again after TEXT has hidden them.
     * All views are used directly, so this must only run after onCreateView has found them.
     */
    public final void showDisplayMode(DisplayMode displayMode)
    {
        switch(displayMode)
        {
            case NONE:
                messageLayout.setVisibility(View.GONE);
                playlistView.setVisibility(View.GONE);
                commandsLayout.setVisibility(View.GONE);
                break;

            // Only the message text changes between UNPAIRED and TEXT; the image set in
            // onCreateView stays.
            case UNPAIRED:
                messageText.setText(R.string.upnpPlaylistUnpairedMessage);

                messageLayout.setVisibility(View.VISIBLE);
                playlistView.setVisibility(View.GONE);
                commandsLayout.setVisibility(View.GONE);
                break;

            case TEXT:
                messageText.setText(R.string.upnpPlaylistPairedMessage);

                messageLayout.setVisibility(View.VISIBLE);
                playlistView.setVisibility(View.GONE);
                commandsLayout.setVisibility(View.VISIBLE);

                playPauseButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                selectionButton.setVisibility(View.GONE);
                break;

            case RENDERER:
                messageLayout.setVisibility(View.GONE);
                playlistView.setVisibility(View.VISIBLE);
                commandsLayout.setVisibility(View.VISIBLE);

                playPauseButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                selectionButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void refreshView()
    {
        // NOOP
    }

    /**
     * Service state callback registered in onStart. It ignores the state argument and checks only
     * whether the service is bound. A bound service with a connected renderer triggers a sync
     * while not ready, and an unbound service while ready releases the renderer and clears ready.
     * Other cases, such as bound with no connected renderer, wait for the next change.
     */
    @Override
    public void onStateChanged(Object source, StateListener.State state)
    {
        if(!ready && chControl.isServiceBound())
        {
            if((null != getRenderer()) && getRenderer().isConnected())
            {
                this.syncWithDevice();
            }
        }
        else if(ready && !chControl.isServiceBound())
        {
            this.release();
            ready = false;
        }
    }

    /**
     * Releases the renderer link and clears ready, but only when synced, so a second call after a
     * release does nothing.
     */
    @Override
    public void onStopped()
    {
        if(!ready)
        {
            return;
        }
        this.release();
        ready = false;
    }

    /**
     * Resyncs when the host service is bound. Unlike onResume it does not check that the renderer
     * exists or is connected; syncWithDevice copes with a missing renderer by loading a null list.
     */
    @Override
    public void onStarted()
    {
        if(null != chControl && chControl.isServiceBound())
        {
            this.syncWithDevice();
        }
    }

    /**
     * Called by the adapter when its selection changes, and directly from syncWithDevice. When the
     * two flags differ, the selection button switches between a select-all icon with a null tag
     * and an unselect-all icon tagged TRUE; onClick and onItemClick read that tag. It then picks
     * the mode: UNPAIRED without a renderer, RENDERER for a non-empty list, TEXT otherwise.
     */
    @Override
    public void onSelectionChanged(boolean noSelection, boolean hasSelection)
    {
        if(null == chControl || null == selectionButton)
        {
            return;
        }

        if(noSelection != hasSelection)
        {
            if(hasSelection)
            {
                selectionButton.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.playlist_unselect_all));
                selectionButton.setTag(Boolean.TRUE);
            }
            else
            {
                selectionButton.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.playlist_select_all));
                selectionButton.setTag(null);
            }
        }

        if(null == getRenderer())
        {
            this.showDisplayMode(RendererPlaylistFragment.DisplayMode.UNPAIRED);
            return;
        }

        // Relies on adapter being non-null; it is created in the same onCreateView step as
        // selectionButton, which was checked above.
        if(adapter.getCount() > 0)
        {
            this.showDisplayMode(RendererPlaylistFragment.DisplayMode.RENDERER);
            return;
        }

        this.showDisplayMode(RendererPlaylistFragment.DisplayMode.TEXT);
    }

    /**
     * Ignores the loaded item and only uses up one pending skip; the counter never goes below 0
     * here.
     */
    @Override
    public void onItemLoaded(UPNPContentItem loadedItem)
    {
        // consume one of the pending position updates to skip
        if(pendingSkips > 0)
        {
            pendingSkips--;
        }
    }

    /**
     * Marks the renderer's current item by expanding it and collapsing every other entry, then
     * shows RENDERER for a non-empty list or TEXT for an empty one; before a sync or without a
     * renderer it shows UNPAIRED. syncWithDevice and setUserVisibleHint also call it with the
     * browser helper's current item, which may be null; a null item only resets the seek display.
     */
    @Override
    public void onItemChanged(UPNPContentItem contentItem)
    {
        UpnpManager renderer = this.getRenderer();

        if(!ready || renderer == null)
        {
            this.showDisplayMode(RendererPlaylistFragment.DisplayMode.UNPAIRED);
            return;
        }

        // find the index of the item in the list and collapse all items
        UPNPContentItem item;
        // Stays -1 when the item is not in the list, which turns off scrolling below.
        int scrollPosition = -1;
        boolean wasExpanded = false;
        for(int i = 0; i < adapter.getCount(); i++)
        {
            if(null == adapter.getItem(i))
            {
                continue;
            }

            item = (UPNPContentItem) adapter.getItem(i);
            // Entries match by isSameInstance, not by reference. wasExpanded is read before the
            // entry is collapsed, so it holds the state from before this call; if several entries
            // match, the last one decides.
            if((item.isSameInstance(contentItem)))
            {
                wasExpanded = item.isExpanded();
                scrollPosition = i;
            }
            item.setExpanded(false);
        }

        // The collapse loop above runs for every entry, so an empty list skips straight to TEXT
        // with the seek display reset.
        if(adapter.getCount() > 0)
        {
            if(contentItem != null)
            {
                contentItem.setExpanded(true);
                // Only a track that was not already expanded resets the seek display and the skip
                // counter, so a repeated callback for the same track leaves both as they are.
                if(!wasExpanded)
                {
                    pendingSkips = 2;
                    adapter.updateSeekMillis(contentItem);
                }
                adapter.notifyDataSetChanged();
                if(scrollPosition >= 0)
                {
                    // Auto-scroll runs only when the list has not been touched in the last 10000
                    // ms. A touch 4 s before the change leaves the list where the user put it,
                    // while a touch 11 s before lets it scroll.
                    if((lastUsedTime == null) || lastUsedTime.isBefore(new DateTime().getMillis() - 10000L))
                    {
                        // Scrolls so the item sits 50 pixels below the top of the list.
                        playlistView.smoothScrollToPositionFromTop(scrollPosition, 50);
                    }
                }
            }
            else
            {
                adapter.resetSeek();
            }

            showDisplayMode(DisplayMode.RENDERER);
            return;
        }

        adapter.resetSeek();
        this.showDisplayMode(DisplayMode.TEXT);
    }

    /**
     * Applies a playback position to the adapter's seek display unless skips are pending; in that
     * case the report is dropped and one skip is used up. With pendingSkips at 2 after a track
     * change, the next two reports are dropped and the third is shown, unless onItemLoaded or a
     * PLAYING state lowers the counter sooner. The list is redrawn in both cases.
     */
    @Override
    public void onPositionChanged(long position, long duration)
    {
        UpnpManager renderer = this.getRenderer();

        if(!ready || renderer == null)
        {
            return;
        }

        // ignore position updates while skips are pending
        if(pendingSkips <= 0)
        {
            adapter.setStartTime(position, duration);
        }
        else
        {
            pendingSkips--;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Updates the play/pause button for the renderer state: a play icon for STOPPED and PAUSED,
     * blinking for PAUSED, and a pause icon for PLAYING.
     */
    @Override
    public void onStateChanged(PlayerControl.PlayState state)
    {
        UpnpManager renderer = this.getRenderer();

        if(null == chControl || !ready || renderer == null || state == null)
        {
            return;
        }

        // Cleared first so the PAUSED blink stops on any later state, including STOPPED and
        // unknown ones.
        playPauseButton.clearAnimation();
        switch(state)
        {
            case STOPPED:
                playPauseButton.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.ch_player_play));
                break;
            case PAUSED:
                playPauseButton.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.ch_player_play));
                playPauseButton.startAnimation(blinkAnimation);
                break;
            case PLAYING:
                // Playback has started, so the next position report is shown at once instead of
                // being dropped.
                pendingSkips = 0;
                playPauseButton.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.ch_player_pause));
                break;
            default:
                Log.w(TAG, "(" + this + ".onStateChange) dunno what to do with this state");
        }
    }

    /**
     * Result callback of the picker and saver dialogs; selectedFile is resolved to a file by the
     * browser helper. For the picker, status 0 and 1 load the file with false and true as second
     * argument, and 4 asks before deleting it. For the saver, 1 saves with true, 2 saves with
     * false (asking first if the file exists), and 4 asks before deleting. Other statuses and
     * callers do nothing, and each save or delete calls BackupManager.dataChanged.
     */
    @Override
    public void onPlaylistAction(Object caller, String selectedFile, int status)
    {
        // NOTE: "selectedFile" is a file name without extension.

        Log.i(TAG, "(" + this + ".onPlaylistNameAction) name: '" + selectedFile + "', action: " + status);

        UpnpManager renderer = this.getRenderer();

        // A call before sync, or a null or empty name, is ignored; a null result from
        // getPlaylistFile below is ignored as well.
        if(!ready || renderer == null || selectedFile == null || selectedFile.equals(""))
        {
            return;
        }
        File playlistFile = renderer.getBrowserHelper().getPlaylistFile(selectedFile);
        if(null == playlistFile)
        {
            return;
        }

        // load or delete a playlist
        if(caller instanceof PlaylistPickerDialog)
        {
            // This local dialog shadows the field of the same name. Inside the listeners below,
            // dialog means the picker, while this.dialog outside them holds the confirmation.
            final PlaylistPickerDialog dialog = (PlaylistPickerDialog) caller;
            final String name = selectedFile;
            if(status == 0)
            {
                synchronized(CHControl.LOCK)
                {
                    renderer.getBrowserHelper().load(playlistFile.getAbsolutePath(), false);
                }
            }
            else if (status == 1)
            {
                synchronized(CHControl.LOCK)
                {
                    renderer.getBrowserHelper().load(playlistFile.getAbsolutePath(), true);
                }
            }
            else if(status == 4)
            {
                // Only one confirmation is kept in the field; an older one is closed before it is
                // replaced.
                if(this.dialog != null)
                {
                    this.dialog.dismiss();
                }
                this.dialog = new ControlAlertDialog
                        .Builder(chControl)
                        .setTitle("Delete local playlist")
                        .setMessage(String.format(Locale.US, "Are you sure to delete the local playlist '%s'?", name))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Deletes the file only if it still exists, then removes the name
                                // from the picker so it is no longer offered.
                                synchronized(CHControl.LOCK)
                                {
                                    // delete the playlist
                                    if(playlistFile.exists())
                                    {
                                        playlistFile.delete();
                                    }

                                    // remove the entry
                                    dialog.removeEntry(name);

                                    // notify the BackupManager
                                    BackupManager backupManager = new BackupManager(chControl);
                                    backupManager.dataChanged();
                                }
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            // Returning true consumes both the down and up events of a volume key,
                            // and dismissal happens on key down only. Other keys return false and
                            // get the dialog's normal handling.
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
                            {
                                // the volume keys close both dialogs
                                if(keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                                {
                                    return false;
                                }
                                if(event.getAction() == KeyEvent.ACTION_DOWN)
                                {
                                    dialogInterface.dismiss();
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        })
                        .showDialog();
            }
        }

        // SAVE/REPLACE/DELETE playlist
        else if(caller instanceof PlaylistSaverDialog)
        {
            // Again shadows the field; here dialog is the saver dialog.
            final PlaylistSaverDialog dialog = (PlaylistSaverDialog) caller;
            final String name = selectedFile;

            if (status == 1)
            {
                synchronized(CHControl.LOCK)
                {
                    // Status 1 saves at once with true and asks for no confirmation.
                    renderer.getBrowserHelper().save(playlistFile.getAbsolutePath(), true);
                }

                // notify the BackupManager
                BackupManager backupManager = new BackupManager(chControl);
                backupManager.dataChanged();
            }
            else if (status == 2)
            {
                if(!playlistFile.exists())
                {
                    // no confirmation needed for a new file
                    synchronized(CHControl.LOCK)
                    {
                        renderer.getBrowserHelper().save(playlistFile.getAbsolutePath(), false);

                        // notify the BackupManager
                        BackupManager backupManager = new BackupManager(chControl);
                        backupManager.dataChanged();
                    }
                    return;
                }

                // ask before replacing an existing file
                if(this.dialog != null)
                {
                    this.dialog.dismiss();
                }
                // The replace confirmation writes only when the user agrees; the negative button
                // closes it and leaves the existing file unchanged.
                this.dialog = new ControlAlertDialog
                        .Builder(chControl)
                        .setTitle("Replace local playlist")
                        .setIconId(android.R.drawable.ic_dialog_alert)
                        .setMessage(String.format(Locale.US, "Are you sure to replace the local playlist '%s'?", name))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                synchronized(CHControl.LOCK)
                                {
                                    renderer.getBrowserHelper().save(playlistFile.getAbsolutePath(), false);
                                }

                                // notify the BackupManager
                                BackupManager backupManager = new BackupManager(chControl);
                                backupManager.dataChanged();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
                            {
                                // the volume keys close both dialogs
                                if(keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                                {
                                    return false;
                                }
                                if(event.getAction() == KeyEvent.ACTION_DOWN)
                                {
                                    dialogInterface.dismiss();
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        })
                        .showDialog();
            }
            else if (status == 4)
            {
                // Same delete flow as for the picker, but the name is removed from the saver
                // through removeItem.
                if(this.dialog != null)
                {
                    this.dialog.dismiss();
                }
                this.dialog = new ControlAlertDialog
                        .Builder(chControl)
                        .setTitle("Delete local playlist")
                        .setIconId(android.R.drawable.ic_dialog_alert)
                        .setMessage(String.format(Locale.US,
                                "Are you sure to delete the local playlist '%s'?", name))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                synchronized(CHControl.LOCK)
                                {
                                    // delete the playlist
                                    if(playlistFile.exists())
                                    {
                                        playlistFile.delete();
                                    }

                                    // remove the entry
                                    dialog.removeItem(name);

                                    // notify the BackupManager
                                    BackupManager backupManager = new BackupManager(chControl);
                                    backupManager.dataChanged();
                                }
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
                            {
                                // the volume keys close both dialogs
                                if(keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                                {
                                    return false;
                                }
                                if(event.getAction() == KeyEvent.ACTION_DOWN)
                                {
                                    dialogInterface.dismiss();
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        })
                        .showDialog();
            }
        }

    }

    /**
     * Handles the command bar buttons by view id. The play state is read once up front and used
     * only by the play/pause branch.
     */
    @Override
    public void onClick(View v)
    {
        UpnpManager renderer = this.getRenderer();

        if (!ready || renderer == null)
        {
            return;
        }

        final PlayerControl.PlayState playState = renderer.getConnector().getState();

        switch (v.getId())
        {
            case R.id.upnpPlaylistButtonLoad: // load a playlist
            {
                this.loadPlaylist();
                break;
            }
            case R.id.upnpPlaylistButtonPlayPause:
            {
                // STOPPED starts the current or first track, PAUSED resumes and PLAYING pauses.
                // Any other state, null included, pauses.
                if(PlayerControl.PlayState.STOPPED.equals(playState))
                {
                    renderer.getBrowserHelper().selectCurrentOrFirstAndPlay(true);
                    break;
                }
                else if(PlayerControl.PlayState.PAUSED.equals(playState))
                {
                    renderer.getConnector().resume();
                    break;
                }
                else if(PlayerControl.PlayState.PLAYING.equals(playState))
                {
                    renderer.getConnector().pausePlayback();
                    break;
                }

                renderer.getConnector().pause();
                break;
            }
            // With nothing selected the button clears the whole queue after a confirmation; with a
            // selection it removes at once the tracks returned by getTracksByType(NONE).
            case R.id.upnpPlaylistButtonRemove: // remove selected songs or clear all at once
            {
                if (!adapter.hasSelectedItem())
                {
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                    dialog = new ControlAlertDialog
                            .Builder(chControl)
                            .setTitle("Delete tracks")
                            .setIconId(android.R.drawable.ic_dialog_alert)
                            .setMessage("Are you sure you want to remove all tracks from the queue?")
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // Rechecks ready and the renderer because either may have changed
                                // while the confirmation was open; the parameter here shadows the
                                // dialog field.
                                public void onClick(DialogInterface dialog, int which) {
                                    final UpnpManager renderer = getRenderer();

                                    if (!ready || renderer == null) {
                                        return;
                                    }

                                    // The confirmed clear-all is done by the browser helper's stop
                                    // call.
                                    renderer.getBrowserHelper().stop();
                                }
                            })
                            .showDialog();
                    break;
                }

                ChangeNotifyingList markedItems = renderer.getBrowserHelper().getTracksByType(UPNPContentItem.IDType.NONE);
                if(markedItems.size() > 0)
                {
                    renderer.getBrowserHelper().removeTracks(markedItems);
                    break;
                }

                Toast.makeText(chControl, "Nothing to save.", Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.upnpPlaylistButtonSave: // save the current playlist as a name
            {
                this.savePlaylist();
                break;
            }
            case R.id.upnpPlaylistButtonSelection: // select or de-select all songs
            {
                if(null == adapter)
                {
                    break;
                }

                // A non-null tag means the button currently offers unselect-all (set in
                // onSelectionChanged), so it deselects; otherwise it selects every item.
                if(selectionButton.getTag() != null)
                {
                    adapter.deselectAll();
                }
                else
                {
                    adapter.selectAll();
                }
                break;
            }
            case R.id.upnpPlaylistButtonStop:
            {
                renderer.getConnector().stop();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keeps the host only when it is a CHControl. Any other host leaves chControl null, and
     * onCreateView then builds no view.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        chControl = null;

        if(context instanceof CHControl)
        {
            chControl = (CHControl) context;
        }
    }

    /**
     * Resets per-instance state and restores lastUsedTime, so the 10-second no-scroll window after
     * a touch carries over when the fragment is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.deviceIdentity = null;
        this.dialog = null;
        this.lastUsedTime = null;

        if (savedInstanceState != null)
        {
            long savedTime = savedInstanceState.getLong("viewLastUsedTime");
            // getLong returns 0 for a missing key, and onSaveInstanceState writes the key only
            // after a touch, so 0 means no stored time.
            if (savedTime != 0) {
                this.lastUsedTime = new DateTime(savedTime);
            }
        }

        this.ready = false;
    }

    /**
     * Builds the view only when the host is a CHControl and the identity in the arguments resolves
     * to an ExtendedDevice. Otherwise it returns null and stores a null device, so getRenderer
     * returns null everywhere. When the view is built, all buttons and list clicks go to this
     * fragment, and the blink animation and self-hiding scroll bar are set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;

        // Cleared first so a view that cannot be built keeps no identity from an earlier
        // inflation.
        deviceIdentity = null;
        Device2 device = null;

        if((chControl != null) && (getArguments() != null))
        {
            String identity = getArguments().getString("deviceIdentity");
            // Resolves the identity stored by newInstance; the identity is kept only if it belongs
            // to an ExtendedDevice.
            Device2 candidate = BaseDeviceFragment.findDevice(this.chControl, identity);

            if(candidate instanceof ExtendedDevice)
            {
                this.deviceIdentity = identity;

                // populate the View with device layout
                view = LayoutInflater
                        .from(this.getActivity())
                        .inflate(R.layout.device_renderer_playlist_fragment, container, false);

                // get all UI stuff
                commandsLayout = (LinearLayout) view.findViewById(R.id.upnpPlaylistLayoutCommands);
                messageLayout = (LinearLayout) view.findViewById(R.id.upnpPlaylistLayoutMessage);
                messageText = (TextView) view.findViewById(R.id.messageTextView);
                messageImage = (ImageView) view.findViewById(R.id.messageImageView);
                playlistView = (ListView) view.findViewById(R.id.upnpPlaylistListView);

                playPauseButton = (ImageButton) view.findViewById(R.id.upnpPlaylistButtonPlayPause);
                stopButton = (ImageButton) view.findViewById(R.id.upnpPlaylistButtonStop);
                removeButton = (ImageButton) view.findViewById(R.id.upnpPlaylistButtonRemove);
                loadButton = (ImageButton) view.findViewById(R.id.upnpPlaylistButtonLoad);
                saveButton = (ImageButton) view.findViewById(R.id.upnpPlaylistButtonSave);
                selectionButton = (ImageButton) view.findViewById(R.id.upnpPlaylistButtonSelection);

                // create the playlist adapter
                this.adapter = new UpnpDeviceListAdapter(chControl);
                this.adapter.setSelectionListener(this);

                // Starts in the unpaired look, with the playlist hidden, until the first sync
                // picks a display mode.
                this.messageText.setText(R.string.upnpPlaylistUnpairedMessage);
                this.messageImage.setImageResource(R.drawable.message_information_mark);
                this.messageImage.setVisibility(View.VISIBLE);

                this.playlistView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                this.playlistView.setOnItemClickListener(this);
                this.playlistView.setAdapter(this.adapter);
                this.playlistView.setVisibility(View.GONE);

                this.playPauseButton.setOnClickListener(this);
                this.stopButton.setOnClickListener(this);
                this.removeButton.setOnClickListener(this);
                this.loadButton.setOnClickListener(this);
                this.saveButton.setOnClickListener(this);
                this.selectionButton.setOnClickListener(this);

                // Fades from fully opaque to invisible in 500 ms; with REVERSE and INFINITE it
                // fades back again, giving one blink per second until the animation is cleared.
                this.blinkAnimation = new AlphaAnimation(1, 0);
                this.blinkAnimation.setDuration(500);
                this.blinkAnimation.setInterpolator(new LinearInterpolator());
                this.blinkAnimation.setRepeatCount(Animation.INFINITE);
                this.blinkAnimation.setRepeatMode(Animation.REVERSE);

                handler = new Handler();

                // Fading is turned off and the bar starts hidden; the touch listener below shows
                // it during a touch, and scrollBarRunnable hides it again.
                this.playlistView.setScrollbarFadingEnabled(false);
                this.playlistView.setVerticalScrollBarEnabled(false);
                this.playlistView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Every touch event, not only taps, refreshes the time that holds back
                        // auto-scrolling in onItemChanged.
                        lastUsedTime = new DateTime();

                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            v.setVerticalScrollBarEnabled(true);
                            // Cancels a pending hide from an earlier lift so the bar does not
                            // vanish during this touch.
                            handler.removeCallbacks(scrollBarRunnable);
                        }

                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            handler.postDelayed(scrollBarRunnable, 1000);
                        }

                        // Returning false leaves scrolling and item clicks to the ListView.
                        return false;
                    }
                });

                device = candidate;
            }
        }
        // Called on both paths; when the lookup failed, device is still null here, so getRenderer
        // returns null.
        super.setDevice(device);
        return view;
    }

    /**
     * Drops the host reference. Methods that check chControl for null, such as onSelectionChanged
     * and onStateChanged(PlayState), then return early.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        chControl = null;
    }

    /**
     * In selection mode, marked by a non-null tag on the selection button, a tap toggles the
     * selection of that row. Otherwise a tap on a playlist row plays that track through the
     * browser helper.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        UpnpManager renderer = this.getRenderer();

        if (!ready || renderer == null)
        {
            return;
        }

        if ((selectionButton != null) && (selectionButton.getTag() != null))
        {
            if ((parent.getAdapter() instanceof UpnpDeviceListAdapter))
            {
                UpnpDeviceListAdapter adapter = (UpnpDeviceListAdapter) parent.getAdapter();
                adapter.toggleItemAt(position);
            }
            return;
        }

        if(parent != null)
        {
            if(parent.getId() == R.id.upnpPlaylistListView)
            {
                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof UPNPContentItem)
                {
                    renderer.getBrowserHelper().selectTrackAndPlay((UPNPContentItem) obj, true);
                }
            }
        }
    }

    /**
     * Stores the scroll position, writes the current list to its latest file, closes all dialogs
     * and releases the renderer link. ready is not cleared here, and onResume resyncs directly
     * when the renderer is still connected.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if(!ready)
        {
            return;
        }

        this.saveListPosition();

        if(getDevice5() instanceof ExtendedDevice)
        {
            UpnpManager renderer = this.getRenderer();

            if(null != renderer)
            {
                File playlistFile = renderer.getBrowserHelper().getLatestFile();
                if(null != playlistFile)
                {
                    renderer.getBrowserHelper().save(playlistFile.getAbsolutePath(), false);
                }
            }
        }

        PlaylistSaverDialog.DialogHolder.dismissInstance();
        PlaylistPickerDialog.PickerHolder.dismissShared();

        if(null != dialog)
        {
            dialog.dismiss();
        }
        dialog = null;

        this.release();
    }

    /**
     * Resyncs only when the service is bound and the renderer exists and is connected. Otherwise
     * the views keep the mode that release left, until a service state change or onStarted syncs.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (chControl.isServiceBound() && getRenderer() != null && getRenderer().isConnected())
        {
            this.syncWithDevice();
        }
    }

    /**
     * Stores the last touch time only when there is one, which matches the 0 check in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (lastUsedTime != null) {
            outState.putLong("viewLastUsedTime", lastUsedTime.getMillis());
        }
    }

    /**
     * Registers with the host for service state changes and for the device subscription, only when
     * the device is an ExtendedDevice; onStop removes both.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Device2 device = getDevice5();
        if(device instanceof ExtendedDevice)
        {
            // get notified about the state of the service
            this.chControl.addStateListener(this);

            // subscribe to the device
            this.chControl.addSubscription(device, this);
        }
    }

    /**
     * Unregisters both listeners. Unlike onStart it does not check the device type, and it needs
     * chControl, which onDetach clears.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        Device2 device = getDevice5();
        if(null != device && null != chControl)
        {
            chControl.removeStateListener(this);
            chControl.removeSubscription(device, this);
        }
        // Cleared so the next bound service state change or onStarted resyncs.
        ready = false;
    }

    /**
     * When the fragment becomes visible, runs onItemChanged again with the current item so the
     * highlight and scroll position match playback. Before a sync, onItemChanged shows UNPAIRED
     * instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        UpnpManager deviceManager = this.getRenderer();
        if(isVisibleToUser && (null != deviceManager))
        {
            this.onItemChanged(deviceManager.getBrowserHelper().getCurrent());
        }
    }

    /**
     * @return the {@link UpnpManager} of the device shown in this fragment, or null.
     */
    private UpnpManager getRenderer()
    {
        UpnpManager deviceManager = null;
        Device2 device = getDevice5();
        // Only an ExtendedDevice provides a UPnP device. Any other device, or none, yields null,
        // which callers treat as no renderer.
        if(device instanceof ExtendedDevice)
        {
            deviceManager = ((ExtendedDevice) device).getUpnpDevice();
        }
        return deviceManager;
    }
}
