/*
 * Builds each row of the media server list from a DeviceEntry. The icon is taken from the entry
 * when it has no icon URL; otherwise it is requested from the player's ImageLoader, which may
 * return a cached bitmap at once or report a finished load later through onLoaded. Until an icon
 * is available, the loader's server placeholder is shown. A finished load redraws the list, so
 * getView runs again and asks the loader once more.
 */
package adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;

import java.util.List;

import app.cache.CachedBitmap;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.image.ItemListAdapter;

/**
 * Rows of the media server list (DeviceEntry): the server icon, or the server placeholder while
 * it has none, and the display name.
 */
public class UpnpServerListAdapter extends ItemListAdapter implements ImageLoader.LoadCallback {

    /**
     * Source of the ImageLoader, which is looked up again in each getView call.
     */
    public CHControl chControl;

    public UpnpServerListAdapter(CHControl chControl, List items) {
        super(chControl, R.layout.upnp_device_list_item, items);
        this.chControl = chControl;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the extra views hidden, because this adapter never shows them
        // again.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.upnp_device_list_item, parent, false);
            v.findViewById(R.id.UPNPDeviceItemSecond).setVisibility(View.GONE);
            v.findViewById(R.id.UPNPDeviceItemThird).setVisibility(View.GONE);
            v.findViewById(R.id.UPNPDeviceItemFourth).setVisibility(View.GONE);
            v.findViewById(R.id.UPNPDeviceItemFifth).setVisibility(View.GONE);
            v.findViewById(R.id.UPNPDeviceItemSelection).setVisibility(View.GONE);
        }
        DeviceEntry entry = (DeviceEntry) getItem(position);
        // May be null. In that case a row with an icon URL shows no image at all, not even the
        // placeholder.
        ImageLoader loader = chControl.getPlayer();
        String iconUrl = entry.getIconUrl();
        Bitmap icon = null;
        if (iconUrl == null) {
            // Held in memory: nothing to fetch.
            icon = entry.getIcon();
        } else if (loader != null) {
            // Fetched off the main thread as the other lists load their art; onLoaded redraws.
            CachedBitmap cached = loader.requestAsync(new ImageRequest(iconUrl, 96, 96), this, false);
            // Null means the bitmap is not ready yet. The placeholder fills in until onLoaded
            // triggers a redraw.
            if (cached != null) {
                icon = cached.getBitmap();
            }
        }
        // Also covers an entry whose in-memory icon is null.
        if (icon == null && loader != null) {
            icon = loader.getServerMusic();
        }
        ((ImageView) v.findViewById(R.id.UPNPDeviceItemIcon)).setImageBitmap(icon);
        ((TextView) v.findViewById(R.id.UPNPDeviceItemMain)).setText(entry.getDisplayName());
        return v;
    }

    @Override
    public void onLoaded(ImageRequest request, CachedBitmap bitmap) {
        // Any finished request redraws every visible row, not only the row that asked for it.
        notifyDataSetChanged();
    }
}
