/*
 * Stand-in for CacheableImageView of the senab Android-BitmapCache library, which no registry
 * serves.
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for CacheableImageView of the senab Android-BitmapCache library: an ImageView. The app
 * only sets drawables, bitmaps and tags on it.
 */
public class CacheableImageView extends ImageView {

    public CacheableImageView(Context context) {
        super(context);
    }

    public CacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
