package app.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap held by ImageCache, as a drawable the views can show directly.
 */
public class CachedBitmap extends BitmapDrawable {

    public CachedBitmap(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    /**
     * Bytes the bitmap takes; the memory cache counts its size in these.
     */
    public int getSize() {
        Bitmap bitmap = getBitmap();
        return bitmap != null ? bitmap.getByteCount() : 0;
    }
}
