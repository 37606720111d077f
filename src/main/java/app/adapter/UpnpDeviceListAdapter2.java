/*
 * Binds UPnP content items to rows of a list: an icon, a selection marker and up to five text
 * lines. setItems attaches the adapter as listener of the current ContentItemList. List changes,
 * finished image loads and taps on a row icon all end in notifyDataSetChanged. getView then fills
 * each row by the item's DIDL type: track count for albums, album, artist, track number and
 * duration for tracks, and a description for the long-description containers. It also collapses or
 * blanks empty lines depending on screen orientation. Default text colours are captured from the
 * first inflated row and shared by all rows.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.ContentItemList;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import evrorex.TorleniaDetailedFeedContainer;
import evrorex.TorleniaFeedContainer;
import evrorex.TorleniaRadioContainer;

import app.browse.task.ArtistContainer;
import app.browse.task.Duration;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.image.ItemListAdapter;

import app.cache.CachedBitmap;

import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

import playlist2.ContentListener;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * Registers itself as the click listener of every row icon, so a tap on the icon toggles the
 * item's hidden flag instead of reaching the row.
 */
public class UpnpDeviceListAdapter2 extends ItemListAdapter implements ContentListener, ImageLoader.LoadCallback, View.OnClickListener {

    /**
     * All five colour fields start at 0, meaning "not yet read from the layout"; getView fills
     * each one from the first row it inflates.
     */
    public UpnpDeviceListAdapter2(CHControl chControl, ContentItemList items) {
        super(chControl, R.layout.upnp_device_list_item, items);
        this.chControl = chControl;
        this.mainTextColor=0;
        this.secondTextColor=0;
        this.thirdTextColor=0;
        this.fourthTextColor=0;
        this.fifthTextColor=0;
    }

    @Override
    public void onContentChanged(final List items) {
        notifyDataSetChanged();
    }

    /**
     * Detaches from the old list before attaching to the new one, so a list that is no longer
     * shown cannot trigger redraws.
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
     * Reuses convertView when given one and rebinds every view from the item. Each branch sets the
     * visibility of all text lines it uses, so a recycled row shows no stale lines.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v==null) {
            // The inflater is looked up once and kept in the field.
            if (inflater5==null) {
                inflater5 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            v = inflater5.inflate(R.layout.upnp_device_list_item, parent, false);
            ListViewHolder holder = new ListViewHolder();
            holder.icon =  v.findViewById(R.id.UPNPDeviceItemIcon);
            holder.icon.setOnClickListener(this);
            holder.selectionIcon = v.findViewById(R.id.UPNPDeviceItemSelection);
            // Hidden until binding decides, from the item's hidden flag, whether the selection
            // marker shows.
            holder.selectionIcon.setVisibility(View.GONE);
            holder.mainText = v.findViewById(R.id.UPNPDeviceItemMain);
            // Each default colour is read once so that rows recoloured as hidden or dimmed can be
            // reset when reused.
            if (this.mainTextColor==0) this.mainTextColor = holder.mainText.getCurrentTextColor();
            holder.secondText = v.findViewById(R.id.UPNPDeviceItemSecond);
            if (this.secondTextColor==0) this.secondTextColor = holder.secondText.getCurrentTextColor();
            holder.thirdText = v.findViewById(R.id.UPNPDeviceItemThird);
            if (this.thirdTextColor==0) this.thirdTextColor = holder.thirdText.getCurrentTextColor();
            holder.fourthText = v.findViewById(R.id.UPNPDeviceItemFourth);
            if (this.fourthTextColor==0) this.fourthTextColor = holder.fourthText.getCurrentTextColor();
            holder.fifthText = v.findViewById(R.id.UPNPDeviceItemFifth);
            if (this.fifthTextColor==0) this.fifthTextColor = holder.fifthText.getCurrentTextColor();
            v.setTag(holder);
        }
        // With no player the row is returned unbound; a recycled row then still shows its earlier
        // content.
        ImageLoader fl = this.chControl.getPlayer();
        if (fl==null) return v;
        UPNPContentItem obj = (UPNPContentItem)super.getItem(position);
        if (obj==null) return v;
        ListViewHolder holder = (ListViewHolder)v.getTag();
        // Orientation decides below whether a missing album or artist line is removed or only
        // blanked.
        Configuration configuration = getContext().getResources().getConfiguration();
        int ori = configuration.orientation;
        // The tag lets onClick find the item of whichever row the icon currently serves.
        holder.icon.setTag(obj);
        Bitmap bitmap = null;
        Bitmap defaultBitmap = fl.getMusicFolderSmall();

        // Specific types come before Container and Item. MusicAlbum is a jupnp Container subclass
        // and MusicTrack an Item subclass, so reordering would route them to the generic branches.
        if (obj.getDidlObject() instanceof MusicAlbum) {
            MusicAlbum album = (MusicAlbum) obj.getDidlObject();
            bitmap = fl.getAlbumFolderSmall();
            // The size placeholder is kept unless requestAsync returns a drawable at once; this
            // adapter is the callback, and its onLoaded redraws the list.
            ImageRequest req = new ImageRequest(obj, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(album.getTitle());
            holder.secondText.setVisibility(View.GONE);
            holder.thirdText.setVisibility(View.VISIBLE);
            String artist = album.getCreator();
            if (artist==null) {
                artist = getContext().getResources().getString(R.string.upnpUnknownArtist);
            }
            holder.thirdText.setText(artist);
            // Child count picks the label: 1 uses the single-track string; 12 formats the multiple
            // string with 12 under Locale.US; 0, negative or null leaves the line empty but still
            // visible.
            Integer num = album.getChildCount();
            String trackNumText = null;
            if (num!=null) {
                if (num==1) {
                    trackNumText = getContext().getResources().getString(R.string.upnpTrackNumSingle);
                } else if (num>1) {
                    String s0 = getContext().getResources().getString(R.string.upnpTrackNumMultiple);
                    trackNumText = String.format(Locale.US, s0, num);
                }
            }
            holder.fourthText.setText(trackNumText);
            holder.fourthText.setVisibility(View.VISIBLE);
            holder.fifthText.setVisibility(View.GONE);
        } else if (obj.getDidlObject() instanceof MusicTrack) {
            MusicTrack tr = (MusicTrack)obj.getDidlObject();
            bitmap = fl.getTrackNoteSmall();
            ImageRequest req = new ImageRequest(obj, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }

            holder.mainText.setText(tr.getTitle());
            String album = tr.getAlbum();
            holder.secondText.setText(album);
            // With no album, portrait removes the line (GONE) while landscape keeps its space
            // (INVISIBLE); any other orientation leaves it visible and empty.
            if (album==null) {
                if (ori==Configuration.ORIENTATION_PORTRAIT) holder.secondText.setVisibility(View.GONE);
                else if (ori==Configuration.ORIENTATION_LANDSCAPE) holder.secondText.setVisibility(View.INVISIBLE);
                else holder.secondText.setVisibility(View.VISIBLE);
            } else holder.secondText.setVisibility(View.VISIBLE);

            // When the creator is missing, the first listed artist's name is used; if both are
            // missing the artist line follows the same orientation rule as the album.
            String artist = tr.getCreator();
            if (artist==null) {
                if (tr.getFirstArtist()!=null) {
                    artist = tr.getFirstArtist().getName();
                }
            }
            holder.thirdText.setText(artist);
            if (artist==null) {
                if (ori==Configuration.ORIENTATION_PORTRAIT) holder.thirdText.setVisibility(View.GONE);
                else if (ori==Configuration.ORIENTATION_LANDSCAPE) holder.thirdText.setVisibility(View.INVISIBLE);
                else holder.thirdText.setVisibility(View.VISIBLE);
            } else holder.thirdText.setVisibility(View.VISIBLE);

            String trackNumText = null;
            // The original track number is formatted into the localized track-number string;
            // without one the fifth line collapses.
            if (tr.getOriginalTrackNumber()!=null) {
                String s0 = getContext().getResources().getString(R.string.upnpTrackNum);
                trackNumText = String.format(Locale.US, s0, tr.getOriginalTrackNumber());
            }
            holder.fifthText.setText(trackNumText);
            if (trackNumText!=null) holder.fifthText.setVisibility(View.VISIBLE);
            else holder.fifthText.setVisibility(View.GONE);

            // The resource duration is passed through Duration.parse and back to a string. If
            // parsing throws, duration still holds the raw value, so the text as delivered is
            // shown. Null stays null, and the line stays visible but empty.
            String duration = null;
            try {
                if (obj.getResource()!=null) {
                    duration = obj.getResource().getDuration();
                    if (duration!=null) {
                        Duration du = Duration.parse(duration);
                        duration = du.toString();
                    }
                }
            } catch(Exception e) {
                // an unparsable duration is shown as delivered
            }
            holder.fourthText.setText(duration);
            holder.fourthText.setVisibility(View.VISIBLE);
        } else if (obj.getDidlObject() instanceof ArtistContainer) {
            // Artist, playlist and generic containers request no artwork and show only their fixed
            // small icon with a single title line.
            ArtistContainer task = (ArtistContainer) obj.getDidlObject();
            bitmap = fl.getUserFolderSmall();
            holder.mainText.setText(task.getTitle());
            holder.secondText.setVisibility(View.GONE);
            holder.thirdText.setVisibility(View.GONE);
            holder.fourthText.setVisibility(View.GONE);
            holder.fifthText.setVisibility(View.GONE);
        } else if (obj.getDidlObject() instanceof PlaylistContainer) {
            PlaylistContainer playlistContainer = (PlaylistContainer) obj.getDidlObject();
            bitmap = fl.getPlaylistFolderSmall();
            holder.mainText.setText(playlistContainer.getTitle());
            holder.secondText.setVisibility(View.GONE);
            holder.thirdText.setVisibility(View.GONE);
            holder.fourthText.setVisibility(View.GONE);
            holder.fifthText.setVisibility(View.GONE);
        } else if (obj.getDidlObject() instanceof TorleniaRadioContainer) {
            TorleniaRadioContainer torleniaRadioContainer = (TorleniaRadioContainer) obj.getDidlObject();
            bitmap = fl.getRadioSmall();
            ImageRequest req = new ImageRequest(obj, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(torleniaRadioContainer.getTitle());
            holder.secondText.setVisibility(View.GONE);
            // The description goes on the third line and collapses when absent; the same layout is
            // repeated for the two feed container types below.
            String s = torleniaRadioContainer.getLongDescription();
            holder.thirdText.setText(s);
            if (s==null) holder.thirdText.setVisibility(View.GONE);
            else  holder.thirdText.setVisibility(View.VISIBLE);
            holder.fourthText.setVisibility(View.GONE);
            holder.fifthText.setVisibility(View.GONE);
        } else if (obj.getDidlObject() instanceof TorleniaFeedContainer) {
            TorleniaFeedContainer torleniaRadioContainer = (TorleniaFeedContainer) obj.getDidlObject();
            bitmap = fl.getRadioSmall();
            ImageRequest req = new ImageRequest(obj, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(torleniaRadioContainer.getTitle());
            holder.secondText.setVisibility(View.GONE);
            String s = torleniaRadioContainer.getLongDescription();
            holder.thirdText.setText(s);
            if (s==null) holder.thirdText.setVisibility(View.GONE);
            else  holder.thirdText.setVisibility(View.VISIBLE);
            holder.fourthText.setVisibility(View.GONE);
            holder.fifthText.setVisibility(View.GONE);
        } else if (obj.getDidlObject() instanceof TorleniaDetailedFeedContainer) {
            TorleniaDetailedFeedContainer torleniaRadioContainer = (TorleniaDetailedFeedContainer) obj.getDidlObject();
            bitmap = fl.getRadioSmall();
            ImageRequest req = new ImageRequest(obj, UPNPContentItem.ArtSize.MEDIUM, 256,256);
            if (req.getName()!=null) {
                BitmapDrawable bd = fl.requestAsync(req, this,false);
                if (bd!=null) bitmap = bd.getBitmap();
            }
            holder.mainText.setText(torleniaRadioContainer.getTitle());
            holder.secondText.setVisibility(View.GONE);
            String s = torleniaRadioContainer.getLongDescription();
            holder.thirdText.setText(s);
            if (s==null) holder.thirdText.setVisibility(View.GONE);
            else  holder.thirdText.setVisibility(View.VISIBLE);
            holder.fourthText.setVisibility(View.GONE);
            holder.fifthText.setVisibility(View.GONE);
        } else if (obj.getDidlObject() instanceof Container) {
            Container task = (Container) obj.getDidlObject();
            bitmap = fl.getMusicFolderSmall();
            holder.mainText.setText(task.getTitle());
            holder.secondText.setVisibility(View.GONE);
            holder.thirdText.setVisibility(View.GONE);
            holder.fourthText.setVisibility(View.GONE);
            holder.fifthText.setVisibility(View.GONE);
        } else if (obj.getDidlObject() instanceof Item) {
            Item item = (Item) obj.getDidlObject();
            holder.mainText.setText(item.getTitle());
            holder.secondText.setVisibility(View.GONE);
            holder.thirdText.setVisibility(View.GONE);
            holder.fourthText.setVisibility(View.GONE);
            holder.fifthText.setVisibility(View.GONE);
        } else {
            bitmap = defaultBitmap;
        }
        // A row with an icon shows the selection marker for hidden items. Hidden rows use the
        // selection colour on all five lines; non-browsable containers use the secondary colour on
        // all five, so they look dimmed.
        if (bitmap!=null) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageBitmap(bitmap);
            if (obj.isHidden()) holder.selectionIcon.setVisibility(View.VISIBLE);
            else holder.selectionIcon.setVisibility(View.GONE);
            if (obj.isHidden()) {
                holder.mainText.setTextColor(ContextCompat.getColor(getContext(),R.color.upnp_item_selected) );
                holder.secondText.setTextColor(ContextCompat.getColor(getContext(),R.color.upnp_item_selected) );
                holder.thirdText.setTextColor(ContextCompat.getColor(getContext(),R.color.upnp_item_selected) );
                holder.fourthText.setTextColor(ContextCompat.getColor(getContext(),R.color.upnp_item_selected) );
                holder.fifthText.setTextColor(ContextCompat.getColor(getContext(),R.color.upnp_item_selected) );
            } else {
                if ((obj.getDidlObject() instanceof Container) && (!obj.isBrowsableContainer())) {
                    holder.mainText.setTextColor(this.secondTextColor);
                    holder.secondText.setTextColor(this.secondTextColor);
                    holder.thirdText.setTextColor(this.secondTextColor);
                    holder.fourthText.setTextColor(this.secondTextColor);
                    holder.fifthText.setTextColor(this.secondTextColor);
                } else {
                    holder.mainText.setTextColor(this.mainTextColor);
                    holder.secondText.setTextColor(this.secondTextColor);
                    holder.thirdText.setTextColor(this.thirdTextColor);
                    holder.fourthText.setTextColor(this.fourthTextColor);
                    holder.fifthText.setTextColor(this.fifthTextColor);
                }
            }
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.selectionIcon.setVisibility(View.GONE);
            holder.mainText.setTextColor(this.mainTextColor);
            holder.secondText.setTextColor(this.secondTextColor);
            holder.thirdText.setTextColor(this.thirdTextColor);
            holder.fourthText.setTextColor(this.fourthTextColor);
            holder.fifthText.setTextColor(this.fifthTextColor);
        }
        return v;
    }

    @Override
    public void onLoaded(ImageRequest ref, CachedBitmap bitmap) {
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        Object o = v.getTag();
        if (o==null) return;
        UPNPContentItem upnpContentItem = (UPNPContentItem)o;
        if (!upnpContentItem.isPlayableCollection()) return;
        upnpContentItem.setHidden(!upnpContentItem.isHidden());
        onContentChanged(getItems());
    }

    /**
     * Shared across rows: the player source, the cached inflater and the default colours for the
     * five text lines.
     */
    public CHControl chControl;
    public LayoutInflater inflater5;
    public int mainTextColor;
    public int secondTextColor;
    public int thirdTextColor;
    public int fourthTextColor;
    public int fifthTextColor;

    /**
     * Stored as each row's tag so that reused rows need no view lookups.
     */
    public static class ListViewHolder {
        public CacheableImageView icon;
        public ImageView selectionIcon;
        public TextView mainText, secondText, thirdText, fourthText, fifthText;
    }

}
