/*
 * Builds rows for the contents of an album from UPNPContentItem entries. Music tracks show a note
 * icon, title, optional creator, track number and duration; containers show a folder icon and
 * title; any other object hides the row's content. The adapter registers as listener on its
 * ContentItemList, and both content changes and image-load callbacks simply redraw through
 * notifyDataSetChanged. Row views are cached in a TrackViewHolder kept as the row's tag, and the
 * layout's default text colours are captured from the first inflated row so rows drawn in the
 * selected colour can be restored when recycled. An item whose hidden flag is set is drawn as
 * selected.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.browse.task.Duration;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.image.ItemListAdapter;
import app.cache.CachedBitmap;
import playlist2.ContentListener;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.ContentItemList;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.MusicTrack;

import uk.co.senab.bitmapcache.CacheableImageView;

public class UpnpAlbumTrackAdapter extends ItemListAdapter implements ContentListener, ImageLoader.LoadCallback {

    /**
     * One holder is created per inflated row and stored as the row's tag, so rebinding a recycled
     * row needs no findViewById calls.
     */
    public static class TrackViewHolder {
        public CacheableImageView icon;
        public TextView title;
        public TextView artist;
        public TextView trackNumber;
        public TextView time;
        public ImageView selection;
    }

    /**
     * Default colours read from the layout on first inflation; 0 means not yet captured, so a
     * colour whose int value is 0 would be read again on every inflation.
     */
    public int mainTextColor;
    public int titleTextColor;
    public int artistTextColor;
    public int timeTextColor;

    public CHControl control;
    public LayoutInflater inflater3;

    /**
     * True gives track rows a creator line with a one-line title; false hides the creator and lets
     * the title wrap to two lines.
     */
    public boolean showCreator;

    public UpnpAlbumTrackAdapter(CHControl control, ContentItemList items) {
        super(control, R.layout.upnp_device_list_item_track_in_album, items);
        this.control = control;
        mainTextColor = 0;
        titleTextColor = 0;
        artistTextColor = 0;
        timeTextColor = 0;
        showCreator = false;
    }

    @Override
    public void onContentChanged(List items) {
        // The list argument is not read; redrawing makes the adapter fetch its own items again.
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List items) {
        // The old list is detached first so it stops redrawing this adapter; a list of another
        // type is stored without any listener being set.
        if (super.getItems() instanceof ContentItemList) {
            ((ContentItemList)super.getItems()).setListener(null);
        }
        if (items instanceof ContentItemList) {
            ((ContentItemList)items).setListener(this);
        }
        super.setItems(items);
    }

    public void setShowCreator(boolean show) {
        showCreator = show;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            if (inflater3 == null) {
                inflater3 = (LayoutInflater)getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }

            convertView = inflater3.inflate(R.layout.upnp_device_list_item_track_in_album, parent, false);

            TrackViewHolder holder = new TrackViewHolder();
            holder.icon = (CacheableImageView) convertView.findViewById(R.id.UPNPDeviceItemTrackIcon);
            holder.selection = (ImageView) convertView.findViewById(R.id.UPNPDeviceItemTrackSelection);
            // Selection marker and track number start hidden; getView shows them only for items
            // that need them.
            holder.selection.setVisibility(View.GONE);
            holder.trackNumber = (TextView) convertView.findViewById(R.id.UPNPDeviceItemTrackNum);
            holder.trackNumber.setVisibility(View.GONE);
            if (mainTextColor == 0) {
                // Taken from the track number view before any colour is applied to it, so it holds
                // the layout's default.
                mainTextColor = holder.trackNumber.getCurrentTextColor();
            }
            holder.title = (TextView) convertView.findViewById(R.id.UPNPDeviceItemTrackTitle);
            if (titleTextColor == 0) {
                titleTextColor = holder.title.getCurrentTextColor();
            }
            holder.artist = (TextView) convertView.findViewById(R.id.UPNPDeviceItemTrackArtist);
            if (artistTextColor == 0) {
                artistTextColor = holder.artist.getCurrentTextColor();
            }
            holder.time = (TextView) convertView.findViewById(R.id.UPNPDeviceItemTrackTime);
            if (timeTextColor == 0) {
                timeTextColor = holder.time.getCurrentTextColor();
            }
            convertView.setTag(holder);
        }

        // When the player is null nothing is bound and the row is returned as it was, which for a
        // recycled row means its previous item's content.
        ImageLoader imageLoader = control.getPlayer();
        if (imageLoader != null) {

            UPNPContentItem item = (UPNPContentItem)getItem(position);
            if (item != null) {

                TrackViewHolder holder = (TrackViewHolder)convertView.getTag();

                // The icon carries the item it currently shows.
                holder.icon.setTag(item);
                String title = null;
                String artist = null;
                String trackNum = null;
                String trackTime = null;
                Bitmap iconInUse = null;
                imageLoader.getMusicFolderSmall();

                if(item.getDidlObject() instanceof MusicTrack)
                {

                    MusicTrack mt = (MusicTrack) item.getDidlObject();
                    iconInUse = imageLoader.getTrackNoteSmall();

                    title = mt.getTitle();
                    holder.title.setText(title);
                    holder.title.setVisibility(View.VISIBLE);

                    if (showCreator) {
                        // Prefers the creator string, then the first artist's name; null clears
                        // the text view.
                        artist = mt.getCreator() != null ? mt.getCreator() : (mt.getFirstArtist() != null ? mt.getFirstArtist().getName() : null);
                        holder.artist.setText(artist);
                        holder.artist.setVisibility(View.VISIBLE);
                        holder.title.setMaxLines(1);
                    } else {
                        holder.artist.setVisibility(View.GONE);
                        holder.title.setMaxLines(2);
                    }

                    if(mt.getOriginalTrackNumber() != null)
                    {
                        // The number is formatted through the upnpTrackNum string resource with
                        // Locale.US, so digits are not localised.
                        trackNum = String.format(Locale.US, getContext().getResources().getString(R.string.upnpTrackNum), mt.getOriginalTrackNumber());
                    }
                    holder.trackNumber.setText(trackNum);
                    if(trackNum != null)
                    {
                        holder.trackNumber.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.trackNumber.setVisibility(View.GONE);
                    }

                    if (item.getResource() != null) {
                        try {
                            // The resource's duration text is normalised through Duration.parse; a
                            // null duration or any exception while parsing leaves the time blank
                            // instead of failing the row.
                            trackTime = item.getResource().getDuration();
                            if (trackTime != null) {
                                trackTime = Duration.parse(trackTime).toString();
                            }
                        } catch (Exception ex) {
                            trackTime = null;
                        }
                    }
                    holder.time.setText(trackTime);
                    // Set visible even when the text is null, which undoes the INVISIBLE state a
                    // recycled container row may have left.
                    holder.time.setVisibility(View.VISIBLE);
                }
                else if (item.getDidlObject() instanceof Container)
                {
                    Container c = (Container) item.getDidlObject();
                    iconInUse = imageLoader.getMusicFolderSmall();
                    title = c.getTitle();
                    holder.title.setText(title);
                    holder.title.setVisibility(View.VISIBLE);
                    // INVISIBLE hides artist and time while keeping the space they occupy; the
                    // track number is removed entirely.
                    holder.artist.setVisibility(View.INVISIBLE);
                    holder.trackNumber.setVisibility(View.GONE);
                    holder.time.setVisibility(View.INVISIBLE);

                }
                else  // neither a track nor a container: hide the row's content
                {
                    // iconInUse stays null on this path, so the branch below also hides the
                    // selection marker.
                    holder.icon.setVisibility(View.GONE);
                    holder.title.setVisibility(View.GONE);
                    holder.artist.setVisibility(View.GONE);
                    holder.trackNumber.setVisibility(View.GONE);
                    holder.time.setVisibility(View.GONE);
                }

                // An icon is assigned only on the track and container paths; if the loader
                // returned null there, the row falls through to the hiding branch.
                if(iconInUse != null)
                {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageBitmap(iconInUse);

                    // The hidden flag is what this adapter treats as selected: it both shows the
                    // marker and switches the text colour.
                    if (item.isHidden()) {
                        holder.selection.setVisibility(View.VISIBLE);
                    } else {
                        holder.selection.setVisibility(View.GONE);
                    }

                    if (item.isHidden()) {
                        holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_selected));
                        holder.artist.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_selected));
                        holder.trackNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_selected));
                        holder.time.setTextColor(ContextCompat.getColor(getContext(), R.color.upnp_item_selected));

                    } else {
                        // Restoring the captured defaults matters because a recycled row may still
                        // carry the selected colour from its previous item.
                        holder.title.setTextColor(titleTextColor);
                        holder.artist.setTextColor(artistTextColor);
                        holder.trackNumber.setTextColor(mainTextColor);
                        holder.time.setTextColor(timeTextColor);
                    }
                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.selection.setVisibility(View.GONE);
                    holder.trackNumber.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    @Override
    public void onLoaded(ImageRequest request, CachedBitmap bitmap) {
        // Any finished image load redraws every visible row.
        notifyDataSetChanged();
    }
}
