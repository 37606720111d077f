/*
 * Describes one image to load, with a target width and height. Either an item plus an art size
 * gives the image URI, which is looked up from the item on every call, or a plain name is used
 * directly. The cache key joins the name and the size, so one image cached at two sizes gives two
 * entries. attach and detach update the item's art counter after a load succeeds or fails, and do
 * nothing for name-only requests.
 */
package app.image;

import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import java.util.Locale;

public class ImageRequest {

    public UPNPContentItem item;
    public UPNPContentItem.ArtSize itemKey;
    public String fallbackName;
    public int width;
    public int height;

    public ImageRequest(UPNPContentItem item, UPNPContentItem.ArtSize key, int width, int height) {
        this.item = item;
        this.itemKey = key;
        this.fallbackName = null;
        this.width = width;
        this.height = height;
    }

    public ImageRequest(String name, int width, int height) {
        this.item = null;
        this.itemKey = null;
        this.fallbackName = name;
        this.width = width;
        this.height = height;
    }

    /**
     * Lowers the item's art counter for this size after a failed load.
     */
    public void detach() {
        if (this.item != null) {
            this.item.decrementArtCounter(this.itemKey);
        }
    }

    public int getHeight() {
        return this.height;
    }

    public UPNPContentItem.ArtSize getKey() {
        return this.itemKey;
    }

    public String getCacheKey() {
        String name = this.getName();
        if (name != null) {
            StringBuilder sb = new StringBuilder();

            // Example: name "cover" at 100x100 gives "cover_100x100"; Locale.US keeps the digits
            // in ASCII.
            return sb.append(String.format(Locale.US, "%s_%dx%d", name, this.width, this.height)).toString();
        } else {
            // A null name gives a null key, which makes requestBitmap skip the request.
            return name;
        }
    }

    public String getName() {
        // The item, when present, takes precedence over fallbackName.
        if (this.item != null) {
            return this.item.getAlbumArtUri(this.itemKey);
        }
        return this.fallbackName;
    }

    public int getWidth() {
        return this.width;
    }

    public void attach() {
        if (this.item != null) {
            this.item.resetArtCounter(this.itemKey);
        }
    }

}
