/*
 * Shows a browsable list of UPNPContentItem entries with cover art, title, album, artist, duration
 * and track number, using each item's hidden flag as its selection state. The adapter listens to a
 * ChangeNotifyingList; each content change redraws the list, recomputes whether any item is
 * selected and reports the before and after values to an optional SelectionListener. Clicking a
 * row's icon toggles that item's flag, while selectAll and deselectAll change every flag with list
 * notifications suspended. For an expanded track the duration column can show the value in
 * seekMillis instead of the track length. Cover art is requested asynchronously, and onLoaded
 * redraws the list when a bitmap arrives.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.browse.task.ChangeNotifyingList;
import app.browse.task.Duration;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.image.ItemListAdapter;
import app.cache.CachedBitmap;
import playlist2.ContentListener;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.item.MusicTrack;

import uk.co.senab.bitmapcache.CacheableImageView;

public class UpnpDeviceListAdapter extends ItemListAdapter implements ContentListener, ImageLoader.LoadCallback,
        View.OnClickListener {

    /**
     * One holder is created per inflated row and stored as the row's tag; the icon view's own tag
     * is set to the bound item in getView.
     */
    public static class DeviceViewHolder {
        public CacheableImageView icon;
        public TextView title;
        public TextView album;
        public TextView artist;
        public TextView duration;
        public TextView trackNumber;
        public ImageView selection;
    }

    /**
     * Layout default colours captured on first inflation, with 0 meaning not yet captured; they
     * are reapplied to rows that are neither expanded nor hidden.
     */
    public int mainTextColor;
    public int secondTextColor;
    public int thirdTextColor;
    public int fourthTextColor;
    public int fifthTextColor;
    public CHControl control;
    public LayoutInflater inflater2;

    /**
     * Last result of hasSelectedItem. It is kept so onContentChanged can report the state before and
     * after a change.
     */
    public boolean anySelected;

    /**
     * Optional; while null, selection changes are computed but not reported.
     */
    public SelectionListener listener;
    /**
     * -1 means no seek value. Otherwise getView passes it to Duration.setSeconds for expanded
     * track rows, and updateSeekMillis fills it from getTotalSeconds, so on that path it holds
     * seconds despite the name.
     */
    public long seekMillis;

    public interface SelectionListener {

        /**
         * Receives the selection state from before and after a content change, which may be equal.
         */
        void onSelectionChanged(boolean wasAnySelectedBefore, boolean isAnySelectedNow);
    }

    public UpnpDeviceListAdapter(CHControl control) {
        // Starts with no list; items can be supplied later through setItems.
        this(control, null);
    }

    public UpnpDeviceListAdapter(CHControl control, ChangeNotifyingList items) {
        super(control, R.layout.upnp_device_list_item, items);
        this.control = control;
        mainTextColor = 0;
        secondTextColor = 0;
        thirdTextColor = 0;
        fourthTextColor = 0;
        fifthTextColor = 0;
        seekMillis = -1;
        // Seeds the baseline, so the first onContentChanged compares against the real starting
        // state.
        anySelected = hasSelectedItem();
        if (items != null) {
            // The constructor attaches the listener itself; setItems does the same for lists set
            // later.
            items.setListener(this);
        }
        listener = null; // no listener by default
    }

    @Override
    public void onContentChanged(List items) {
        // The list is redrawn first; the old flag is then saved before being recomputed. Example:
        // with one item selected and then deselected, prev is true, the new value is false, and
        // the listener gets (true, false).
        notifyDataSetChanged();
        boolean prevSelected = anySelected;
        anySelected = hasSelectedItem();
        if (listener != null) {
            listener.onSelectionChanged(prevSelected, anySelected);
        }
    }

    @Override
    public void setItems(List items) {
        // The old list is detached before the new one is checked, so when this throws for a list
        // of another type, the old list has already stopped notifying the adapter.
        if (super.getItems() instanceof ChangeNotifyingList) {
            ((ChangeNotifyingList)super.getItems()).setListener(null);
        }
        if (items instanceof ChangeNotifyingList) {
            ((ChangeNotifyingList)items).setListener(this);
            super.setItems(items);
        } else if (items == null) {
            super.setItems(null);
        } else {
            throw new IllegalArgumentException("List doesn't have correct type.");
        }
    }

    public void refreshViews() {
        // Runs the full content-change path, so the selection listener is called even when no flag
        // changed.
        onContentChanged(getItems());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            if (inflater2 == null) {
                inflater2 = (LayoutInflater)getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }

            convertView = inflater2.inflate(R.layout.upnp_device_list_item, parent, false);

            DeviceViewHolder holder = new DeviceViewHolder();
            holder.icon = (CacheableImageView) convertView.findViewById(R.id.UPNPDeviceItemIcon);
            // The adapter handles every icon's clicks; onClick finds the item through the tag
            // getView puts on the icon.
            holder.icon.setOnClickListener(this);
            holder.selection = (ImageView) convertView.findViewById(R.id.UPNPDeviceItemSelection);
            holder.selection.setVisibility(View.GONE);
            holder.title = (TextView) convertView.findViewById(R.id.UPNPDeviceItemMain);
            if (mainTextColor == 0) {
                mainTextColor = holder.title.getCurrentTextColor();
            }
            holder.album = (TextView) convertView.findViewById(R.id.UPNPDeviceItemSecond);
            if (secondTextColor == 0) {
                secondTextColor = holder.album.getCurrentTextColor();
            }
            holder.artist = (TextView) convertView.findViewById(R.id.UPNPDeviceItemThird);
            if (thirdTextColor == 0) {
                thirdTextColor = holder.artist.getCurrentTextColor();
            }
            holder.duration = (TextView) convertView.findViewById(R.id.UPNPDeviceItemFourth);
            if (fourthTextColor == 0) {
                fourthTextColor = holder.duration.getCurrentTextColor();
            }
            holder.trackNumber = (TextView) convertView.findViewById(R.id.UPNPDeviceItemFifth);
            if (fifthTextColor == 0) {
                fifthTextColor = holder.trackNumber.getCurrentTextColor();
            }
            convertView.setTag(holder);
        }

        ImageLoader imageLoader = control.getPlayer();
        if (imageLoader != null) {

            UPNPContentItem item = (UPNPContentItem)getItem(position);
            if (item != null) {

                DeviceViewHolder holder = (DeviceViewHolder)convertView.getTag();
                // Read for every row, because a missing album or artist is hidden differently in
                // portrait and landscape.
                int deviceOrientation = getContext().getResources().getConfiguration().orientation;

                holder.icon.setTag(item);
                String title = null;
                String album = null;
                String artist = null;
                String detail = null;
                String trackNum = null;
                // Folder icon by default; the track path below replaces it with a note or with
                // cover art.
                Bitmap iconInUse = imageLoader.getMusicFolderSmall();

                if(item.getMusicTrack() != null)
                {

                    MusicTrack mt = item.getMusicTrack();
                    title = mt.getTitle();
                    album = mt.getAlbum();
                    artist = mt.getCreator() != null ? mt.getCreator() : (mt.getFirstArtist() != null ? mt.getFirstArtist().getName() : null);
                    iconInUse = imageLoader.getTrackNoteSmall();

                    // Medium art at 256 by 256. A non-null drawable returned straight away
                    // replaces the note icon; the adapter is passed as the load callback, and its
                    // onLoaded redraws the list when a bitmap arrives.
                    ImageRequest request = new ImageRequest(item, UPNPContentItem.ArtSize.MEDIUM, 256, 256);
                    // Items whose request has no name are not sent to the loader and keep the note
                    // icon.
                    if(request.getName() != null)
                    {
                        BitmapDrawable drawable = imageLoader.requestAsync(request, this, false);
                        if (drawable != null) {
                            iconInUse = drawable.getBitmap();
                        }
                    }

                    if(album == null)
                    {
                        // A missing album collapses in portrait (GONE), keeps its space in
                        // landscape (INVISIBLE), and stays visible but empty in any other
                        // orientation.
                        if(deviceOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
                        {
                            holder.album.setVisibility(View.GONE);
                        }
                        else if(deviceOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                        {
                            holder.album.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        holder.album.setVisibility(View.VISIBLE);
                    }

                    if(artist == null)
                    {
                        // Same orientation rule as for the album line.
                        if(deviceOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
                        {
                            holder.artist.setVisibility(View.GONE);
                        }
                        else if(deviceOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                        {
                            holder.artist.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            holder.artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        holder.artist.setVisibility(View.VISIBLE);
                    }

                    if(mt.getOriginalTrackNumber() != null)
                    {
                        // Formatted through the upnpTrackNum string resource with Locale.US, so
                        // digits are not localised.
                        trackNum = String.format(Locale.US, getContext().getResources().getString(R.string.upnpTrackNum), mt.getOriginalTrackNumber());
                    }

                    holder.title.setText(title);
                    holder.album.setText(album);
                    holder.artist.setText(artist);

                    holder.trackNumber.setText(trackNum);
                    if(trackNum != null)
                    {
                        holder.trackNumber.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.trackNumber.setVisibility(View.GONE);
                    }
                    // An expanded track shows the seek value in place of its length; for example,
                    // a seekMillis of 125 is passed to setSeconds as 125 seconds.
                    if (seekMillis >= 0 && item.isExpanded()) {
                        detail = (new Duration()).setSeconds(seekMillis).toString();
                    } else {
                        // A null resource or duration, or any parse exception, leaves the duration
                        // text blank.
                        try {
                            if (item.getResource() != null) {
                                detail = item.getResource().getDuration();
                                if (detail != null) {
                                    detail = Duration.parse(detail).toString();
                                }
                            }
                        } catch (Exception ex) {
                            detail = null;
                        }
                    }
                    holder.duration.setText(detail);
                    holder.duration.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Every local is still null here, so non-track rows get all text cleared,
                    // while visibilities keep whatever a recycled row last had.
                    holder.title.setText(title);
                    holder.album.setText(album);
                    holder.artist.setText(artist);
                    holder.duration.setText(detail);
                    holder.trackNumber.setText(trackNum);
                }

                // Non-track rows still reach this branch with the folder icon, unless the loader
                // returned null for both icons.
                if(iconInUse != null)
                {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageBitmap(iconInUse);

                    if (item.isHidden()) {
                        holder.selection.setVisibility(View.VISIBLE);
                    } else {
                        holder.selection.setVisibility(View.GONE);
                    }

                    // Expanded takes priority over hidden for text colour, while the selection
                    // marker above still follows the hidden flag alone.
                    if (item.isExpanded()) {
                        holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_highlighted));
                        holder.album.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_highlighted));
                        holder.artist.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_highlighted));
                        holder.duration.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_highlighted));
                        holder.trackNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_highlighted));

                    } else if (item.isHidden()) {
                        holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_selected));
                        holder.album.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_selected));
                        holder.artist.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_selected));
                        holder.duration.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_selected));
                        holder.trackNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_selected));

                    } else {
                        // Restores the captured defaults that a recycled row may have replaced
                        // with a highlight or selection colour.
                        holder.title.setTextColor(mainTextColor);
                        holder.album.setTextColor(secondTextColor);
                        holder.artist.setTextColor(thirdTextColor);
                        holder.duration.setTextColor(fourthTextColor);
                        holder.trackNumber.setTextColor(fifthTextColor);
                    }
                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.selection.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    public void resetSeek() {
        // After this, expanded rows go back to showing the track length.
        seekMillis = -1;
    }

    @Override
    public ChangeNotifyingList getItems() {
        // Lists stored through setItems are a ChangeNotifyingList or null, so the cast holds for
        // them.
        return (ChangeNotifyingList)super.getItems();
    }

    public boolean hasSelectedItem() {
        // A null list or a list of any other type counts as nothing selected; the scan stops at
        // the first hidden item.
        if (super.getItems() instanceof ChangeNotifyingList) {
            List<UPNPContentItem> items = super.getItems();
            for (UPNPContentItem item : items) {
                if (item.isHidden()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Parcelable saveState() {
        ChangeNotifyingList list = getItems();
        // Returns null when no list is set; otherwise the list's own state object.
        if (list == null) return null;
        return list.getState();
    }

    public void restoreState(Parcelable state) {
        ChangeNotifyingList list = getItems();
        // The state is ignored when no list is set at the time of the call.
        if (list == null) return;
        list.setState(state);
    }

    @Override
    public void onLoaded(ImageRequest request, CachedBitmap bitmap) {
        // Any finished image load redraws the whole list, so the arriving art replaces the
        // placeholder on the next bind.
        notifyDataSetChanged();
    }

    public void selectAll() {

        if (super.getItems() instanceof ChangeNotifyingList) {
            ChangeNotifyingList items = (ChangeNotifyingList) super.getItems();
            // Notifications are suspended around the loop, so setting each item's flag does not
            // notify the adapter once per item.
            items.suspendNotifications();
            for (int i = 0; i < items.size(); ++i) {
                ((UPNPContentItem)items.get(i)).setHidden(true);
            }
            items.resumeNotifications();
        }
    }

    public void deselectAll() {

        if (super.getItems() instanceof ChangeNotifyingList) {
            ChangeNotifyingList items = (ChangeNotifyingList) super.getItems();
            // Same batching as selectAll, clearing every flag.
            items.suspendNotifications();
            for (int i = 0; i < items.size(); ++i) {
                ((UPNPContentItem)items.get(i)).setHidden(false);
            }
            items.resumeNotifications();
        }
    }

    @Override
    public void onClick(View view) {

        // Only views tagged with an item respond; getView sets that tag on each row's icon.
        if (view.getTag() instanceof UPNPContentItem) {
            toggleItem((UPNPContentItem)view.getTag());
            refreshViews();
        }
    }

    public void updateSeekMillis(UPNPContentItem item) {
        // Reset first, so a null item, a non-track, a missing duration or a parse failure all
        // leave no seek value.
        seekMillis = -1;
        // Attempt to set seek time
        if (item != null && item.getMusicTrack() != null) {
            item.getMusicTrack();
            if (item.getResource() != null) {
                try {
                    String durationString = item.getResource().getDuration();
                    if (durationString != null) {
                        Duration myD = Duration.parse(durationString);
                        // Stores the track's full length in seconds, which an expanded row then
                        // shows in its duration column.
                        seekMillis = myD.getTotalSeconds();
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public Boolean toggleItemAt(int position) {
        // Returns the new flag value, or null when the position is outside 0 to getCount() - 1 or
        // the list is not a ChangeNotifyingList; for example, position 3 on a three-item list
        // gives null.
        Boolean ret = null;
        if (position >= 0 && position < getCount()) {
            if (super.getItems() instanceof ChangeNotifyingList) {
                ((UPNPContentItem)super.getItems().get(position)).setHidden((ret = !((UPNPContentItem)super.getItems().get(position)).isHidden()));
                refreshViews();
            }
        }
        return ret;
    }

    public Boolean toggleItem(UPNPContentItem item) {
        // Returns the item's new flag, or null for a null item; the item is not checked for
        // membership in this adapter's list.
        Boolean ret = null;
        if (item != null) {
            item.setHidden((ret = !item.isHidden()));
            refreshViews();
        }
        return ret;
    }

    public void setStartTime(long rowId, long position) {
        // Stores position as the seek value for expanded track rows; getView reads it as seconds.
        seekMillis = position;
    }
}
