/*
 * Caches bitmaps in two levels. The first is an in-memory LruCache whose size is counted in bitmap
 * bytes. The second is PNG files in one directory, trimmed by last-modified time. get checks
 * memory first; on a miss it decodes the file and puts the result back into memory. put writes to
 * both levels. The disk steps run synchronized on this instance, so reads, writes and trims never
 * overlap.
 */
package app.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Two-level bitmap cache: a memory LRU bounded in bytes, and PNG files in a directory bounded in
 * total bytes, oldest removed first. Built with ImageCacheBuilder.
 */
public class ImageCache {
    public static final String TAG = "u.c";

    /**
     * When bitmaps dropped from the memory cache are recycled: PRE_HONEYCOMB_ONLY recycles them
     * only before Android 3.0, where bitmap memory is not reclaimed by the collector.
     */
    public enum CacheMode {
        PRE_HONEYCOMB_ONLY
    }

    /**
     * memoryCache stays null when memory caching is off, and diskCacheLocation stays null when
     * disk caching is off. Each method checks for these nulls first.
     */
    public Resources resources;
    public LruCache<String, CachedBitmap> memoryCache;
    public File diskCacheLocation;
    public long diskCacheMaxSize;
    public boolean recycleEvicted;

    public ImageCache(ImageCacheBuilder builder) {
        this.resources = builder.context.getResources();
        // Recycling happens only on pre-3.0 devices, and only in this mode.
        this.recycleEvicted = builder.cacheMode == CacheMode.PRE_HONEYCOMB_ONLY
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        if (builder.memoryCacheEnabled) {
            // The limit is in bytes because sizeOf returns byte counts. For example, a
            // 4,194,304-byte limit holds 113 bitmaps of 96x96 ARGB_8888 (36,864 bytes each).
            this.memoryCache = new LruCache<String, CachedBitmap>(builder.memoryCacheMaxSize) {
                @Override
                protected int sizeOf(String key, CachedBitmap value) {
                    return value.getSize();
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, CachedBitmap oldValue, CachedBitmap newValue) {
                    // The evicted flag is not checked, so this also runs when a key is replaced or
                    // removed.
                    if (recycleEvicted && oldValue.getBitmap() != null && !oldValue.getBitmap().isRecycled()) {
                        oldValue.getBitmap().recycle();
                    }
                }
            };
        }
        // A disk location of null disables the disk level even when it is enabled.
        if (builder.diskCacheEnabled && builder.diskCacheLocation != null) {
            this.diskCacheLocation = builder.diskCacheLocation;
            this.diskCacheMaxSize = builder.diskCacheMaxSize;
            // The result is ignored. If the directory cannot be created, each write fails and is
            // logged in put.
            this.diskCacheLocation.mkdirs();
        }
    }

    /**
     * Null when the memory cache is off or does not hold the key.
     */
    public CachedBitmap getFromMemoryCache(String key) {
        if (this.memoryCache == null || key == null) {
            return null;
        }
        CachedBitmap cached = this.memoryCache.get(key);
        // A bitmap that was recycled elsewhere is dropped, so callers never receive one they
        // cannot draw.
        if (cached != null && (cached.getBitmap() == null || cached.getBitmap().isRecycled())) {
            this.memoryCache.remove(key);
            return null;
        }
        return cached;
    }

    /**
     * Memory first, then disk; a disk hit is put back into memory.
     */
    public CachedBitmap get(String key) {
        CachedBitmap cached = getFromMemoryCache(key);
        if (cached != null || this.diskCacheLocation == null || key == null) {
            return cached;
        }
        File file = fileFor(key);
        synchronized (this) {
            if (!file.isFile()) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // A file that cannot be decoded, such as a partial write, is deleted so it is not
            // tried again.
            if (bitmap == null) {
                file.delete();
                return null;
            }
            // Marks the file as recently used for the trimming order.
            file.setLastModified(System.currentTimeMillis());
            cached = new CachedBitmap(this.resources, bitmap);
        }
        if (this.memoryCache != null) {
            // Putting the bitmap back may evict other entries to stay under the byte limit.
            this.memoryCache.put(key, cached);
        }
        return cached;
    }

    /**
     * Stores the bitmap in memory and on disk, and returns it as a CachedBitmap.
     */
    public CachedBitmap put(String key, Bitmap bitmap) {
        // key and bitmap must be non-null. LruCache rejects a null key, and compress needs a
        // bitmap.
        CachedBitmap cached = new CachedBitmap(this.resources, bitmap);
        if (this.memoryCache != null) {
            this.memoryCache.put(key, cached);
        }
        if (this.diskCacheLocation != null) {
            synchronized (this) {
                File file = fileFor(key);
                OutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    // PNG is lossless, so the quality value has no effect. The new file gets the
                    // latest modification time, which puts it last in the trimming order.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Log.e(TAG, "(put) " + e.getMessage(), e);
                    // Removes a partly written file so get never decodes it.
                    file.delete();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) { }
                    }
                }
                // Runs after each write, so the directory exceeds its limit only briefly. A single
                // file larger than the limit is itself deleted.
                trimDiskCache();
            }
        }
        return cached;
    }

    public File fileFor(String key) {
        // Keys map to hex hash plus length. For example, "abc" has hash 96354, giving
        // "17862_3.png". Two keys with equal hash and length share one file.
        return new File(this.diskCacheLocation, Integer.toHexString(key.hashCode()) + "_" + key.length() + ".png");
    }

    /**
     * Deletes the least recently used files until the directory fits its maximum size.
     */
    public final void trimDiskCache() {
        // listFiles returns null when the directory is missing or cannot be read.
        File[] files = this.diskCacheLocation.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= this.diskCacheMaxSize) {
            return;
        }
        // Oldest first. Because get touches a file on each disk hit, the order is least recently
        // used.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // For example, with a limit of 1000 and files of 400 (oldest), 300 and 500, the total is
        // 1200. Deleting the 400 leaves 800, so the loop stops.
        for (File f : files) {
            if (total <= this.diskCacheMaxSize) {
                break;
            }
            total -= f.length();
            f.delete();
        }
    }

    /**
     * Defaults: both levels off, all sizes 0, mode PRE_HONEYCOMB_ONLY. Enabling memory with a size
     * of 0 makes LruCache throw.
     */
    public static class ImageCacheBuilder {
        public Context context;
        public CacheMode cacheMode = CacheMode.PRE_HONEYCOMB_ONLY;
        public boolean memoryCacheEnabled;
        public int memoryCacheMaxSize;
        public boolean diskCacheEnabled;
        public File diskCacheLocation;
        /**
         * Bytes. A value of 0 makes every trim delete all files.
         */
        public long diskCacheMaxSize;

        public ImageCacheBuilder(Context context) {
            this.context = context;
        }

        public ImageCacheBuilder setCacheMode(CacheMode mode) {
            this.cacheMode = mode;
            return this;
        }

        public ImageCacheBuilder setMemoryCacheEnabled(boolean enabled) {
            this.memoryCacheEnabled = enabled;
            return this;
        }

        public ImageCacheBuilder setMemoryCacheMaxSize(int maxBytes) {
            this.memoryCacheMaxSize = maxBytes;
            return this;
        }

        public ImageCacheBuilder setDiskCacheEnabled(boolean enabled) {
            this.diskCacheEnabled = enabled;
            return this;
        }

        public ImageCacheBuilder setDiskCacheLocation(File location) {
            this.diskCacheLocation = location;
            return this;
        }

        public ImageCacheBuilder setDiskCacheMaxSize(long maxBytes) {
            this.diskCacheMaxSize = maxBytes;
            return this;
        }

        public ImageCache build() {
            return new ImageCache(this);
        }
    }
}
