/*
 * Binds UPnP content items to the cells of a grid, one icon, two text lines and a check box per
 * cell. setItems makes the adapter the listener of the current ContentItemList, so list changes,
 * finished image loads and check box toggles all end in notifyDataSetChanged. getView then rebinds
 * each visible cell from its item. It picks a placeholder icon and text by the item's DIDL type,
 * asks the player's ImageLoader for cover art, and colours the text by the item's hidden and
 * browsable flags. The text colours are taken once from the first inflated layout and kept in
 * fields that every later cell shares.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.ContentItemList;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import evrorex.TorleniaRadioContainer;

import app.browse.task.ArtistContainer;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.image.ItemListAdapter;

import app.cache.CachedBitmap;

import java.util.List;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

import playlist2.ContentListener;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * Also acts as the image-load callback and the check box listener for every cell it inflates, so
 * one instance serves all rows.
 */
public class UpnpDeviceGridAdapter extends ItemListAdapter implements ContentListener, ImageLoader.LoadCallback, CompoundButton.OnCheckedChangeListener {

    /**
     * Both colour fields start at 0, which getView reads as "not yet captured from the layout".
     */
    public UpnpDeviceGridAdapter(CHControl chControl, ContentItemList items) {
        super(chControl, R.layout.upnp_device_grid_item, items);
        this.chControl = chControl;
        this.mainTextColor=0;
        this.secondTextColor=0;
    }

    @Override
    public void onContentChanged(final List items) {
        notifyDataSetChanged();
    }

    /**
     * Moves the listener from the old list to the new one first, so only the list being shown can
     * trigger redraws of this adapter.
     */
    @Override
    public void setItems(List items) {
        if (getItems() instanceof ContentItemList) {
            ((ContentItemList)getItems()).setListener(null);
        }
        if (items instanceof ContentItemList) {
            ((ContentItemList)items).setListener(this);
        }
        super.setItems(items);
    }

    /**
     * Recycles convertView when given one and fills it from the item at position; cells are bound
     * again from scratch on every call.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        if (v==null) {
            // The inflater is fetched once and cached in the field for all later cells.
            if (inflater4==null) {
                inflater4 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            v = inflater4.inflate(R.layout.upnp_device_grid_item, parent, false);
            GridViewHolder holder = new GridViewHolder();
            holder.icon = v.findViewById(R.id.UPNPContentGridItemIcon);
            holder.checkBox = v.findViewById(R.id.UPNPContentGridItemCheckBox);
            // The same listener serves every check box; it finds the right item through the tag
            // set during binding.
            holder.checkBox.setOnCheckedChangeListener(this);
            holder.mainText = v.findViewById(R.id.lUPNPContentGridItemMain);
            // Remembers the layout's own colours so that reused cells, recoloured below, can be
            // put back to their default look.
            if (this.mainTextColor==0) this.mainTextColor = holder.mainText.getCurrentTextColor();
            holder.secondText = v.findViewById(R.id.lUPNPContentGridItemSecond);
            if (this.secondTextColor==0) this.secondTextColor = holder.secondText.getCurrentTextColor();
            v.setTag(holder);
        }
        // Without a player there is no ImageLoader, so the cell is returned without being bound,
        // and a recycled cell keeps its previous content.
        ImageLoader fl = this.chControl.getPlayer();
        if (fl==null) return v;
        UPNPContentItem upnpContentItem = (UPNPContentItem)super.getItem(position);
        if (upnpContentItem==null) return v;
        GridViewHolder holder = (GridViewHolder)v.getTag();
        // Both tags are set before setChecked below, so a change that setChecked fires reaches the
        // item of this cell and not the item of the cell's previous use.
        holder.icon.setTag(upnpContentItem);
        holder.checkBox.setTag(upnpContentItem);
        Bitmap bitmap = null;
        Bitmap defaultBitmap = fl.getMusicFolderLarge();

        // The specific types are tested before the generic Container and Item cases. MusicAlbum is
        // a jupnp Container subclass, so placing the Container test first would send albums to the
        // plain folder branch.
        if (upnpContentItem.getDidlObject() instanceof MusicAlbum) {
            MusicAlbum album = (MusicAlbum) upnpContentItem.getDidlObject();
            bitmap = fl.getAlbumFolderLarge();
            // The type's placeholder stays unless requestAsync returns a drawable at once; the
            // adapter passes itself as the callback, and its onLoaded redraws all cells.
            ImageRequest req = new ImageRequest(upnpContentItem, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            // A request with no name is not sent, so the placeholder icon is shown.
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(album.getTitle());
            String artist = album.getCreator();
            // A missing creator is shown as the localized unknown-artist text, so the second line
            // is never empty for albums.
            if (artist==null) {
                artist = getContext().getResources().getString(R.string.upnpUnknownArtist);
            }
            holder.secondText.setText(artist);
            holder.secondText.setVisibility(View.VISIBLE);
        } else if (upnpContentItem.getDidlObject() instanceof MusicTrack) {
            MusicTrack musicTrack = (MusicTrack) upnpContentItem.getDidlObject();
            bitmap = fl.getTrackNoteLarge();
            ImageRequest req = new ImageRequest(upnpContentItem, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(musicTrack.getTitle());
            holder.secondText.setVisibility(View.VISIBLE);
            holder.secondText.setText(musicTrack.getAlbum());
        } else if (upnpContentItem.getDidlObject() instanceof ArtistContainer) {
            ArtistContainer artistContainer = (ArtistContainer) upnpContentItem.getDidlObject();
            bitmap = fl.getUserFolderLarge();
            ImageRequest req = new ImageRequest(upnpContentItem, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(artistContainer.getTitle());
            holder.secondText.setVisibility(View.GONE);
        } else if (upnpContentItem.getDidlObject() instanceof PlaylistContainer) {
            PlaylistContainer playlistContainer = (PlaylistContainer) upnpContentItem.getDidlObject();
            bitmap = fl.getPlaylistFolderLarge();
            ImageRequest req = new ImageRequest(upnpContentItem, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(playlistContainer.getTitle());
            holder.secondText.setVisibility(View.GONE);
        } else if (upnpContentItem.getDidlObject() instanceof TorleniaRadioContainer) {
            TorleniaRadioContainer torleniaRadioContainer = (TorleniaRadioContainer) upnpContentItem.getDidlObject();
            bitmap = fl.getRadioLarge();
            ImageRequest req = new ImageRequest(upnpContentItem, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(torleniaRadioContainer.getTitle());
            // The second line is shown only when a long description exists; otherwise it
            // collapses.
            String s = torleniaRadioContainer.getLongDescription();
            holder.secondText.setText(s);
            if (s==null) holder.secondText.setVisibility(View.GONE);
            else  holder.secondText.setVisibility(View.VISIBLE);
        } else if (upnpContentItem.getDidlObject() instanceof Container) {
            Container container = (Container) upnpContentItem.getDidlObject();
            bitmap = fl.getMusicFolderLarge();
            ImageRequest req = new ImageRequest(upnpContentItem, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(container.getTitle());
            holder.secondText.setVisibility(View.GONE);
        } else if (upnpContentItem.getDidlObject() instanceof Item) {
            Item item = (Item) upnpContentItem.getDidlObject();
            holder.mainText.setText(item.getTitle());
            holder.secondText.setVisibility(View.GONE);
        } else {
            bitmap = defaultBitmap;
        }
        if (bitmap!=null) {
            holder.icon.setImageBitmap(bitmap);
            holder.icon.setVisibility(View.VISIBLE);
            // The check box mirrors the hidden flag, but it is shown only for playable
            // collections.
            holder.checkBox.setChecked(upnpContentItem.isHidden());
            if (upnpContentItem.isPlayableCollection()) holder.checkBox.setVisibility(View.VISIBLE);
            else holder.checkBox.setVisibility(View.GONE);
            // Hidden items are drawn in the selection colour. Containers that cannot be browsed
            // use the secondary colour for both lines, so they look dimmed.
            if (upnpContentItem.isHidden()) {
                holder.mainText.setTextColor(ContextCompat.getColor(getContext(),R.color.upnp_item_selected) );
                holder.secondText.setTextColor(ContextCompat.getColor(getContext(),R.color.upnp_item_selected) );
            } else {
                if ( (upnpContentItem.getDidlObject() instanceof Container) && (!upnpContentItem.isBrowsableContainer()) ) {
                    holder.mainText.setTextColor(this.secondTextColor);
                    holder.secondText.setTextColor(this.secondTextColor);
                } else {
                    holder.mainText.setTextColor(this.mainTextColor);
                    holder.secondText.setTextColor(this.secondTextColor);
                }
            }
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
            holder.mainText.setTextColor(this.mainTextColor);
            holder.secondText.setTextColor(this.secondTextColor);
        }
        return v;
    }

    @Override
    public void onLoaded(ImageRequest ref, CachedBitmap bitmap) {
        notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        Object o = checkBox.getTag();
        if (o==null) return;
        UPNPContentItem upnpContentItem = (UPNPContentItem)o;
        upnpContentItem.setHidden(isChecked);
        onContentChanged(getItems());
    }

    /**
     * Shared by all cells: the player source, the lazily created inflater and the two default
     * colours captured in getView.
     */
    public CHControl chControl;
    public LayoutInflater inflater4;
    public int mainTextColor;
    public int secondTextColor;

    /**
     * Cached in each cell's tag so that binding skips findViewById on reuse.
     */
    public static class GridViewHolder {
        public CacheableImageView icon;
        public CheckBox checkBox;
        public TextView mainText, secondText;
    }

}
