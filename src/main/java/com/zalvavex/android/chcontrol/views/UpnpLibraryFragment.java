/*
 * Drives a media-library browser for one renderer device. It starts at a list of media servers and
 * goes down into their containers, albums, artists, playlists, searches and Torlenia radio or feed
 * containers, and it can queue tracks to the renderer. Navigation goes through the renderer's
 * cache: a tap pushes an entry, and showNode decides whether to browse it, reset or redraw. The
 * browse controller answers through onContentChanged, which sets the current node and calls
 * updateContentView and updateHeaderDetails. Those two pick an adapter and a header from the
 * node's DIDL type and end in applyHeaderState. The isActive flag gates most callbacks, and each
 * ContentItemList carries its own scroll position.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;
import com.zalvavex.android.chcontrol.torlenia.TorleniaFormDialog;
import com.zalvavex.android.chcontrol.torlenia.TorleniaItem;
import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.services.chInterconnector.ChDeviceRegistryListener;
import com.zalvavex.android.chcontrol.upnp.BrowseController;
import com.zalvavex.android.chcontrol.upnp.BrowseController.BrowseListener.NotifyAction;
import com.zalvavex.android.chcontrol.upnp.BrowseController.BrowseListener.NotifyType;
import com.zalvavex.android.chcontrol.upnp.ContentItemList;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;
import com.zalvavex.android.chcontrol.upnp.DeviceList;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;
import org.jupnp.support.model.DIDLAttribute;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.item.MusicTrack;

import app.adapter.UpnpAlbumTrackAdapter;
import app.adapter.UpnpDeviceGridAdapter;
import app.adapter.UpnpDeviceListAdapter2;
import adapters.UpnpServerListAdapter;
import evrorex.TorleniaDetailedFeedContainer;
import evrorex.TorleniaFeedContainer;
import evrorex.TorleniaRadioContainer;
import torlenia.ActionProperty;
import torlenia.TorleniaDevice;
import torlenia.AlbumUriProperty;
import torlenia.ArtistDiscographyUriProperty;
import torlenia.BandwidthSettingsDialog;
import torlenia.LoginService;
import torlenia.NamedLink;
import torlenia.SortingCriteria;
import torlenia.SortingProperty;
import ui.device.ResultCallback;
import ui.device.BaseDeviceFragment;
import app.cache.CachedBitmap;
import app.browse.task.ArtistContainer;
import app.browse.task.Duration;
import app.browse.task.SearchContainer;
import app.browse.task.ValueNode;
import device2.Device2;
import device2.ExtendedDevice;
import dialog2.ControlDialog;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.image.ItemListAdapter;
import lifecycle.StateListener;
import playlist2.ContentListener;
import app.player.config.Settings;
import uk.co.senab.bitmapcache.CacheableImageView;

public class UpnpLibraryFragment extends BaseDeviceFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, BrowseController.BrowseListener, ImageLoader.LoadCallback, View.OnFocusChangeListener,
        ContentListener, View.OnLongClickListener, TrackPickerDialog.Listener, StateListener, AdapterView.OnItemLongClickListener, ItemsPopup.PopupListener, SearchView.OnQueryTextListener {

    /**
     * Header layouts that applyHeaderState can show. NONE hides the header and both lists.
     * HEADER_SMALL shows only the large title. HEADER_MEDIUM adds the medium text and the three
     * small texts. SERVERS is the small header over the server list, with the refresh and add
     * buttons.
     */
    public enum HeaderType {
        NONE,
        HEADER_SMALL,
        HEADER_MEDIUM,
        SERVERS;

        /**
         * Returns a new array on each call, so a caller may change it without touching the
         * constants.
         */
        public static HeaderType[] getAll() {
            return new HeaderType[]{NONE, HEADER_SMALL, HEADER_MEDIUM, SERVERS};
        }
    }

    public static final String TAG = "com.zalvavex.android.chcontrol.views.h0";
    public ImageButton sortButton;
    public SearchView searchView;
    public ImageButton searchCancelButton;
    public Button addButton;
    public UpnpServerListAdapter serversAdapter;
    /**
     * Adapter for ordinary browse results. itemAdapter has the same class but is a separate
     * instance, kept for Torlenia radio and feed containers, so each of the two holds its own
     * items.
     */
    public UpnpDeviceListAdapter2 listAdapter;
    public UpnpDeviceGridAdapter gridAdapter;
    /**
     * Holds the tracks of a MusicAlbum. onItemLongClick compares the active adapter with this
     * instance by identity, so that the open-album option is left out while an album is open.
     */
    public UpnpAlbumTrackAdapter albumAdapter;
    public UpnpDeviceListAdapter2 itemAdapter;
    /**
     * True when the media-server list has no entries. While it is true, applyHeaderState shows the
     * message layout instead of any header, whatever layout is asked for. It is recomputed when
     * the server list changes or browsing is restored, and onStart resets it to false.
     */
    public boolean isEmpty;
    /**
     * True while the grid (tiles) is shown, not the list. It is loaded from isLibraryShowTiles,
     * stored back with setLibraryShowTiles, and set true when the display button switches to the
     * grid.
     */
    public boolean isListMode;
    /**
     * Host activity. onAttach sets it only when the context is a CHControl, and onDetach clears
     * it. Most methods dereference it without a null check, so they rely on running between those
     * two points.
     */
    public CHControl chControl;
    /**
     * Set in onCreateView only when the argument resolves to an ExtendedDevice. Otherwise it stays
     * null and no view is created.
     */
    public String deviceIdentity;
    /**
     * Gate for callbacks. It is set true at the end of restoreBrowseState and cleared by onStop or
     * when the service unbinds. Browse events, clicks, searches and popup choices that arrive
     * while it is false are ignored.
     */
    public boolean isActive;
    public ViewGroup messageLayout;
    public TextView messageTextView;
    public ImageView messageImageView;
    public ViewGroup headerLayout;
    public CacheableImageView headerBackImage;
    public ProgressBar headerProgressBar;
    public TextView headerTextLarge;
    public TextView headerTextMedium;
    public TextView headerTextSmallLeft;
    public TextView headerTextSmallCenter;
    public TextView headerTextSmallRight;
    public ListView listView;
    public GridView gridView;
    public CacheableImageView coverImage;
    public ImageButton refreshButton;
    public ImageButton enqueueButton;
    public ImageButton playButton;
    public ImageButton displayButton;
    public ImageButton infoButton;
    public Pattern httpUrlPattern = Pattern.compile("^http://\\S*:\\d*/");
    /**
     * Runs posted work on the main thread, where views may be touched. It is used for the delayed
     * display of the header progress bar.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Makes the header progress bar match the back image's visibility. It is posted with a 2000 ms
     * delay when a browse starts, and any notification other than START or FIRST removes it. A
     * browse that finishes within two seconds therefore never shows the bar.
     */
    public Runnable syncVisibilityRunnable = new Runnable() {
        @Override
        public void run() {
            getHeaderProgressBar(UpnpLibraryFragment.this).setVisibility(getHeaderBackImage(UpnpLibraryFragment.this).getVisibility());
        }
    };

    /**
     * Static accessors such as this one let the anonymous dialog and image callbacks below reach
     * the fragment's fields through UpnpLibraryFragment.this.
     */
    public static CHControl getControl(UpnpLibraryFragment paramFragment) {
        return paramFragment.chControl;
    }

    public static boolean isActive(UpnpLibraryFragment paramFragment) {
        return paramFragment.isActive;
    }

    public static void refreshTorleniaAccount(UpnpLibraryFragment paramFragment, TorleniaDevice paramTorleniaDevice) {
        paramFragment.refreshTorlenia(paramTorleniaDevice);
    }

    public static Handler getHandler(UpnpLibraryFragment paramFragment) {
        return paramFragment.handler;
    }

    /**
     * Used by the login dialogs' result callbacks to re-open the node after an account change.
     * Refresh is passed so that the node is browsed again.
     */
    public static void browseNode(UpnpLibraryFragment paramFragment, ValueNode paramValueNode, boolean paramBoolean) {
        paramFragment.showNode(paramValueNode, paramBoolean);
    }

    public static CacheableImageView getHeaderBackImage(UpnpLibraryFragment paramFragment) {
        return paramFragment.headerBackImage;
    }

    public static ProgressBar getHeaderProgressBar(UpnpLibraryFragment paramFragment) {
        return paramFragment.headerProgressBar;
    }

    /**
     * Creates the fragment with the renderer's identity stored under the key deviceIdentity.
     * onCreateView reads the key back to find the device, so a fragment built without it gets no
     * view.
     */
    public static UpnpLibraryFragment newInstance(String deviceIdentity) {
        UpnpLibraryFragment fragm = new UpnpLibraryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceIdentity", deviceIdentity);
        fragm.setArguments(bundle);
        return fragm;
    }

    /**
     * Re-attaches the fragment to the service state and redraws from the renderer's cache. It runs
     * from onResume when the service is already bound, or from onStateChanged once the binding
     * arrives. isActive is set only at the very end, so onContentChanged still ignores browse
     * events fired while the listeners are being registered.
     */
    private void restoreBrowseState() {
        DeviceList devices = this.chControl.getInterconnector().getMediaServers();
        // With this listener registered, onContentChanged(List) refreshes the server list as
        // devices come and go. releaseCallbacks removes the listener again.
        devices.setListener(this);
        this.serversAdapter.setItems(devices);
        this.isEmpty = devices.size() == 0;
        // Restores the saved grid-or-list choice from settings, replacing the default that onStart
        // set.
        this.isListMode = this.chControl.getMuteControl().isLibraryShowTiles();
        BrowseController svc = getUpnpService();
        boolean busy = false;
        if (svc != null) {
            svc.addContentListChangeListener(this);
            // busy separates a list that the controller is still filling from one whose browse
            // stopped while the fragment was away.
            busy = !svc.isIdle();
        }
        UpnpManager renderer = getRendererState();
        ContentItemList result = null;
        if (renderer != null) {
            result = renderer.getCache().getContainer();
        }
        // The cached container's state decides the redraw. A completed list, or a list still
        // loading while the controller is busy, is drawn directly at its saved scroll position. An
        // idle or failed list is browsed again, and so is one still loading while the controller
        // is idle.
        if (result != null) {
            switch (result.getState()) {
                case IDLE:
                case ERROR:
                    ValueNode node = renderer.getCache().getCurrent();
                    // Inside search results the entry from peekEntry(3) is re-opened instead of
                    // the current node. showNode would in any case skip a SearchContainer on
                    // refresh.
                    if (renderer.getCache().containsSearchRoot()) {
                        node = renderer.getCache().peekEntry(3);
                    }
                    showNode(node, true);
                    break;
                case PROGRESS:
                    // The controller is still filling this list, so the list is only redrawn; its
                    // later pages arrive through onContentChanged.
                    if (busy) {
                        updateContentView(result);
                        updateHeaderDetails(result);
                        restoreScrollState();
                    } else {
                        ValueNode node2 = renderer.getCache().getCurrent();
                        if (renderer.getCache().containsSearchRoot()) {
                            node2 = renderer.getCache().peekEntry(3);
                        }
                        showNode(node2, true);
                    }
                    break;
                case COMPLETE:
                    updateContentView(result);
                    updateHeaderDetails(result);
                    restoreScrollState();
                    break;
                default:
                    break;
            }
            // Ties the progress bar to the header back image, so the bar is visible only when the
            // header is.
            if (busy) {
                this.headerProgressBar.setVisibility(this.headerBackImage.getVisibility());
            }
        } else {
            // With no cached container, the node passes through showNode's first branch, which
            // draws the server list when the current value is null.
            showNode(null, false);
        }
        this.isActive = true;
    }

    // Returns the first ImageView found, descending only into the first nested ViewGroup.
    public static View findFirstImageView(ViewGroup vgroup) {
        for (int i = 0; i < vgroup.getChildCount(); i++) {
            View v = vgroup.getChildAt(i);
            if (v instanceof ImageView) {
                return v;
            }
            // Only the first nested ViewGroup is searched. Its result, null included, is returned
            // without checking later siblings.
            if (v instanceof ViewGroup) {
                return findFirstImageView((ViewGroup) v);
            }
        }
        return null;
    }

    /**
     * Only an ExtendedDevice carries a UpnpManager. For any other device this returns null, and
     * almost every method here then does nothing.
     */
    private UpnpManager getRendererState() {
        if (super.getDevice5() instanceof ExtendedDevice) {
            return ((ExtendedDevice) super.getDevice5()).getUpnpDevice();
        }
        return null;
    }

    /**
     * Undoes restoreBrowseState. It stores the scroll position and the tile setting, resets the
     * header, and unregisters from the browse controller and the server list. It then empties the
     * server adapter and dismisses every dialog and popup this fragment can open, so that none of
     * them outlives the binding. It does not clear isActive itself.
     */
    private void releaseCallbacks() {
        if (super.getDevice5() instanceof ExtendedDevice) {
            saveScrollState();
            Settings settings = this.chControl.getMuteControl();
            if (settings != null) {
                settings.setLibraryShowTiles(this.isListMode);
            }
        }
        resetHeader();
        BrowseController svc = getUpnpService();
        if (svc != null) {
            svc.removeContentListChangeListener(this);
        }
        // The adapter's items are the DeviceList registered in restoreBrowseState. Its listener is
        // removed before the adapter lets go of the list.
        List items = this.serversAdapter.getItems();
        if (items instanceof DeviceList) {
            ((DeviceList) items).setListener(null);
        }
        this.serversAdapter.setItems(null);
        RadioDetailsDialog.RadioDetailsLauncher.dismissCurrent();
        TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
        TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.dismissCurrent();
        TorleniaLoginDialog.DialogHolder.dismissCurrent();
        TorleniaAccountDialog.AccountDialogHolder.dismissCurrent();
        AlbumDetailsDialog.AlbumDetailsDialogHolder.dismissCurrent();
        TrackDetailsDialog.TrackDetailsPresenter.dismissCurrent();
        TrackDetailsDialog2.TrackDetailsHelper.dismissCurrent();
        BandwidthSettingsDialog.DialogHolder.dismiss();
        TorleniaFormDialog.FormDialogHolder.dismiss();
        TrackPickerDialog.TrackPickerHelper.dismissCurrent();
        ItemsPopup.PopupHelper.dismissCurrent();
    }

    /**
     * The saved state lives on the ContentItemList itself, as its extra, so each list in the cache
     * reopens at its own scroll position. Nothing happens when the active adapter holds some other
     * kind of list or nothing was saved.
     */
    private void restoreScrollState() {
        ItemListAdapter adapter = getItemAdapter();
        AbsListView view = getActiveListView();
        if (adapter != null && view != null && (adapter.getItems() instanceof ContentItemList)) {
            ContentItemList contentItemList = (ContentItemList) adapter.getItems();
            if (contentItemList.getExtra() != null) {
                view.onRestoreInstanceState(contentItemList.getExtra());
            }
        }
    }

    /**
     * Called before browsing, searching and switching views, so that the position is stored on the
     * list being left rather than on the one about to be shown.
     */
    private void saveScrollState() {
        ItemListAdapter adapter = getItemAdapter();
        AbsListView view = getActiveListView();
        if (adapter != null && view != null && (adapter.getItems() instanceof ContentItemList)) {
            ((ContentItemList) adapter.getItems()).setExtra(view.onSaveInstanceState());
        }
    }

    /**
     * Queues one item. A playable track is added at once. A browsable container is first listed
     * through addItems and queued when its LIST result reaches onContentChanged.
     */
    public final void addItemToPlaylist(Object obj, boolean fromPlay) {
        // containerId is the object id of the list on screen, or null when the active adapter
        // holds no ContentItemList. It becomes the id of the one-item list sent to the player.
        ItemListAdapter adapter = getItemAdapter();
        String containerId = adapter != null && (adapter.getItems() instanceof ContentItemList)
                ? ((ContentItemList) adapter.getItems()).getObjectId() : null;
        UpnpManager renderer = getRendererState();
        if ((obj instanceof UPNPContentItem)) {
            UPNPContentItem resState = (UPNPContentItem) obj;
            DIDLObject intObj = resState.getDidlObject();
            ContentItemList addList = new ContentItemList(containerId, "LST%RES_ROOT");
            if ((intObj instanceof MusicTrack)) {
                Res res = resState.getResource();
                // A track is queued when it has no resource or when its resource has a value. A
                // resource with a null value is skipped silently. Nothing is queued while renderer
                // is null, but the selection mark is still cleared below.
                if (res == null || res.getValue() != null) {
                    Log.i(TAG, "(" + this + ".addToPlaylist) item: " + intObj.getTitle());
                    addList.addItem(resState);
                    if (renderer != null) {
                        if (fromPlay) {
                            renderer.getBrowserHelper().setTracks(addList, true);
                        } else {
                            renderer.getBrowserHelper().addTracks(addList);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (resState.isBrowsableContainer()) {
                List<String> idList = new ArrayList<>();
                idList.add(resState.getId());
                if (fromPlay) {
                    // mode 0 adds and plays, mode 1 only appends, as applied in
                    // onContentChanged.
                    addItems(addList, idList, 0);
                } else {
                    addItems(addList, idList, 1);
                }
            }
            // The hidden flag doubles as the selection mark that onItemClick toggles, so queueing
            // an item also unselects it.
            resState.setHidden(false);
        }
    }

    /**
     * Starts an asynchronous browse of node through the renderer's cache, and the results come
     * back through onContentChanged. When the service is unbound, there is no renderer or
     * canBrowse is false, only the scroll position is saved.
     */
    public final void openNode(ValueNode node, boolean fromRefresh) {
        BrowseController svc = getUpnpService();
        ControlPoint controlpt = getControlPoint4();
        UpnpManager renderer = getRendererState();
        saveScrollState();
        if (svc != null && controlpt != null && renderer != null && renderer.getCache().canBrowse()) {
            renderer.getCache().browse(controlpt, svc, node, fromRefresh);
        }
    }

    /**
     * Clears the hidden flag, which onClick reads as a selection mark, on every content item of
     * the active adapter. It does not call notifyDataSetChanged itself.
     */
    public final void clearItemSelections() {
        ItemListAdapter adapter = getItemAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if ((adapter.getItem(i) instanceof UPNPContentItem)) {
                    ((UPNPContentItem) adapter.getItem(i)).setHidden(false);
                }
            }
        }
    }

    /**
     * HeaderType.NONE hides the header and both lists. While isEmpty is true, applyHeaderState
     * shows the empty-servers message instead.
     */
    public final void resetHeader() {
        applyHeaderState(HeaderType.NONE, false, false, false, false, Boolean.FALSE, true);
    }

    /**
     * Fills the header image, title, cover and adapter for the cache's current node. It acts only
     * when the current value is null, which means the server list, or when content is given. A
     * non-null node with null content leaves the screen as it is. The visibility of views and
     * buttons is set afterwards by updateHeaderDetails.
     */
    public final void updateContentView(ContentItemList content) {
        UpnpManager renderer = getRendererState();
        if (renderer != null) {
            Object currObject = renderer.getCache().getCurrent().getValue();
            if (currObject == null || content != null) {
                ImageLoader iconLoader = this.chControl.getPlayer();
                if (iconLoader != null) {
                    // isListMode true asks for tiles, but tiles are used only when the list holds
                    // sub-containers. For example, tiles on with hasSubContainer false gives
                    // isGrouped false, and the list adapter gets the items.
                    boolean isGrouped = this.isListMode;
                    if (content != null) {
                        isGrouped &= content.hasSubContainer();
                    }
                    // Tags and the info button are cleared first. A node type that does not set
                    // them then cannot leave the previous node's item on the info, sort, play or
                    // header-title handlers.
                    this.infoButton.setVisibility(View.GONE);
                    this.infoButton.setTag(null);
                    this.sortButton.setTag(null);
                    this.playButton.setTag(null);
                    this.headerTextLarge.setTag(null);
                    this.coverImage.setVisibility(View.GONE);
                    // A null current value means no server is open, so the server adapter and the
                    // select-server prompt are shown.
                    if (currObject == null) {
                        this.headerBackImage.setImageBitmap(iconLoader.getServerMusic());
                        this.headerTextLarge.setText(getActivity().getResources().getString(R.string.upnpLibrarySelectServer));
                        this.listView.setAdapter(this.serversAdapter);
                    } else if ((currObject instanceof DeviceEntry)) {
                        // At a server's root the title is the device entry's text, and the list
                        // adapter shows the server's top-level items.
                        DeviceEntry entry = (DeviceEntry) currObject;
                        this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                        this.headerTextLarge.setText(entry.toString());
                        this.listAdapter.setItems(content);
                        this.listView.setAdapter(this.listAdapter);
                    } else if ((currObject instanceof UPNPContentItem)) {
                        UPNPContentItem resState = (UPNPContentItem) currObject;
                        DIDLObject intObj = resState.getDidlObject();
                        // Albums show their cover and use the album adapter. The album's header
                        // texts are filled in updateHeaderDetails, not here.
                        if ((intObj instanceof MusicAlbum)) {
                            MusicAlbum album = (MusicAlbum) resState.getDidlObject();
                            this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                            // The cover is requested as MEDIUM art at 960x960. With no name there
                            // is nothing to load and the cover stays blank. On a cache miss the
                            // cover also stays blank until onLoaded, this fragment's callback,
                            // sets it.
                            ImageRequest request = new ImageRequest(resState, UPNPContentItem.ArtSize.MEDIUM, 960, 960);
                            if (request.getName() != null) {
                                CachedBitmap cached = iconLoader.requestBitmap(request, 1, this, false);
                                if (cached != null) {
                                    this.coverImage.setImageDrawable(cached);
                                } else {
                                    this.coverImage.setImageBitmap(null);
                                }
                            } else {
                                this.coverImage.setImageBitmap(null);
                            }
                            this.coverImage.setVisibility(View.VISIBLE);
                            // The album creator is the reference. If it is null, the first track
                            // with a creator, or else a first artist, becomes the reference. Any
                            // track whose creator differs from it, ignoring case, turns on
                            // per-track creators. For example, with a null album creator and
                            // tracks by A, a and B: A becomes the reference, a matches, B differs,
                            // so multiCreator is true.
                            String trackCreator = album.getCreator();
                            boolean multiCreator = false;
                            for (Object object : content) {
                                UPNPContentItem item = (UPNPContentItem) object;
                                if ((item.getDidlObject() instanceof MusicTrack)) {
                                    MusicTrack track = (MusicTrack) item.getDidlObject();
                                    String creator = track.getCreator();
                                    if (creator == null && track.getFirstArtist() != null) {
                                        creator = track.getFirstArtist().getName();
                                    }
                                    if (creator != null && trackCreator == null) {
                                        trackCreator = creator;
                                    }
                                    if (creator != null && trackCreator != null && !creator.equalsIgnoreCase(trackCreator)) {
                                        multiCreator = true;
                                    }
                                }
                            }
                            // The info button appears only when the album has a description. It
                            // then carries the item for onClick's info case.
                            if (album.getDescription() != null) {
                                this.infoButton.setVisibility(View.VISIBLE);
                                this.infoButton.setTag(resState);
                            }
                            // This tag lets onLongClick offer Info and link actions for the open
                            // album.
                            this.headerTextLarge.setTag(resState);
                            this.albumAdapter.setShowCreator(multiCreator);
                            this.albumAdapter.setItems(content);
                            this.listView.setAdapter(this.albumAdapter);
                        } else if ((intObj instanceof ArtistContainer)) {
                            ArtistContainer container = (ArtistContainer) resState.getDidlObject();
                            this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                            String title = container.getTitle();
                            this.headerTextLarge.setText(title);
                            if (container.getDescription() != null) {
                                this.infoButton.setVisibility(View.VISIBLE);
                                this.infoButton.setTag(resState);
                            }
                            this.headerTextLarge.setTag(resState);
                            // Only one adapter gets the new items, but both views get their
                            // adapters. Whichever view applyHeaderState makes visible can then
                            // draw, and the display button can copy items across.
                            if (isGrouped) {
                                this.gridAdapter.setItems(content);
                            } else {
                                this.listAdapter.setItems(content);
                            }
                            this.gridView.setAdapter(this.gridAdapter);
                            this.listView.setAdapter(this.listAdapter);
                        } else if ((intObj instanceof SearchContainer)) {
                            // Search results set no info button and no header tag, so
                            // long-pressing their title offers nothing.
                            DIDLObject container2 = (SearchContainer) resState.getDidlObject();
                            this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                            String title2 = container2.getTitle();
                            this.headerTextLarge.setText(title2);
                            if (isGrouped) {
                                this.gridAdapter.setItems(content);
                            } else {
                                this.listAdapter.setItems(content);
                            }
                            this.gridView.setAdapter(this.gridAdapter);
                            this.listView.setAdapter(this.listAdapter);
                        } else if ((intObj instanceof PlaylistContainer)) {
                            PlaylistContainer container3 = (PlaylistContainer) resState.getDidlObject();
                            this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                            String title3 = container3.getTitle();
                            this.headerTextLarge.setText(title3);
                            if (container3.getDescription() != null) {
                                this.infoButton.setVisibility(View.VISIBLE);
                                this.infoButton.setTag(resState);
                            }
                            this.headerTextLarge.setTag(resState);
                            if (isGrouped) {
                                this.gridAdapter.setItems(content);
                            } else {
                                this.listAdapter.setItems(content);
                            }
                            this.gridView.setAdapter(this.gridAdapter);
                            this.listView.setAdapter(this.listAdapter);
                        } else if ((intObj instanceof TorleniaRadioContainer)) {
                            // Torlenia radio and feed containers always use the plain list. They
                            // tag the play button with the item, which onClick uses to play a
                            // radio directly.
                            TorleniaRadioContainer container4 = (TorleniaRadioContainer) resState.getDidlObject();
                            this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                            ImageRequest request2 = new ImageRequest(resState, UPNPContentItem.ArtSize.MEDIUM, 960, 960);
                            if (request2.getName() != null) {
                                CachedBitmap cached2 = iconLoader.requestBitmap(request2, 1, this, false);
                                if (cached2 != null) {
                                    this.coverImage.setImageDrawable(cached2);
                                } else {
                                    this.coverImage.setImageBitmap(null);
                                }
                            } else {
                                this.coverImage.setImageBitmap(null);
                            }
                            this.coverImage.setVisibility(View.VISIBLE);
                            if (container4.getDescription() != null) {
                                this.infoButton.setVisibility(View.VISIBLE);
                                this.infoButton.setTag(resState);
                            }
                            this.headerTextLarge.setTag(resState);
                            this.playButton.setTag(resState);
                            this.itemAdapter.setItems(content);
                            this.listView.setAdapter(this.itemAdapter);
                        } else if ((intObj instanceof TorleniaFeedContainer)) {
                            TorleniaFeedContainer container5 = (TorleniaFeedContainer) resState.getDidlObject();
                            this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                            ImageRequest request3 = new ImageRequest(resState, UPNPContentItem.ArtSize.MEDIUM, 960, 960);
                            if (request3.getName() != null) {
                                CachedBitmap cached3 = iconLoader.requestBitmap(request3, 1, this, false);
                                if (cached3 != null) {
                                    this.coverImage.setImageDrawable(cached3);
                                } else {
                                    this.coverImage.setImageBitmap(null);
                                }
                            } else {
                                this.coverImage.setImageBitmap(null);
                            }
                            this.coverImage.setVisibility(View.VISIBLE);
                            if (container5.getDescription() != null) {
                                this.infoButton.setVisibility(View.VISIBLE);
                                this.infoButton.setTag(resState);
                            }
                            this.headerTextLarge.setTag(resState);
                            this.playButton.setTag(resState);
                            this.itemAdapter.setItems(content);
                            this.listView.setAdapter(this.itemAdapter);
                        } else if ((intObj instanceof TorleniaDetailedFeedContainer)) {
                            TorleniaDetailedFeedContainer container6 = (TorleniaDetailedFeedContainer) resState.getDidlObject();
                            this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                            ImageRequest request4 = new ImageRequest(resState, UPNPContentItem.ArtSize.MEDIUM, 960, 960);
                            if (request4.getName() != null) {
                                CachedBitmap cached4 = iconLoader.requestBitmap(request4, 1, this, false);
                                if (cached4 != null) {
                                    this.coverImage.setImageDrawable(cached4);
                                } else {
                                    this.coverImage.setImageBitmap(null);
                                }
                            } else {
                                this.coverImage.setImageBitmap(null);
                            }
                            this.coverImage.setVisibility(View.VISIBLE);
                            if (container6.getDescription() != null) {
                                this.infoButton.setVisibility(View.VISIBLE);
                                this.infoButton.setTag(resState);
                            }
                            this.headerTextLarge.setTag(resState);
                            this.playButton.setTag(resState);
                            this.itemAdapter.setItems(content);
                            this.listView.setAdapter(this.itemAdapter);
                        } else if ((intObj instanceof Container)) {
                            DIDLObject container7 = (Container) resState.getDidlObject();
                            this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                            String title4 = container7.getTitle();
                            this.headerTextLarge.setText(title4);
                            if (isGrouped) {
                                this.gridAdapter.setItems(content);
                            } else {
                                this.listAdapter.setItems(content);
                            }
                            this.gridView.setAdapter(this.gridAdapter);
                            this.listView.setAdapter(this.listAdapter);
                        } else {
                            this.headerBackImage.setImageBitmap(iconLoader.getLibraryBack());
                            String title5 = resState.getDidlObject() != null ? resState.getDidlObject().getTitle() : null;
                            this.headerTextLarge.setText(title5);
                            if (isGrouped) {
                                this.gridAdapter.setItems(content);
                            } else {
                                this.listAdapter.setItems(content);
                            }
                            this.gridView.setAdapter(this.gridAdapter);
                            this.listView.setAdapter(this.listAdapter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null before the cache has any history, TRUE when the cache holds no search root, and
     * FALSE inside search results. applyHeaderState reads it as searchMode: TRUE shows the search
     * box, FALSE the search-cancel button, and null neither.
     */
    public final Boolean getShuffleMode() {
        UpnpManager renderer = getRendererState();
        if (renderer != null && renderer.getCache().hasHistory()) {
            return Boolean.valueOf(!renderer.getCache().containsSearchRoot());
        }
        return null;
    }

    /**
     * The adapter of whichever view getActiveListView picks, when that adapter is an
     * ItemListAdapter. Returns null when both views are gone.
     */
    public final ItemListAdapter getItemAdapter() {
        AbsListView view = getActiveListView();
        if (view != null && view.getAdapter() instanceof ItemListAdapter) {
            return (ItemListAdapter) view.getAdapter();
        }
        return null;
    }

    public final BrowseController getUpnpService() {
        return this.chControl.getBrowseController();
    }

    /**
     * The grid is tested first. applyHeaderState and the display button keep at most one of the
     * two views visible, so the order matters only when both are gone and null is returned.
     */
    public final AbsListView getActiveListView() {
        if (this.gridView.getVisibility() != View.GONE) {
            return this.gridView;
        }
        if (this.listView.getVisibility() != View.GONE) {
            return this.listView;
        }
        return null;
    }

    /**
     * The UPnP control point exists only while the service is bound. Every browse, search and
     * action path checks this result for null first.
     */
    public final ControlPoint getControlPoint4() {
        if (this.chControl.isServiceBound()) {
            return this.chControl.getUpnpService().getControlPoint();
        }
        return null;
    }

    /**
     * The live media-server list, or null while the service is unbound. showNode and rescanDevices
     * both require it.
     */
    public final DeviceList getDeviceList() {
        if (this.chControl.isServiceBound()) {
            return this.chControl.getInterconnector().getMediaServers();
        }
        return null;
    }

    /**
     * Lists the containers in idList so that their tracks can be queued. The result comes back as
     * a LIST notification to onContentChanged. Nothing happens when any service piece is missing
     * or the cache cannot browse.
     */
    public final void addItems(ContentItemList contentList, List<String> idList, int mode) {
        BrowseController svc = getUpnpService();
        ControlPoint controlpt = getControlPoint4();
        UpnpManager renderer = getRendererState();
        if (svc != null && controlpt != null && renderer != null && renderer.getCache().canBrowse()) {
            renderer.getCache().browseItems(controlpt, svc, contentList, idList, mode);
        }
    }

    /**
     * Forgets every remote server in the registry and sends a new search, so servers reappear as
     * they answer. Entries whose device is not a RemoteDevice stay. The registry, the control
     * point and the device list are all needed; otherwise nothing happens.
     */
    public final void rescanDevices() {
        ControlPoint controlpt = getControlPoint4();
        DeviceList deviceList = getDeviceList();
        Registry registry = null;
        if (this.chControl.getUpnpService() != null) {
            registry = this.chControl.getUpnpService().getRegistry();
        }
        if (registry != null && controlpt != null && deviceList != null) {
            for (Object obj : deviceList) {
                DeviceEntry deviceEntry = (DeviceEntry) obj;
                if ((deviceEntry.getDevice() instanceof RemoteDevice)) {
                    registry.removeDevice((RemoteDevice) deviceEntry.getDevice());
                }
            }
            controlpt.search();
        }
    }

    /**
     * Loads the art at iconUri and shows it as the entry's icon in the server list.
     */
    private void setEntryIcon(final DeviceEntry entry, String iconUri) {
        ImageLoader loader = this.chControl.getPlayer();
        if (loader == null) {
            return;
        }
        // Requests the art at 256x256. A bitmap returned at once is used straight away. When the
        // callback delivers a bitmap later, it sets the icon and refreshes the server list so the
        // icon is drawn.
        CachedBitmap cached = loader.requestAsync(new ImageRequest(iconUri, 256, 256), new ImageLoader.LoadCallback() {
            @Override
            public void onLoaded(ImageRequest request, CachedBitmap bitmap) {
                if (bitmap != null) {
                    entry.icon = bitmap.getBitmap();
                    serversAdapter.notifyDataSetChanged();
                }
            }
        }, true);
        if (cached != null) {
            entry.icon = cached.getBitmap();
        }
    }

    /**
     * Selects, in the browser helper, the device matching the Torlenia account's type. A type of
     * NONE is ignored, and nothing happens while inactive.
     */
    public final void refreshTorlenia(TorleniaDevice airDevice) {
        UpnpManager renderer = getRendererState();
        if (this.isActive && renderer != null) {
            TorleniaManager.Type idType = airDevice.getIdentity().getType();
            if (!TorleniaManager.Type.NONE.equals(idType)) {
                renderer.getBrowserHelper().setDevice(renderer.findDevice(UPNPContentItem.IDType.of(idType)));
            }
        }
    }

    /**
     * Follows the service binding. Becoming bound while inactive restores browsing, and losing the
     * binding while active releases everything and clears isActive. The other two combinations
     * change nothing.
     */
    @Override
    public void onStateChanged(Object source, StateListener.State state) {
        if (!this.isActive && this.chControl.isServiceBound()) {
            restoreBrowseState();
            return;
        }
        if (this.isActive && !this.chControl.isServiceBound()) {
            releaseCallbacks();
            this.isActive = false;
        }
    }

    /**
     * Central navigation step. It decides from the node and the cache whether to browse the node,
     * reset to the server list or only redraw. It needs the browse controller, the device list and
     * the renderer, and does nothing without them. fromRefresh is passed on to the browse, and it
     * also triggers a device rescan in the first reset path.
     */
    public final void showNode(ValueNode node, boolean fromRefresh) {
        BrowseController svc = getUpnpService();
        UpnpManager renderer = getRendererState();
        DeviceList devices = getDeviceList();
        if (svc != null && devices != null && renderer != null) {
            // A null node, a node without a value, or a node the cache no longer holds becomes the
            // current entry as it is. The view is then redrawn with no content, which shows the
            // server list when the current value is null.
            if (node == null || node.getValue() == null || !renderer.getCache().contains(node)) {
                if (fromRefresh) {
                    rescanDevices();
                }
                renderer.getCache().setCurrent(node);
                updateContentView(null);
                updateHeaderDetails(null);
                return;
            }
            // A device entry is always browsed, which lists the server's top level.
            if ((node.getValue() instanceof DeviceEntry)) {
                openNode(node, fromRefresh);
                return;
            }
            // Only content items are browsed past this point; any other value is ignored.
            if (!(node.getValue() instanceof UPNPContentItem)) {
                return;
            }
            UPNPContentItem resState = (UPNPContentItem) node.getValue();
            // The node is in the cache, but checkRootDevice rejects the current device list. The
            // path is then dropped: devices are rescanned, the cache is reset and the server list
            // is drawn.
            if (renderer.getCache().contains(node) && !renderer.getCache().checkRootDevice(devices)) {
                rescanDevices();
                renderer.getCache().reset();
                updateContentView(null);
                updateHeaderDetails(null);
                return;
            }
            // A refresh does not re-run a search, and the search node stays as it is. Without
            // refresh, a search node is opened like any other.
            if ((resState.getDidlObject() instanceof SearchContainer) && fromRefresh) {
                return;
            }
            openNode(node, fromRefresh);
        }
    }

    /**
     * Called when the server list changes. It redraws the server list and recomputes isEmpty,
     * which the next applyHeaderState call uses.
     */
    @Override
    public void onContentChanged(List devices) {
        if (!this.isActive) {
            return;
        }
        this.serversAdapter.notifyDataSetChanged();
        this.isEmpty = this.serversAdapter.getCount() == 0;
    }

    /**
     * Receives every browse, search and list notification from the controller. Only nodes whose
     * parent is this renderer's cache are handled. It answers login requests, sets a server icon
     * from the first page, and draws the first page of a browse or the start of a search. It also
     * drives the progress bar and, for LIST tasks, queues the listed tracks.
     */
    @Override
    public void onContentChanged(NotifyType task, final ValueNode node, ContentItemList list, NotifyAction reason, int mode) {
        if (this.isActive) {
            Log.i(TAG, "(" + this + ".onContentListChange) task: " + task + ", node: " + node + ", reason: " + reason + ", list: "
                    + list);
            UpnpManager renderer = getRendererState();
            if (node != null && renderer != null) {
                // The controller comes from CHControl and may report nodes of another cache. Those
                // are logged and skipped.
                if (node.getParent() != null && node.getParent().equals(renderer.getCache())) {
                    // LOGIN means the Torlenia server needs an account. The Login service's id
                    // picks either the user-and-password dialog or the OAuth2 login dialog. Either
                    // dialog's result pauses the service and re-opens the node with refresh.
                    if (reason == NotifyAction.LOGIN) {
                        if (node.getValue() instanceof DeviceEntry) {
                            Device device = ((DeviceEntry) node.getValue()).getDevice();
                            if (device instanceof TorleniaDevice) {
                                if (!this.chControl.isServiceBound()) {
                                    return;
                                }
                                TorleniaManager manager = this.chControl.getTorleniaManager();
                                TorleniaDevice torleniaDevice = (TorleniaDevice) device;
                                ChDeviceRegistryListener interconnector = this.chControl.getInterconnector();
                                if (manager != null && interconnector != null) {
                                    LoginService service = (LoginService) torleniaDevice.findService(new UDAServiceType("Login"));
                                    if ("LoginUserPass".equals(service.getServiceId().getId())) {
                                        TorleniaAccountDialog.AccountDialogHolder.showDialog(this.chControl, R.string.torlenia_dialog_account_change,
                                                manager, torleniaDevice, new ResultCallback() {
                                            @Override
                                            public void onResult(ControlDialog result, TorleniaItem account) {
                                                getControl(UpnpLibraryFragment.this).pauseService();
                                                browseNode(UpnpLibraryFragment.this, node, true);
                                            }
                                        });
                                    } else if ("LoginOauth2".equals(service.getServiceId().getId())) {
                                        TorleniaLoginDialog.DialogHolder.showDialog(this.chControl, R.string.torlenia_dialog_account_login, manager,
                                                torleniaDevice, new ResultCallback() {
                                            @Override
                                            public void onResult(ControlDialog result, TorleniaItem account) {
                                                getControl(UpnpLibraryFragment.this).pauseService();
                                                browseNode(UpnpLibraryFragment.this, node, true);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        // After the dialog is offered, the notification is handled as an error.
                        // The START and FIRST branches below are then skipped and the progress bar
                        // is hidden.
                        reason = NotifyAction.ERROR;
                    }
                    boolean isBrowse = NotifyType.BROWSE.equals(task);
                    // On the first page of a browse, a server that has no best icon of its own
                    // takes one. It comes from the first item that has a resource and a LOW-size
                    // art URI. Later pages are not scanned.
                    if (isBrowse && (NotifyAction.FIRST.equals(reason) || NotifyAction.SINGLE.equals(reason)) && list != null) {
                        DeviceEntry currentEntry = renderer.getCache().getRootDevice();
                        if (currentEntry != null && currentEntry.findBestIcon(currentEntry.getDevice()) == null) {
                            for (Object object : list) {
                                UPNPContentItem item = (UPNPContentItem) object;
                                if (item.getResource() == null) {
                                    continue;
                                }
                                String iconUri = item.getAlbumArtUri(UPNPContentItem.ArtSize.LOW);
                                if (iconUri != null) {
                                    setEntryIcon(currentEntry, iconUri);
                                    break;
                                }
                            }
                        }
                    }
                    if (list != null) {
                        // Only a search's START, or a browse's SINGLE or FIRST, makes node current
                        // and redraws the list. Other reasons only refresh the header details for
                        // the list.
                        switch (reason) {
                            case START:
                                if (NotifyType.SEARCH.equals(task)) {
                                    renderer.getCache().setCurrent(node);
                                    updateContentView(list);
                                    updateHeaderDetails(list);
                                }
                                break;
                            case SINGLE:
                            case FIRST:
                                if (NotifyType.BROWSE.equals(task)) {
                                    renderer.getCache().setCurrent(node);
                                    updateContentView(list);
                                    updateHeaderDetails(list);
                                }
                                break;
                            default:
                                if (NotifyType.SEARCH.equals(task) || NotifyType.BROWSE.equals(task)) {
                                    updateHeaderDetails(list);
                                }
                                break;
                        }
                        // After a SINGLE notification the list's saved scroll position is applied.
                        if (reason == NotifyAction.SINGLE) {
                            restoreScrollState();
                        }
                    }
                    // A search or a list shows the bar at START. A browse shows it after 2000 ms
                    // if still running, or as soon as its FIRST page arrives. Any other reason
                    // cancels the delayed show and hides the bar. The visibility is copied from
                    // the back image, so the bar never shows without the header.
                    switch (reason) {
                        case START:
                            if (NotifyType.SEARCH.equals(task) || NotifyType.LIST.equals(task)) {
                                this.headerProgressBar.setVisibility(this.headerBackImage.getVisibility());
                            } else if (NotifyType.BROWSE.equals(task)) {
                                this.handler.postDelayed(this.syncVisibilityRunnable, 2000L);
                            }
                            break;
                        case FIRST:
                            if (NotifyType.BROWSE.equals(task)) {
                                this.headerProgressBar.setVisibility(this.headerBackImage.getVisibility());
                            }
                            break;
                        default:
                            this.handler.removeCallbacks(this.syncVisibilityRunnable);
                            this.headerProgressBar.setVisibility(View.GONE);
                            break;
                    }
                    // A LIST task comes from addItems. Only the MusicTrack items of a SINGLE list
                    // are queued, and a mode other than 0 or 1 queues nothing. The adapter then
                    // redraws, because the selection marks were cleared when the items were
                    // queued.
                    if (NotifyType.LIST.equals(task)) {
                        if (reason == NotifyAction.SINGLE && list != null) {
                            ContentItemList tracks = new ContentItemList(list.getObjectId(), list.getTitle());
                            for (Object object : list) {
                                UPNPContentItem item = (UPNPContentItem) object;
                                if (item.getDidlObject() instanceof MusicTrack) {
                                    tracks.addItem(item);
                                }
                            }
                            if (mode == 0) {
                                renderer.getBrowserHelper().setTracks(tracks, true);
                            } else if (mode == 1) {
                                renderer.getBrowserHelper().addTracks(tracks);
                            }
                        }
                        ItemListAdapter adapter = getItemAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Log.i(TAG, "(" + this + ".onContentListChange) not for me");
                }
            }
        }
    }

    /**
     * Pushes a search node onto the cache and starts a search there. It needs history in the
     * cache, so it does nothing while no server is open.
     */
    public final void performSearch(String query) {
        BrowseController svc = getUpnpService();
        ControlPoint controlpt = getControlPoint4();
        UpnpManager renderer = getRendererState();
        // Saved first, so the list being replaced keeps its scroll position.
        saveScrollState();
        if (svc != null && controlpt != null && renderer != null && renderer.getCache().hasHistory()) {
            ValueNode currNode = renderer.getCache().getCurrent();
            String serialKey = null;
            UPNPContentItem.IDType idType = null;
            // The search scope comes from the current node. A device entry gives an ID type and a
            // fixed key chosen by device kind. A content item gives the node's name as the key and
            // its own ID type. Any other value leaves both null.
            if ((currNode.getValue() instanceof DeviceEntry)) {
                Device device = ((DeviceEntry) currNode.getValue()).getDevice();
                if (device instanceof TorleniaDevice) {
                    idType = UPNPContentItem.IDType.of(((TorleniaDeviceIdentity) device.getIdentity()).getType());
                    serialKey = "";
                } else if (device instanceof RemoteDevice) {
                    idType = UPNPContentItem.IDType.UPNP;
                    serialKey = "0";
                }
            } else if ((currNode.getValue() instanceof UPNPContentItem)) {
                serialKey = currNode.getName();
                idType = ((UPNPContentItem) currNode.getValue()).getIDType();
            }
            // Locale.US keeps the title format the same on every device locale. For example, the
            // query jazz gives the title Search: jazz.
            String format = String.format(Locale.US, "Search: %s", query);
            SearchContainer containerObj = new SearchContainer("SCH%RES_ROOT", serialKey, format, null, Integer.valueOf(0));
            // The search node gets the key SCH%RES_ROOT. Its results come back as SEARCH
            // notifications, and START makes the node current.
            ValueNode searchNode = renderer.getCache().pushEntry("SCH%RES_ROOT", new UPNPContentItem(containerObj, idType));
            renderer.getCache().search(controlpt, svc, searchNode, query);
        }
    }

    /**
     * Applies one header layout and sets which buttons and which view are visible. canPlay drives
     * the play button, canRefresh the enqueue button, canSearch the refresh button and hasInfo the
     * sort button. isGrid shows the grid rather than the list.
     */
    public final void applyHeaderState(HeaderType headerType, boolean isGrid, boolean hasInfo, boolean canPlay, boolean canRefresh, Boolean searchMode, boolean canSearch) {
        // An empty server list overrides every layout with the no-servers message.
        if (this.isEmpty) {
            showEmptyState();
            return;
        }
        if (headerType == HeaderType.NONE) {
            hideAllViews();
            return;
        }
        // The server list offers only refresh and add-account. Browsing, search, sort and info
        // controls are hidden, and the list view is used.
        if (headerType == HeaderType.SERVERS) {
            showSmallHeader();
            this.enqueueButton.setVisibility(View.GONE);
            this.playButton.setVisibility(View.GONE);
            this.displayButton.setVisibility(View.GONE);
            this.infoButton.setVisibility(View.GONE);
            this.sortButton.setVisibility(View.GONE);
            this.searchView.setVisibility(View.GONE);
            this.searchCancelButton.setVisibility(View.GONE);
            this.refreshButton.setVisibility(View.VISIBLE);
            this.addButton.setVisibility(View.VISIBLE);
            this.gridView.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
        } else if (headerType == HeaderType.HEADER_SMALL || headerType == HeaderType.HEADER_MEDIUM) {
            if (headerType == HeaderType.HEADER_MEDIUM) {
                showMediumHeader();
            } else {
                showSmallHeader();
            }
            this.addButton.setVisibility(View.GONE);
            // searchMode null hides both search controls, TRUE shows the search box and FALSE
            // shows the search-cancel button. updateHeaderDetails mostly passes getShuffleMode
            // here.
            if (searchMode == null) {
                this.searchView.setVisibility(View.GONE);
                this.searchCancelButton.setVisibility(View.GONE);
            } else if (searchMode.booleanValue()) {
                this.searchCancelButton.setVisibility(View.GONE);
                this.searchView.setVisibility(View.VISIBLE);
            } else {
                this.searchView.setVisibility(View.GONE);
                this.searchCancelButton.setVisibility(View.VISIBLE);
            }
            if (canPlay) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
            if (canRefresh) {
                this.enqueueButton.setVisibility(View.VISIBLE);
            } else {
                this.enqueueButton.setVisibility(View.GONE);
            }
            if (canSearch) {
                this.refreshButton.setVisibility(View.VISIBLE);
            } else {
                this.refreshButton.setVisibility(View.GONE);
            }
            if (isGrid) {
                this.listView.setVisibility(View.GONE);
                this.gridView.setVisibility(View.VISIBLE);
            } else {
                this.gridView.setVisibility(View.GONE);
                this.listView.setVisibility(View.VISIBLE);
            }
            if (hasInfo) {
                this.sortButton.setVisibility(View.VISIBLE);
            } else {
                this.sortButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the title, the subtitle and the three small texts. Both header variants hide the
     * message layout and the progress bar, and onContentChanged shows the bar again when needed.
     */
    public final void showMediumHeader() {
        this.messageLayout.setVisibility(View.GONE);
        this.headerBackImage.setVisibility(View.VISIBLE);
        this.headerProgressBar.setVisibility(View.GONE);
        this.headerTextLarge.setVisibility(View.VISIBLE);
        this.headerTextMedium.setVisibility(View.VISIBLE);
        this.headerTextSmallLeft.setVisibility(View.VISIBLE);
        this.headerTextSmallCenter.setVisibility(View.VISIBLE);
        this.headerTextSmallRight.setVisibility(View.VISIBLE);
        this.headerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only the large title is shown; the medium and small texts are hidden.
     */
    public final void showSmallHeader() {
        this.messageLayout.setVisibility(View.GONE);
        this.headerBackImage.setVisibility(View.VISIBLE);
        this.headerProgressBar.setVisibility(View.GONE);
        this.headerTextLarge.setVisibility(View.VISIBLE);
        this.headerTextMedium.setVisibility(View.GONE);
        this.headerTextSmallLeft.setVisibility(View.GONE);
        this.headerTextSmallCenter.setVisibility(View.GONE);
        this.headerTextSmallRight.setVisibility(View.GONE);
        this.headerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the no-servers message set in onCreateView and hides the header and both views.
     */
    public final void showEmptyState() {
        this.headerLayout.setVisibility(View.GONE);
        this.listView.setVisibility(View.GONE);
        this.gridView.setVisibility(View.GONE);
        this.messageLayout.setVisibility(View.VISIBLE);
    }

    public final void hideAllViews() {
        this.headerLayout.setVisibility(View.GONE);
        this.messageLayout.setVisibility(View.GONE);
        this.listView.setVisibility(View.GONE);
        this.gridView.setVisibility(View.GONE);
    }

    /**
     * Fills the header texts, picks the header layout and buttons for the current node, then
     * updates the display toggle. It uses the same guard as updateContentView and also needs the
     * image loader. Every branch below that reads content therefore has non-null content.
     */
    public final void updateHeaderDetails(ContentItemList content) {
        UpnpManager renderer = getRendererState();
        if (renderer != null) {
            Object currObject = renderer.getCache().getCurrent().getValue();
            if ((currObject == null || content != null) && this.chControl.getPlayer() != null) {
                boolean hasList;
                boolean hasSearch;
                // hasList tells whether the list has sub-containers and decides the display
                // toggle. hasSearch is hasActiveItem and drives the play and enqueue buttons.
                // isGrouped picks tiles only when the tile setting is on and sub-containers are
                // present.
                boolean isGrouped = this.isListMode;
                if (content != null) {
                    hasList = content.hasSubContainer();
                    hasSearch = content.hasActiveItem();
                    isGrouped &= hasList;
                } else {
                    hasList = false;
                    hasSearch = false;
                }
                // Server list. The FALSE searchMode has no effect here, because the SERVERS layout
                // hides the search controls itself.
                if (currObject == null) {
                    applyHeaderState(HeaderType.SERVERS, false, false, false, false, Boolean.FALSE, true);
                } else if ((currObject instanceof DeviceEntry)) {
                    // At a server's root the sort button and the grid are off. Play and enqueue
                    // show only when the list has an active item.
                    applyHeaderState(HeaderType.HEADER_SMALL, false, false, hasSearch, hasSearch, getShuffleMode(), true);
                } else if ((currObject instanceof UPNPContentItem)) {
                    UPNPContentItem resState = (UPNPContentItem) currObject;
                    // Sorting is offered when the DIDL object has a SortingProperty. The sort
                    // button is tagged with the current node, which onClick and onActionSelected
                    // then use.
                    boolean canAddInfo = resState.getDidlObject() != null && resState.getDidlObject().hasProperty(SortingProperty.class);
                    if (canAddInfo) {
                        this.sortButton.setTag(renderer.getCache().getCurrent());
                    }
                    if ((resState.getDidlObject() instanceof MusicAlbum)) {
                        MusicAlbum album = (MusicAlbum) resState.getDidlObject();
                        String headerTitleLarge = album.getTitle();
                        String headerTitleMedium = album.getCreator();
                        // A missing album creator or date falls back to the first child's values.
                        // The tracks loop below can still fill the creator from a track's first
                        // artist.
                        if (headerTitleMedium == null && content.size() > 0) {
                            headerTitleMedium = content.get(0).getDidlObject().getCreator();
                        }
                        String headerTitleSmallLeft = album.getDate();
                        if (headerTitleSmallLeft == null && content.size() > 0 && (content.get(0).getDidlObject() instanceof MusicTrack)) {
                            headerTitleSmallLeft = ((MusicTrack) content.get(0).getDidlObject()).getDate();
                        }
                        // The date is reduced to its year. A date that Duration.parse rejects is
                        // dropped rather than shown raw.
                        if (headerTitleSmallLeft != null) {
                            try {
                                headerTitleSmallLeft = String.format(Locale.US, "%s", Integer.valueOf(Duration.parse(headerTitleSmallLeft).getYear2()));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                headerTitleSmallLeft = null;
                            }
                        }
                        String headerTitleSmallCenter = album.getFirstGenre();
                        if (headerTitleSmallCenter == null && content.size() > 0 && (content.get(0).getDidlObject() instanceof MusicTrack)) {
                            headerTitleSmallCenter = ((MusicTrack) content.get(0).getDidlObject()).getFirstGenre();
                        }
                        // Year and genre share the small left text. With both present it reads
                        // year | genre, for example 1999 | Jazz. With one present, that one is
                        // shown; with neither, no text. The small center view is not written here.
                        if (headerTitleSmallLeft != null && headerTitleSmallCenter != null) {
                            headerTitleSmallLeft = headerTitleSmallLeft + " | " + headerTitleSmallCenter;
                        } else if (headerTitleSmallLeft == null) {
                            headerTitleSmallLeft = headerTitleSmallCenter;
                        } else if (headerTitleSmallCenter != null) {
                            headerTitleSmallLeft = null;
                        }
                        // Track durations are summed in milliseconds. For example, tracks parsing
                        // to 180000 and 240000 ms give 420000 ms, shown through Duration.toString.
                        // Tracks without a duration are skipped. A duration that fails to parse
                        // hides the total altogether, because durationValid stays false.
                        long duration2 = 0L;
                        boolean durationValid = true;
                        for (Object object : content) {
                            UPNPContentItem child = (UPNPContentItem) object;
                            if ((child.getDidlObject() instanceof MusicTrack)) {
                                MusicTrack track = (MusicTrack) child.getDidlObject();
                                String daikyu = track.getCreator();
                                if (daikyu == null && track.getFirstArtist() != null) {
                                    daikyu = track.getFirstArtist().getName();
                                }
                                if (daikyu != null && headerTitleMedium == null) {
                                    headerTitleMedium = daikyu;
                                }
                                String resDuration = null;
                                if (child.getResource() != null) {
                                    resDuration = child.getResource().getDuration();
                                }
                                if (resDuration != null) {
                                    try {
                                        duration2 += Duration.parse(resDuration).getMillis2();
                                    } catch (Exception ex2) {
                                        duration2 = 0L;
                                        durationValid = false;
                                    }
                                }
                            }
                        }
                        // A zero total, as when no track has a duration, also leaves the right
                        // text empty.
                        String totalDuration = durationValid && duration2 != 0L ? new Duration().setMillis(Long.valueOf(duration2)).toString() : null;
                        // The unknown-artist string is the last resort, so an album's medium text
                        // is never empty.
                        if (headerTitleMedium == null) {
                            headerTitleMedium = getResources().getString(R.string.upnpUnknownArtist);
                        }
                        this.headerTextLarge.setText(headerTitleLarge);
                        this.headerTextMedium.setText(headerTitleMedium);
                        this.headerTextSmallLeft.setText(headerTitleSmallLeft);
                        this.headerTextSmallRight.setText(totalDuration);
                        applyHeaderState(HeaderType.HEADER_MEDIUM, false, canAddInfo, hasSearch, hasSearch, getShuffleMode(), true);
                    } else if ((resState.getDidlObject() instanceof ArtistContainer)) {
                        applyHeaderState(HeaderType.HEADER_SMALL, isGrouped, canAddInfo, hasSearch, hasSearch, getShuffleMode(), true);
                    } else if ((resState.getDidlObject() instanceof SearchContainer)) {
                        // Search results pass searchMode FALSE so that the cancel button shows.
                        // canSearch false hides the refresh button.
                        applyHeaderState(HeaderType.HEADER_SMALL, isGrouped, canAddInfo, hasSearch, hasSearch, Boolean.FALSE, false);
                    } else if ((resState.getDidlObject() instanceof PlaylistContainer)) {
                        applyHeaderState(HeaderType.HEADER_SMALL, isGrouped, canAddInfo, hasSearch, hasSearch, getShuffleMode(), true);
                    } else if ((resState.getDidlObject() instanceof TorleniaRadioContainer)) {
                        // Torlenia radio and feed headers use the medium layout with no small
                        // texts. Play shows only when the container has a first resource, and
                        // enqueue is always hidden.
                        TorleniaRadioContainer container = (TorleniaRadioContainer) resState.getDidlObject();
                        String headerTitleLarge2 = container.getTitle();
                        String headerTitleMedium2 = container.getArtistName();
                        this.headerTextLarge.setText(headerTitleLarge2);
                        this.headerTextMedium.setText(headerTitleMedium2);
                        this.headerTextSmallLeft.setText(null);
                        this.headerTextSmallRight.setText(null);
                        applyHeaderState(HeaderType.HEADER_MEDIUM, false, canAddInfo, container.getFirstResource() != null, false, getShuffleMode(), true);
                    } else if ((resState.getDidlObject() instanceof TorleniaFeedContainer)) {
                        TorleniaFeedContainer container2 = (TorleniaFeedContainer) resState.getDidlObject();
                        String headerTitleLarge3 = container2.getTitle();
                        String headerTitleMedium3 = container2.getDescription();
                        this.headerTextLarge.setText(headerTitleLarge3);
                        this.headerTextMedium.setText(headerTitleMedium3);
                        this.headerTextSmallLeft.setText(null);
                        this.headerTextSmallRight.setText(null);
                        applyHeaderState(HeaderType.HEADER_MEDIUM, false, canAddInfo, container2.getFirstResource() != null, false, getShuffleMode(), true);
                    } else if ((resState.getDidlObject() instanceof TorleniaDetailedFeedContainer)) {
                        TorleniaDetailedFeedContainer container3 = (TorleniaDetailedFeedContainer) resState.getDidlObject();
                        String headerTitleLarge4 = container3.getTitle();
                        String headerTitleMedium4 = container3.getDescription();
                        this.headerTextLarge.setText(headerTitleLarge4);
                        this.headerTextMedium.setText(headerTitleMedium4);
                        this.headerTextSmallLeft.setText(null);
                        this.headerTextSmallRight.setText(null);
                        applyHeaderState(HeaderType.HEADER_MEDIUM, false, canAddInfo, container3.getFirstResource() != null, false, getShuffleMode(), true);
                    } else if ((resState.getDidlObject() instanceof Container)) {
                        applyHeaderState(HeaderType.HEADER_SMALL, isGrouped, canAddInfo, hasSearch, hasSearch, getShuffleMode(), true);
                    } else {
                        applyHeaderState(HeaderType.HEADER_SMALL, isGrouped, canAddInfo, hasSearch, hasSearch, getShuffleMode(), true);
                    }
                }
                // Runs after applyHeaderState, so getActiveListView already reflects the new
                // layout. The icon shows the mode a tap would switch to. Lists without
                // sub-containers hide the toggle.
                if (hasList) {
                    if (getActiveListView() instanceof ListView) {
                        this.displayButton.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.ch_grid_view));
                    } else {
                        this.displayButton.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.ch_list_view));
                    }
                    this.displayButton.setVisibility(View.VISIBLE);
                } else {
                    this.displayButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Handles the option ids from the popups built in onItemLongClick and onLongClick: 1 Logout, 2
     * Settings, 3 Delete, 6 Add to queue, 7 More from, 8 Info and 9 Open album. It is ignored
     * while inactive, unbound or without a renderer.
     */
    @Override
    public void onItemSelected(Object object, int index) {
        if (this.isActive) {
            ControlPoint controlpt = getControlPoint4();
            if (controlpt != null) {
                UpnpManager renderer = getRendererState();
                if (renderer != null) {
                    switch (index) {
                        // Logout runs SelectCallback on the Torlenia device's Login service
                        // through the control point.
                        case 1:
                            if ((object instanceof DeviceEntry)) {
                                DeviceEntry entry = (DeviceEntry) object;
                                if (entry.getDevice() instanceof TorleniaDevice) {
                                    TorleniaDevice torleniaDevice = (TorleniaDevice) entry.getDevice();
                                    LoginService loginService = (LoginService) torleniaDevice.findService(new UDAServiceType("Login"));
                                    controlpt.execute(new SelectCallback(this, loginService, torleniaDevice));
                                }
                            }
                            break;
                        // Settings opens the bandwidth dialog with the server entry's enabled
                        // flag. Dismissing the dialog stores the checkbox back and pauses the
                        // service if the fragment is still active. Devices without a server entry
                        // get no dialog.
                        case 2:
                            if ((object instanceof DeviceEntry)) {
                                DeviceEntry entry = (DeviceEntry) object;
                                if (entry.getDevice() instanceof TorleniaDevice) {
                                    final TorleniaItem torleniaItemSettings = ((TorleniaDevice) entry.getDevice())
                                            .getIdentity().getServer();
                                    if (torleniaItemSettings != null) {
                                        BandwidthSettingsDialog.DialogHolder.show(this.chControl, torleniaItemSettings.isEnabled(), new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                boolean enabled = ((BandwidthSettingsDialog) dialog).isBandwidthSaverChecked();
                                                torleniaItemSettings.setEnabled(enabled);
                                                if (isActive(UpnpLibraryFragment.this)) {
                                                    getControl(UpnpLibraryFragment.this).pauseService();
                                                }
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                            break;
                        // Delete runs RemoveCallback on the device's Login service.
                        case 3:
                            if ((object instanceof DeviceEntry)) {
                                DeviceEntry entry2 = (DeviceEntry) object;
                                if (entry2.getDevice() instanceof TorleniaDevice) {
                                    TorleniaDevice torleniaDevice2 = (TorleniaDevice) entry2.getDevice();
                                    LoginService loginService2 = (LoginService) torleniaDevice2.findService(new UDAServiceType("Login"));
                                    controlpt.execute(new RemoveCallback(this, loginService2, torleniaDevice2));
                                    return;
                                }
                            }
                            break;
                        case 6:
                            addItemToPlaylist(object, false);
                            return;
                        case 7:
                            // More from builds an ArtistContainer. Its id comes from the
                            // discography property's id attribute, its parent is the item's id,
                            // and its name and role come from the first ARTIST property. The
                            // discography URI is its only resource. The container is pushed onto
                            // the cache and browsed with refresh. Items without the property do
                            // nothing.
                            if ((object instanceof UPNPContentItem)) {
                                UPNPContentItem resState = (UPNPContentItem) object;
                                if (resState.getDidlObject() != null) {
                                    DIDLObject intObj = resState.getDidlObject();
                                    DIDLObject.Property discoProp = intObj.getFirstProperty(ArtistDiscographyUriProperty.class);
                                    if (discoProp != null) {
                                        URI rootUri = (URI) discoProp.getValue();
                                        String id = ((DIDLAttribute) discoProp.getAttribute("id").getValue()).getValue();
                                        PersonWithRole person = intObj.getFirstProperty(DIDLObject.Property.UPNP.ARTIST.class)
                                                .getValue();
                                        DIDLObject container = new ArtistContainer(id, intObj.getId(), person.getName(), person.getRole(), null);
                                        Res res = new Res();
                                        res.setValue(rootUri.toString());
                                        container.addResource(res);
                                        UPNPContentItem item = new UPNPContentItem(container, resState.getIDType(), resState.getUUID());
                                        showNode(renderer.getCache().pushEntry(item.getId(), item), true);
                                        return;
                                    }
                                }
                            }
                            break;
                        case 8:
                            if ((object instanceof UPNPContentItem)) {
                                UPNPContentItem resState2 = (UPNPContentItem) object;
                                Device device;
                                UPNPContentItem.ResourceQuality quality;
                                // For Torlenia items whose owner device has a server entry, quality
                                // is LOW while that server's enabled flag is set and HIGH
                                // otherwise. All other items pass null.
                                if (UPNPContentItem.IDType.isTorlenia(resState2.getIDType())
                                        && ((TorleniaDeviceIdentity) (device = renderer.findOwner(resState2)).getIdentity()).getServer() != null) {
                                    quality = UPNPContentItem.ResourceQuality.HIGH;
                                    if (((TorleniaDeviceIdentity) device.getIdentity()).getServer().isEnabled()) {
                                        quality = UPNPContentItem.ResourceQuality.LOW;
                                    }
                                } else {
                                    quality = null;
                                }
                                // The dialog follows the DIDL type: track, album, artist or
                                // playlist, or the radio dialog for the three Torlenia container
                                // types. Any other type opens nothing.
                                if ((resState2.getDidlObject() instanceof MusicTrack)) {
                                    TrackDetailsDialog3.TrackDetailsLauncher.show4(this.chControl, resState2, quality);
                                    return;
                                }
                                if ((resState2.getDidlObject() instanceof MusicAlbum)) {
                                    AlbumDetailsDialog.AlbumDetailsDialogHolder.showDialog(this.chControl, resState2, null);
                                    return;
                                }
                                if ((resState2.getDidlObject() instanceof ArtistContainer)) {
                                    TrackDetailsDialog.TrackDetailsPresenter.showTrackDetails(this.chControl, resState2, null);
                                    return;
                                }
                                if (!(resState2.getDidlObject() instanceof TorleniaRadioContainer) && !(resState2.getDidlObject() instanceof TorleniaFeedContainer)
                                        && !(resState2.getDidlObject() instanceof TorleniaDetailedFeedContainer)) {
                                    if ((resState2.getDidlObject() instanceof PlaylistContainer)) {
                                        TrackDetailsDialog2.TrackDetailsHelper.showDetails(this.chControl, resState2, null);
                                        return;
                                    }
                                    break;
                                }
                                RadioDetailsDialog.RadioDetailsLauncher.show3(this.chControl, resState2, quality);
                                return;
                            }
                            break;
                        // Open album builds a MusicAlbum from the track's AlbumUriProperty. It
                        // takes the property's id attribute, the track's album title and creator,
                        // and the track's album-art properties, with the URI as its resource. The
                        // album is then pushed onto the cache and browsed.
                        case 9:
                            if ((object instanceof UPNPContentItem)) {
                                UPNPContentItem resState3 = (UPNPContentItem) object;
                                if ((resState3.getDidlObject() instanceof MusicTrack)) {
                                    MusicTrack trackObject = (MusicTrack) resState3.getDidlObject();
                                    DIDLObject.Property albumProp = trackObject.getFirstProperty(AlbumUriProperty.class);
                                    if (albumProp != null) {
                                        URI rootUri2 = (URI) albumProp.getValue();
                                        String id2 = ((DIDLAttribute) albumProp.getAttribute("id").getValue()).getValue();
                                        DIDLObject container2 = new MusicAlbum(id2, trackObject.getId(), trackObject.getAlbum(),
                                                trackObject.getCreator(), null);
                                        container2.addProperties(trackObject.getProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class));
                                        Res res2 = new Res();
                                        res2.setValue(rootUri2.toString());
                                        container2.addResource(res2);
                                        UPNPContentItem item2 = new UPNPContentItem(container2, resState3.getIDType(), resState3.getUUID());
                                        showNode(renderer.getCache().pushEntry(item2.getId(), item2), true);
                                        return;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Image callback for the cover requests made in updateContentView. The bitmap is shown only
     * when the request name equals the current item's art URI for the requested size, or for
     * MEDIUM when the request has no size. A cover that arrives after the user has moved on is
     * dropped.
     */
    @Override
    public void onLoaded(ImageRequest request, CachedBitmap cached) {
        UpnpManager renderer = getRendererState();
        if (renderer != null && renderer.getCache().canBrowse()) {
            Object object = renderer.getCache().getCurrent().getValue();
            if (object instanceof UPNPContentItem) {
                UPNPContentItem content = (UPNPContentItem) object;
                UPNPContentItem.ArtSize size = request.getKey();
                String uri = content.getAlbumArtUri(size == null ? UPNPContentItem.ArtSize.MEDIUM : size);
                if (uri != null && uri.equals(request.getName()) && cached != null) {
                    this.coverImage.setImageDrawable(cached);
                    return;
                }
            } else {
                Log.w(TAG, "(" + this + ".onUpdate) currObject of incorrect instance");
            }
        }
    }

    /**
     * Called by the track picker with a cache position. The cache moves to that entry, selection
     * marks are cleared, and the entry is shown without refresh.
     */
    @Override
    public void onTrackSelected(int position) {
        UpnpManager renderer = getRendererState();
        if (this.isActive && renderer != null) {
            renderer.getCache().setIndex(position);
            clearItemSelections();
            showNode(renderer.getCache().getCurrent(), false);
        }
    }

    /**
     * chControl stays null when the host is not a CHControl, and onCreateView then returns no
     * view.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.chControl = null;
        if (context instanceof CHControl) {
            this.chControl = (CHControl) context;
        }
    }

    /**
     * One click handler for the header and all buttons; it is ignored while inactive. A busy
     * controller makes the back and search-cancel buttons reload the current node instead of
     * moving.
     */
    @Override
    public void onClick(View view) {
        if (this.isActive) {
            BrowseController svc = getUpnpService();
            UpnpManager renderer = getRendererState();
            int id = view.getId();
            int goUp = 1;
            if (id == R.id.upnpLibraryHeaderBackImageView) {
                if (renderer != null) {
                    // While the controller is not STATE_IDLE, toParent is 0 and back re-opens the
                    // current node. When it is idle, toParent is 1 and back goes to the previous
                    // entry.
                    int toParent = svc != null && svc.state != BrowseController.BrowseState.STATE_IDLE ? 0 : goUp;
                    clearItemSelections();
                    if (toParent != 0) {
                        showNode(renderer.getCache().getPrevious(), false);
                        return;
                    }
                    showNode(renderer.getCache().getCurrent(), false);
                }
                return;
            }
            // Tapping the title lists the cache's entries in the track picker, and onTrackSelected
            // jumps to the chosen one.
            if (id == R.id.upnpLibraryHeaderTextViewLarge) {
                if (renderer != null) {
                    TrackPickerDialog.TrackPickerHelper.showPicker(this.chControl, renderer.getCache().toArray(), this);
                }
                return;
            }
            int playMode;
            switch (id) {
                // Add opens the account picker. A chosen account is added, the Torlenia devices
                // are reloaded and the service is paused. Both the service and the account must be
                // non-null.
                case R.id.upnpLibraryButtonAdd: {
                    if (!this.chControl.isServiceBound()) {
                        return;
                    }
                    final TorleniaManager manager = this.chControl.getTorleniaManager();
                    TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.showNewDialog(this.chControl,
                            R.string.torlenia_dialog_account_add, manager, new ResultCallback() {
                        @Override
                        public void onResult(ControlDialog result, TorleniaItem account) {
                            if (getControl(UpnpLibraryFragment.this).getCHService() != null && account != null) {
                                manager.addAccount(account);
                                CHService service = getControl(UpnpLibraryFragment.this).getCHService();
                                if (service != null) {
                                    service.loadTorleniaDevices();
                                }
                                getControl(UpnpLibraryFragment.this).pauseService();
                            }
                        }
                    });
                    return;
                }
                // Swaps list and grid. The visible view's items are copied into the other adapter,
                // isListMode flips and the icon shows the way back. Both views must already have
                // adapters. The position is saved before and restored after, and because it lives
                // on the shared list, the scroll position carries across.
                case R.id.upnpLibraryButtonDisplay:
                    saveScrollState();
                    if (getActiveListView() instanceof ListView) {
                        ItemListAdapter adapter = (ItemListAdapter) this.gridView.getAdapter();
                        ItemListAdapter adapter1 = (ItemListAdapter) this.listView.getAdapter();
                        if (adapter != null && adapter1 != null) {
                            this.listView.setVisibility(View.GONE);
                            adapter.setItems(adapter1.getItems());
                            this.isListMode = true;
                            this.displayButton.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.ch_list_view));
                            this.gridView.setVisibility(View.VISIBLE);
                        }
                    } else if (getActiveListView() instanceof GridView) {
                        ItemListAdapter adapter = (ItemListAdapter) this.listView.getAdapter();
                        ItemListAdapter adapter1 = (ItemListAdapter) this.gridView.getAdapter();
                        if (adapter != null && adapter1 != null) {
                            this.gridView.setVisibility(View.GONE);
                            adapter.setItems(adapter1.getItems());
                            this.isListMode = false;
                            this.displayButton.setImageDrawable(ContextCompat.getDrawable(this.chControl, R.drawable.ch_grid_view));
                            this.listView.setVisibility(View.VISIBLE);
                        }
                    }
                    restoreScrollState();
                    return;
                // Enqueue and play fall through to the queueing code below, play with playMode 1
                // and enqueue with playMode 0.
                case R.id.upnpLibraryButtonEnqueue:
                    playMode = 0;
                    break;
                // Info works on the item tagged on the button. For Torlenia items whose owner has
                // a server entry, quality is LOW while that entry is enabled and HIGH otherwise;
                // all other items pass null. The dialog is chosen by DIDL type, as in
                // onItemSelected.
                case R.id.upnpLibraryButtonInfo:
                    if (view.getTag() instanceof UPNPContentItem) {
                        UPNPContentItem tag = (UPNPContentItem) view.getTag();
                        Device device;
                        UPNPContentItem.ResourceQuality quality;
                        if (renderer != null && UPNPContentItem.IDType.isTorlenia(tag.getIDType())
                                && ((TorleniaDeviceIdentity) (device = renderer.findOwner(tag)).getIdentity()).getServer() != null) {
                            quality = UPNPContentItem.ResourceQuality.HIGH;
                            if (((TorleniaDeviceIdentity) device.getIdentity()).getServer().isEnabled()) {
                                quality = UPNPContentItem.ResourceQuality.LOW;
                            }
                        } else {
                            quality = null;
                        }
                        if (tag.getDidlObject() instanceof MusicTrack) {
                            TrackDetailsDialog3.TrackDetailsLauncher.show4(this.chControl, tag, quality);
                            return;
                        }
                        if (tag.getDidlObject() instanceof MusicAlbum) {
                            AlbumDetailsDialog.AlbumDetailsDialogHolder.showDialog(this.chControl, tag, null);
                            return;
                        }
                        if (tag.getDidlObject() instanceof ArtistContainer) {
                            TrackDetailsDialog.TrackDetailsPresenter.showTrackDetails(this.chControl, tag, null);
                            return;
                        }
                        if (!(tag.getDidlObject() instanceof TorleniaRadioContainer) && !(tag.getDidlObject() instanceof TorleniaFeedContainer)
                                && !(tag.getDidlObject() instanceof TorleniaDetailedFeedContainer)) {
                            if (tag.getDidlObject() instanceof PlaylistContainer) {
                                TrackDetailsDialog2.TrackDetailsHelper.showDetails(this.chControl, tag, null);
                            }
                            return;
                        }
                        RadioDetailsDialog.RadioDetailsLauncher.show3(this.chControl, tag, quality);
                    }
                    return;
                // When the play button is tagged with a Torlenia radio, the radio becomes a single
                // MusicTrack with the radio's resources, artist properties and description. That
                // track goes straight to the connector. Any other tag queues items below.
                case R.id.upnpLibraryButtonPlay:
                    if (view.getTag() != null && view.getTag() instanceof UPNPContentItem
                            && ((UPNPContentItem) view.getTag()).getDidlObject() instanceof TorleniaRadioContainer) {
                        UPNPContentItem tag = (UPNPContentItem) view.getTag();
                        TorleniaRadioContainer radio = (TorleniaRadioContainer) tag.getDidlObject();
                        MusicTrack track = new MusicTrack(radio.getId(), (Container) radio, radio.getTitle(),
                                (String) null, (String) null, (String) null,
                                radio.getResources().toArray(new Res[radio.getResources().size()]));
                        track.addProperties(radio.getArtistProperties());
                        String artistName = radio.getArtistName();
                        // The artist is the radio's artist name, or its creator when the name is
                        // null.
                        String artist = artistName == null ? radio.getCreator() : artistName;
                        track.addProperty(new DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(artist)));
                        if (radio.getDescription() != null) {
                            track.setLongDescription(radio.getDescription());
                        }
                        if (renderer != null) {
                            renderer.getConnector().setItem(new UPNPContentItem(track, tag.getIDType(), tag.getUUID()), true);
                        }
                        return;
                    }
                    playMode = 1;
                    break;
                // Refresh re-opens the current node with refresh. At the server list this also
                // rescans devices.
                case R.id.upnpLibraryButtonRefresh:
                    if (renderer != null) {
                        clearItemSelections();
                        showNode(renderer.getCache().getCurrent(), true);
                    }
                    return;
                // When idle, search cancel goes to the entry from peekEntry(3). While the
                // controller is busy, it reloads the current node instead.
                case R.id.upnpLibraryButtonSearchCancel:
                    if (renderer != null) {
                        int toAncestor = svc != null && svc.state != BrowseController.BrowseState.STATE_IDLE ? 0 : goUp;
                        clearItemSelections();
                        if (toAncestor != 0) {
                            showNode(renderer.getCache().peekEntry(3), false);
                            return;
                        }
                        showNode(renderer.getCache().getCurrent(), false);
                    }
                    return;
                // The sort popup lists the node's SortingProperty criteria in order and marks the
                // one that has a current attribute. Each criterion's position becomes the index
                // that onActionSelected receives.
                case R.id.upnpLibraryButtonSort:
                    if (view.getTag() instanceof ValueNode && renderer != null) {
                        ValueNode tag = (ValueNode) view.getTag();
                        if (tag.getValue() instanceof UPNPContentItem) {
                            UPNPContentItem item = (UPNPContentItem) tag.getValue();
                            DeviceEntry entry = renderer.getCache().getRootDevice();
                            // Sorting is offered only when the current entry is an Torlenia device.
                            if (item.getDidlObject() != null && entry != null && entry.getDevice() instanceof TorleniaDevice) {
                                List<ItemsPopup.PopupItem> list = new ArrayList<>();
                                DIDLObject.Property[] properties = item.getDidlObject().getProperties(SortingProperty.class);
                                int position = 0;
                                for (DIDLObject.Property property : properties) {
                                    SortingCriteria criteria = (SortingCriteria) property.getValue();
                                    DIDLObject.Property currProperty = property.getAttribute("current");
                                    list.add(new ItemsPopup.PopupItem(criteria.getName(), position, currProperty != null));
                                    position++;
                                }
                                ItemsPopup.PopupHelper.showWithActions(getContext(), tag, "Sorting options", null, entry.toString(), list,
                                        this);
                            }
                        }
                    }
                    return;
                default:
                    return;
            }
            // Selected items are queued; with no selection, all playable items of the current list are used.
            List<String> selectedIds = new ArrayList<>();
            List<UPNPContentItem> selectedTracks = new ArrayList<>();
            List<String> allIds = new ArrayList<>();
            List<UPNPContentItem> allTracks = new ArrayList<>();
            ItemListAdapter adapter = getItemAdapter();
            if (adapter != null) {
                // Each content item is sorted into four lists: marked tracks, marked browsable
                // containers, all playable tracks, and all browsable albums or playlists. Every
                // selection mark is cleared on the way.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Object item = adapter.getItem(i);
                    if (item instanceof UPNPContentItem) {
                        UPNPContentItem content = (UPNPContentItem) item;
                        if (content.isHidden()) {
                            if (content.getDidlObject() instanceof MusicTrack) {
                                Res res = content.getResource();
                                if (res == null || res.getValue() != null) {
                                    Log.i(TAG, "(" + this + ".onClick) add item: " + content.getDidlObject().getTitle());
                                    selectedTracks.add(content);
                                }
                            } else if (content.isBrowsableContainer()) {
                                selectedIds.add(content.getId());
                            }
                        }
                        if (content.getDidlObject() instanceof MusicTrack) {
                            Res res = content.getResource();
                            if (res == null || res.getValue() != null) {
                                allTracks.add(content);
                            }
                        } else if ((content.getDidlObject() instanceof MusicAlbum || content.getDidlObject() instanceof PlaylistContainer)
                                && content.isBrowsableContainer()) {
                            allIds.add(content.getId());
                        }
                        content.setHidden(false);
                    }
                }
                // Each selection falls back on its own. For example, marking one album and no
                // tracks gives selectedIds holding that album and selectedTracks holding every
                // playable track in the list.
                if (selectedTracks.isEmpty()) {
                    selectedTracks = allTracks;
                }
                if (selectedIds.isEmpty()) {
                    selectedIds = allIds;
                }
                if (renderer != null) {
                    String containerId = adapter.getItems() instanceof ContentItemList
                            ? ((ContentItemList) adapter.getItems()).getObjectId() : null;
                    // The list sent to the player carries the on-screen list's object id, as in
                    // addItemToPlaylist.
                    ContentItemList addList = new ContentItemList(containerId, "LST%RES_ROOT");
                    addList.addAll(selectedTracks);
                    if (!selectedIds.isEmpty()) {
                        // playMode here and the mode passed to addItems count in opposite
                        // directions. The play button sets playMode 1 and sends mode 0, which adds
                        // and plays. The enqueue button sets playMode 0 and sends mode 1, which
                        // only appends. onContentChanged applies mode 0 with setTracks and
                        // mode 1 with addTracks.
                        if (playMode != 0) {
                            addItems(addList, selectedIds, 0);
                            return;
                        }
                        addItems(addList, selectedIds, 1);
                        return;
                    }
                    // With no containers to list, the tracks go straight to the player: setTracks
                    // with true for play, addTracks for enqueue.
                    if (playMode != 0) {
                        renderer.getBrowserHelper().setTracks(addList, true);
                    } else {
                        renderer.getBrowserHelper().addTracks(addList);
                    }
                    // Redraws so that the cleared selection marks disappear.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts inactive with no device. onCreateView fills deviceIdentity, and restoreBrowseState
     * sets isActive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceIdentity = null;
        this.isActive = false;
    }

    /**
     * Builds the view only when the argument resolves to an ExtendedDevice through
     * BaseDeviceFragment.findDevice; otherwise it returns null and sets a null device. Both views
     * start hidden and the header shows the select-server prompt. Every adapter starts with no
     * items until restoreBrowseState and updateContentView fill them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Device2 device = null;
        this.deviceIdentity = null;
        View view;
        if (this.chControl != null && getArguments() != null) {
            String identity = getArguments().getString("deviceIdentity");
            Device2 found = BaseDeviceFragment.findDevice(this.chControl, identity);
            if (found instanceof ExtendedDevice) {
                this.deviceIdentity = identity;
                view = LayoutInflater.from(this.chControl).inflate(R.layout.device_renderer_library_fragment, container, false);
                this.messageLayout = (LinearLayout) view.findViewById(R.id.upnpLibraryMessageLayout);
                this.messageTextView = (TextView) view.findViewById(R.id.messageTextView);
                this.messageTextView.setText(R.string.upnpLibraryNoServers);
                this.messageImageView = (ImageView) view.findViewById(R.id.messageImageView);
                this.messageImageView.setImageResource(R.drawable.message_information_mark);
                this.messageImageView.setVisibility(View.VISIBLE);
                this.headerLayout = (ViewGroup) view.findViewById(R.id.upnpLibraryHeaderLayout);
                this.headerBackImage = (CacheableImageView) view.findViewById(R.id.upnpLibraryHeaderBackImageView);
                this.headerBackImage.setImageBitmap(null);
                this.headerBackImage.setOnClickListener(this);
                this.headerBackImage.setOnLongClickListener(this);
                this.headerProgressBar = (ProgressBar) view.findViewById(R.id.upnpLibraryHeaderProgressBar);
                this.headerTextLarge = (TextView) view.findViewById(R.id.upnpLibraryHeaderTextViewLarge);
                this.headerTextLarge.setOnClickListener(this);
                this.headerTextLarge.setOnLongClickListener(this);
                this.headerTextLarge.setText(this.chControl.getResources().getString(R.string.upnpLibrarySelectServer));
                this.headerTextMedium = (TextView) view.findViewById(R.id.upnpLibraryHeaderTextViewMedium);
                this.headerTextMedium.setText(null);
                this.headerTextSmallLeft = (TextView) view.findViewById(R.id.upnpLibraryHeaderTextViewSmallLeft);
                this.headerTextSmallLeft.setText(null);
                this.headerTextSmallCenter = (TextView) view.findViewById(R.id.upnpLibraryHeaderTextViewSmallCenter);
                this.headerTextSmallCenter.setText(null);
                this.headerTextSmallRight = (TextView) view.findViewById(R.id.upnpLibraryHeaderTextViewSmallRight);
                this.headerTextSmallRight.setText(null);
                this.listView = (ListView) view.findViewById(R.id.upnpLibraryListView);
                this.listView.setChoiceMode(2);
                this.listView.setOnItemClickListener(this);
                this.listView.setOnItemLongClickListener(this);
                this.listView.setVisibility(View.GONE);
                this.gridView = (GridView) view.findViewById(R.id.upnpLibraryGridView);
                this.gridView.setChoiceMode(2);
                this.gridView.setOnItemClickListener(this);
                this.gridView.setOnItemLongClickListener(this);
                this.gridView.setVisibility(View.GONE);
                this.coverImage = (CacheableImageView) view.findViewById(R.id.upnpLibraryCoverImageView);
                this.coverImage.setImageBitmap(null);
                this.coverImage.setVisibility(View.GONE);
                this.refreshButton = (ImageButton) view.findViewById(R.id.upnpLibraryButtonRefresh);
                this.refreshButton.setOnClickListener(this);
                this.enqueueButton = (ImageButton) view.findViewById(R.id.upnpLibraryButtonEnqueue);
                this.enqueueButton.setOnClickListener(this);
                this.playButton = (ImageButton) view.findViewById(R.id.upnpLibraryButtonPlay);
                this.playButton.setOnClickListener(this);
                this.displayButton = (ImageButton) view.findViewById(R.id.upnpLibraryButtonDisplay);
                this.displayButton.setOnClickListener(this);
                this.infoButton = (ImageButton) view.findViewById(R.id.upnpLibraryButtonInfo);
                this.infoButton.setOnClickListener(this);
                this.sortButton = (ImageButton) view.findViewById(R.id.upnpLibraryButtonSort);
                this.sortButton.setOnClickListener(this);
                this.searchView = (SearchView) view.findViewById(R.id.upnpLibrarySearchView);
                this.searchView.setQueryHint("Search Library");
                this.searchView.setImeOptions(301989891);
                this.searchView.setOnQueryTextFocusChangeListener(this);
                this.searchView.setOnQueryTextListener(this);
                // The search view's first ImageView gets the app's search icon. Nothing changes
                // when none is found.
                ImageView searchIcon = (ImageView) findFirstImageView(this.searchView);
                if (searchIcon != null) {
                    searchIcon.setImageResource(R.drawable.ic_action_search);
                }
                this.searchCancelButton = (ImageButton) view.findViewById(R.id.upnpLibraryButtonSearchCancel);
                this.searchCancelButton.setOnClickListener(this);
                this.addButton = (Button) view.findViewById(R.id.upnpLibraryButtonAdd);
                this.addButton.setOnClickListener(this);
                // Five adapters: servers for the server list, list and grid for ordinary
                // containers, album for album tracks, and item for Torlenia radio and feed lists.
                this.serversAdapter = new UpnpServerListAdapter(this.chControl, null);
                this.listAdapter = new UpnpDeviceListAdapter2(this.chControl, null);
                this.albumAdapter = new UpnpAlbumTrackAdapter(this.chControl, null);
                this.itemAdapter = new UpnpDeviceListAdapter2(this.chControl, null);
                this.gridAdapter = new UpnpDeviceGridAdapter(this.chControl, null);
                device = found;
            } else {
                view = null;
            }
        } else {
            view = null;
        }
        // The base class gets the found device or null. getDevice5 then tells every other method
        // whether an ExtendedDevice is present.
        super.setDevice(device);
        return view;
    }

    /**
     * onStop, which runs before detach, has already cleared isActive and removed the state
     * listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.chControl = null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * A device entry opens a node keyed by its UDN, with refresh. A browsable container is opened
     * with refresh only for Torlenia items. A playable collection toggles its selection mark.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UpnpManager renderer = getRendererState();
        // Only taps in this fragment's own list or grid are handled.
        if (parent != null && renderer != null && (parent.getId() == R.id.upnpLibraryListView || parent.getId() == R.id.upnpLibraryGridView)) {
            Object obj = parent.getAdapter().getItem(position);
            if (obj instanceof DeviceEntry) {
                String deviceId = ((DeviceEntry) obj).getDevice().getIdentity().getUdn().toString();
                // Server entries are keyed in the cache by the device UDN and are always browsed
                // with refresh.
                showNode(renderer.getCache().pushEntry(deviceId, obj), true);
                return;
            }
            if (obj instanceof UPNPContentItem) {
                UPNPContentItem resState = (UPNPContentItem) obj;
                if (resState.isBrowsableContainer()) {
                    // Containers are keyed by item id, and refresh is requested only for Torlenia
                    // items.
                    showNode(renderer.getCache().pushEntry(resState.getId(), obj), UPNPContentItem.IDType.isTorlenia(resState.getIDType()));
                    return;
                }
                // A playable collection toggles its hidden flag, which onClick reads as a
                // selection mark, and the adapter redraws it.
                if (resState.isPlayableCollection()) {
                    resState.setHidden(!resState.isHidden());
                    ((ItemListAdapter) parent.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the long-press popup. Options come back through onItemSelected with the ids added
     * here. Link actions come back through onActionSelected with their list index. Returns true
     * only when a popup is shown, so other long presses fall through.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!this.isActive) {
            return false;
        }
        UpnpManager renderer = getRendererState();
        if (parent != null && renderer != null && (parent.getId() == R.id.upnpLibraryListView || parent.getId() == R.id.upnpLibraryGridView)) {
            Object clickedItem = parent.getAdapter().getItem(position);
            // A Torlenia server with a LoginService gets Logout when isFullyHydrated, plus
            // Settings and Delete. Other servers get no popup.
            if (clickedItem instanceof DeviceEntry) {
                DeviceEntry device = (DeviceEntry) clickedItem;
                if (device.getDevice() instanceof TorleniaDevice
                        && ((TorleniaDevice) device.getDevice()).findService(new UDAServiceType("Login")) instanceof LoginService) {
                    List<ItemsPopup.PopupItem> list = new ArrayList<>();
                    if (device.getDevice().isFullyHydrated()) {
                        list.add(new ItemsPopup.PopupItem("Logout", 1));
                    }
                    list.add(new ItemsPopup.PopupItem("Settings", 2));
                    list.add(new ItemsPopup.PopupItem("Delete", 3));
                    ItemsPopup.PopupHelper.show(getContext(), device, device.getDisplayName(), list, this);
                    return true;
                }
            } else if (clickedItem instanceof UPNPContentItem) {
                UPNPContentItem item2 = (UPNPContentItem) clickedItem;
                if (item2.getDidlObject() != null) {
                    DeviceEntry device2 = renderer.getCache().getRootDevice();
                    boolean canAddInfo = item2.getDidlObject().hasProperty(DIDLObject.Property.DC.DESCRIPTION.class);
                    List links;
                    boolean canSearchArtist;
                    boolean canAdd;
                    // Link actions, More from and Open album rely on properties that are read only
                    // when the cache's root device is a Torlenia device.
                    if (device2 != null && device2.getDevice() instanceof TorleniaDevice) {
                        links = item2.getDidlObject().getPropertyValues(ActionProperty.class);
                        canSearchArtist = item2.getDidlObject().hasProperty(ArtistDiscographyUriProperty.class);
                        canAdd = item2.getDidlObject().hasProperty(AlbumUriProperty.class);
                    } else {
                        links = null;
                        canSearchArtist = false;
                        canAdd = false;
                    }
                    List<ItemsPopup.PopupItem> listOptions = null;
                    // Info is offered for items with a description and for every album or track.
                    if (canAddInfo || (item2.getDidlObject() instanceof MusicAlbum) || (item2.getDidlObject() instanceof MusicTrack)) {
                        listOptions = new ArrayList<>();
                        listOptions.add(new ItemsPopup.PopupItem("Info", 8));
                    }
                    if (canSearchArtist && item2.getDidlObject().getCreator() != null) {
                        if (listOptions == null) {
                            listOptions = new ArrayList<>();
                        }
                        listOptions.add(new ItemsPopup.PopupItem("More from " + item2.getDidlObject().getCreator(), 7));
                    }
                    // "Open album" is not offered inside an album view (album adapter active), and
                    // it needs an AlbumUriProperty on an Torlenia device.
                    if (getItemAdapter() != this.albumAdapter && (item2.getDidlObject() instanceof MusicTrack)) {
                        MusicTrack trackObject = (MusicTrack) item2.getDidlObject();
                        if (canAdd && trackObject.getAlbum() != null) {
                            if (listOptions == null) {
                                listOptions = new ArrayList<>();
                            }
                            listOptions.add(new ItemsPopup.PopupItem("Open album '" + trackObject.getAlbum() + "'", 9));
                        }
                    }
                    if (item2.isPlayableCollection()) {
                        if (listOptions == null) {
                            listOptions = new ArrayList<>();
                        }
                        listOptions.add(new ItemsPopup.PopupItem("Add to queue", 6));
                    }
                    List<ItemsPopup.PopupItem> listActions;
                    String menuTitle;
                    // Each ActionProperty link becomes an action named after the link, with its
                    // index as id, under a title taken from the root device.
                    if (links != null && links.size() > 0) {
                        menuTitle = device2.toString();
                        listActions = new ArrayList<>();
                        for (int i = 0; i < links.size(); i++) {
                            listActions.add(new ItemsPopup.PopupItem(((NamedLink) links.get(i)).getName(), i));
                        }
                    } else {
                        menuTitle = null;
                        listActions = null;
                    }
                    if (listActions != null || listOptions != null) {
                        ItemsPopup.PopupHelper.showWithActions(getContext(), item2, item2.getTitle(), listOptions, menuTitle, listActions, this);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Long-pressing the back image opens the cache-entry picker. Long-pressing the title offers
     * Info and link actions for the item tagged on it by updateContentView. An untagged title, as
     * for search results or the server list, shows nothing.
     */
    @Override
    public boolean onLongClick(View clickedView) {
        UpnpManager renderer = getRendererState();
        if (this.isActive && renderer != null) {
            int id = clickedView.getId();
            if (id == R.id.upnpLibraryHeaderBackImageView) {
                TrackPickerDialog.TrackPickerHelper.showPicker(this.chControl, renderer.getCache().toArray(), this);
                return true;
            }
            if (id == R.id.upnpLibraryHeaderTextViewLarge) {
                UPNPContentItem item;
                List<ItemsPopup.PopupItem> listActions;
                List<ItemsPopup.PopupItem> listOptions;
                String menuTitle;
                if (clickedView.getTag() instanceof UPNPContentItem) {
                    item = (UPNPContentItem) clickedView.getTag();
                    if (item.getDidlObject() != null) {
                        DeviceEntry device = renderer.getCache().getRootDevice();
                        boolean canAddInfo = item.getDidlObject().hasProperty(DIDLObject.Property.DC.DESCRIPTION.class);
                        List links;
                        if (device != null && device.getDevice() instanceof TorleniaDevice) {
                            links = item.getDidlObject().getPropertyValues(ActionProperty.class);
                        } else {
                            links = null;
                        }
                        if (!canAddInfo && !(item.getDidlObject() instanceof MusicAlbum) && !(item.getDidlObject() instanceof MusicTrack)) {
                            listOptions = null;
                        } else {
                            listOptions = new ArrayList<>();
                            listOptions.add(new ItemsPopup.PopupItem("Info", 8));
                        }
                        if (links != null && links.size() > 0) {
                            menuTitle = device.toString();
                            listActions = new ArrayList<>();
                            for (int i = 0; i < links.size(); i++) {
                                listActions.add(new ItemsPopup.PopupItem(((NamedLink) links.get(i)).getName(), i));
                            }
                        } else {
                            menuTitle = null;
                            listActions = null;
                        }
                    } else {
                        listOptions = null;
                        menuTitle = null;
                        listActions = null;
                    }
                } else {
                    item = null;
                    listOptions = null;
                    menuTitle = null;
                    listActions = null;
                }
                // item is non-null here, because both lists stay null unless a tagged item with a
                // DIDL object was found.
                if (listActions != null || listOptions != null) {
                    ItemsPopup.PopupHelper.showWithActions(getContext(), item, item.getTitle(), listOptions, menuTitle, listActions, this);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Dismisses all dialogs and saves the scroll and tile state, then calls releaseCallbacks.
     * isActive stays true until onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.isActive) {
            RadioDetailsDialog.RadioDetailsLauncher.dismissCurrent();
            TrackDetailsDialog3.TrackDetailsLauncher.dismissCurrent();
            TorleniaAccountPickerDialog.TorleniaAccountPickerHelper.dismissCurrent();
            TorleniaLoginDialog.DialogHolder.dismissCurrent();
            TorleniaAccountDialog.AccountDialogHolder.dismissCurrent();
            AlbumDetailsDialog.AlbumDetailsDialogHolder.dismissCurrent();
            TrackDetailsDialog.TrackDetailsPresenter.dismissCurrent();
            TrackDetailsDialog2.TrackDetailsHelper.dismissCurrent();
            BandwidthSettingsDialog.DialogHolder.dismiss();
            TorleniaFormDialog.FormDialogHolder.dismiss();
            TrackPickerDialog.TrackPickerHelper.dismissCurrent();
            ItemsPopup.PopupHelper.dismissCurrent();
            if (super.getDevice5() instanceof ExtendedDevice) {
                saveScrollState();
                Settings settings = this.chControl.getMuteControl();
                if (settings != null) {
                    settings.setLibraryShowTiles(this.isListMode);
                }
            }
            releaseCallbacks();
        }
    }

    /**
     * Returning true consumes each keystroke without a live search; only a submit starts a search.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    /**
     * Submits the search, then collapses the search view and sets the same IME options as
     * onCreateView again.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!this.isActive) {
            return false;
        }
        performSearch(query);
        this.searchView.onActionViewCollapsed();
        this.searchView.setImeOptions(301989891);
        return true;
    }

    /**
     * Restores browsing only when the service is already bound. Otherwise onStateChanged does it
     * once the binding arrives, through the state listener registered in onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.chControl != null && this.chControl.isServiceBound()) {
            restoreBrowseState();
        }
    }

    /**
     * Resets isEmpty and the tile flag before restoreBrowseState loads their real values in
     * onResume. It also registers for service state changes and starts with the header hidden.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.isEmpty = false;
        this.isListMode = true;
        if (super.getDevice5() instanceof ExtendedDevice) {
            this.chControl.addStateListener(this);
            resetHeader();
        }
    }

    /**
     * Unregisters from state changes and deactivates, so callbacks arriving after stop are
     * ignored.
     */
    @Override
    public void onStop() {
        super.onStop();
        CHControl control = this.chControl;
        if (control != null) {
            control.removeStateListener(this);
        }
        this.isActive = false;
    }

    /**
     * For a content item, the index picks one of its ActionProperty links, which runs through
     * ActionCallback2. For a node, the index picks a sort criterion.
     */
    @Override
    public void onActionSelected(Object object, int index) {
        if (this.isActive) {
            ControlPoint controlpt = getControlPoint4();
            if (controlpt != null) {
                UpnpManager renderer = getRendererState();
                if (renderer != null) {
                    if (object instanceof UPNPContentItem) {
                        UPNPContentItem content = (UPNPContentItem) object;
                        if (content.getDidlObject() != null) {
                            List links = content.getDidlObject().getPropertyValues(ActionProperty.class);
                            // An index beyond the item's link list is ignored. The chosen link's
                            // URL runs against the cache's content directory through
                            // ActionCallback2.
                            if (index < links.size()) {
                                String linkUrl = ((NamedLink) links.get(index)).getUrl();
                                Service playlist = renderer.getCache().getContentDirectory();
                                controlpt.execute(new ActionCallback2(this, playlist, linkUrl, renderer, controlpt));
                                return;
                            }
                        }
                    } else if (object instanceof ValueNode) {
                        ValueNode node = (ValueNode) object;
                        if (node.getValue() instanceof UPNPContentItem) {
                            UPNPContentItem content2 = (UPNPContentItem) node.getValue();
                            if (content2.getDidlObject() != null) {
                                DIDLObject.Property[] properties = content2.getDidlObject().getProperties(SortingProperty.class);
                                int position = 0;
                                // Positions are counted in the same order as in the sort popup
                                // built in onClick, so index picks the same criterion.
                                for (DIDLObject.Property property : properties) {
                                    SortingCriteria criteria = (SortingCriteria) property.getValue();
                                    DIDLObject.Property currProperty = property.getAttribute("current");
                                    if (position == index) {
                                        // Choosing the criterion already marked current does
                                        // nothing. Any other criterion sets the node's name to the
                                        // criterion's value and re-opens the node with refresh.
                                        if (currProperty == null) {
                                            node.setName(criteria.getValue());
                                            clearItemSelections();
                                            showNode(node, true);
                                        }
                                        return;
                                    }
                                    position++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unless the cache is at its root, back goes up just like tapping the header back image. At
     * the root it returns false so the host handles back.
     */
    @Override
    public boolean handleBackPressed() {
        if (!this.isActive) {
            return false;
        }
        UpnpManager renderer = getRendererState();
        if (renderer != null && !renderer.getCache().isAtRoot()) {
            onClick(this.headerBackImage);
            return true;
        }
        return false;
    }

    /**
     * When the fragment becomes visible while the cache is at its root, it re-shows the current
     * entry without refresh.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        UpnpManager renderer = getRendererState();
        if (this.isActive && renderer != null && isVisible && renderer.getCache().isAtRoot()) {
            showNode(renderer.getCache().getCurrent(), false);
        }
    }

    @Override
    public void refreshView() {
    }
}
