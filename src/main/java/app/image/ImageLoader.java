/*
 * Loads images from URLs into bitmaps fitted to each request's size and caches them in an
 * ImageCache with a 32 MiB memory tier and a 250 MiB disk tier under the app cache directory.
 * requestBitmap returns a memory-cache hit at once; on a miss it hands a LoadTask either to the
 * network pool (queue 0) or to a single dedicated thread (queue 1). A mode-1 task checks the full
 * cache; at stage 0 a miss is passed on as a mode-0 task to the decode pool, while at stage 1 it
 * downloads the image itself. A mode-0 task downloads, downsamples, scales and stores the image.
 * Results reach a LoadCallback on the main thread. The constructor also prepares fixed placeholder
 * bitmaps.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvavex.android.chcontrol.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import app.browse.task.PriorityTaskQueue;
import app.cache.CachedBitmap;
import app.cache.ImageCache;

public class ImageLoader {
    public static final String TAG = "u.b";

    public interface LoadCallback {
        public void onLoaded(ImageRequest request, CachedBitmap cachedBitmap);
    }

    public ImageCache imageCache;
    public ThreadPoolExecutor networkExecutor;
    public ThreadPoolExecutor decodeExecutor;
    public PriorityTaskQueue networkQueue;
    public PriorityTaskQueue decodeQueue;
    public Bitmap musicFolderSmall;
    public Bitmap musicFolderLarge;
    public Bitmap albumFolderSmall;
    public Bitmap albumFolderLarge;
    public Bitmap playlistFolderSmall;
    public Bitmap playlistFolderLarge;
    public Bitmap userFolderSmall;
    public Bitmap userFolderLarge;
    public Bitmap trackNoteSmall;
    public Bitmap trackNoteLarge;
    public Bitmap radioSmall;
    public Bitmap radioLarge;
    public Bitmap serverMusic;
    public Bitmap libraryBack;
    public Bitmap notesHuge;
    public Bitmap radioHuge;
    public Thread decodeThread;
    public Context context;

    /**
     * mode 1 means check the cache first and mode 0 means download directly; stage is read only in
     * mode 1 and picks between forwarding to the decode pool (0) and downloading in place (1).
     */
    public class LoadTask implements Runnable {

        public ImageRequest request;
        public int mode;
        public LoadCallback callback;
        public int stage;
        /**
         * When true, the callback also fires with a null bitmap on failure or for a request with
         * no name; on success or a cache hit it fires regardless.
         */
        public boolean notifyCallback;

        public LoadTask(ImageRequest request, int mode, int stage, LoadCallback callback, boolean notify) {
            this.request = request;
            this.mode = mode;
            this.callback = callback;
            this.stage = stage;
            this.notifyCallback = notify;
        }

        @Override
        public boolean equals(Object o) {
            // Two tasks are equal when they target the same image name and size, whatever their
            // mode, stage or callback.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LoadTask loadTask = (LoadTask)o;
            if (this.request.getWidth() != loadTask.request.getWidth()) return false;
            if (this.request.getHeight() != loadTask.request.getHeight()) return false;
            if (this.request.getName() != null) {
                return this.request.getName().equals(loadTask.request.getName());
            } else {
                return loadTask.request.getName() == null;
            }
        }

        @Override
        public int hashCode() {
            // Built from the same three values as equals, so equal tasks hash alike.
            return ((this.request.getName() != null ? this.request.getName().hashCode() : 0) * 31
                    + this.request.getWidth()) * 31 + this.request.getHeight();
        }

        @Override
        public void run() {
            boolean stopLoading = false;
            CachedBitmap scaledBitmap = null;
            // A request with no name loads nothing and only reports null, if asked to.
            if (this.request.getName() != null) {
                String cacheKey = this.request.getCacheKey();
                if (this.mode == 1) {
                    try {
                        scaledBitmap = ImageLoader.this.getImageCache().get(cacheKey);
                    } catch (OutOfMemoryError e) {
                        // Cache read failures, including OutOfMemoryError, are logged and treated
                        // as a miss.
                        Log.e(TAG, e.getMessage(), e);
                        System.gc();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        System.gc();
                    }
                    if (scaledBitmap == null) {
                        if (this.stage == 0) {
                            // The forwarding task leaves stopLoading false, so only the mode-0
                            // task it queues calls back.
                            ImageLoader.this.getDecodeExecutor()
                                .execute(new LoadTask(this.request, 0, 0, this.callback, this.notifyCallback));
                        } else if (this.stage == 1) {
                            stopLoading = this.notifyCallback;
                            Bitmap unScaledBitmap = loadBitmap(this.request.getName(), this.request.getWidth(),
                                this.request.getHeight());
                            if (unScaledBitmap == null) {
                                // A failed download lowers the item's art counter through detach;
                                // a stored image resets it through attach.
                                this.request.detach();
                            } else {
                                try {
                                    scaledBitmap = ImageLoader.this.getImageCache().put(cacheKey,
                                        unScaledBitmap);
                                    this.request.attach();
                                    stopLoading = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        stopLoading = true;
                    }
                } else if (this.mode == 0) {
                    stopLoading = this.notifyCallback;
                    Bitmap unScaledBitmap = loadBitmap(this.request.getName(), this.request.getWidth(),
                        this.request.getHeight());
                    if (unScaledBitmap == null) {
                        this.request.detach();
                    } else {
                        try {
                            // The cache's put result, not the raw decode, is what reaches the
                            // callback.
                            scaledBitmap = ImageLoader.this.getImageCache().put(cacheKey, unScaledBitmap);
                            this.request.attach();
                            stopLoading = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                stopLoading = this.notifyCallback;
            }
            if (stopLoading && this.callback != null) {
                final CachedBitmap loaded = scaledBitmap;
                // The callback is posted to the main looper, so onLoaded never runs on a worker
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LoadTask.this.callback.onLoaded(LoadTask.this.request, loaded);
                    }
                });
            }
        }
    }

    public ImageLoader(Context applicationContext) {
        // The constructor order matters: context must be set before loadPlaceholders reads it, and
        // the queues must exist before createExecutors hands them to the pools.
        File cacheDir = new File(applicationContext.getCacheDir(), "ch_cache");
        cacheDir.mkdirs();
        ImageCache.ImageCacheBuilder builder = new ImageCache.ImageCacheBuilder(applicationContext);
        builder.setCacheMode(ImageCache.CacheMode.PRE_HONEYCOMB_ONLY);
        // 33554432 bytes is 32 MiB for the memory tier; 262144000 bytes is 250 MiB for the disk
        // tier.
        builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSize(33554432);
        builder.setDiskCacheEnabled(true).setDiskCacheLocation(cacheDir).setDiskCacheMaxSize(262144000L);
        this.imageCache = builder.build();
        this.context = applicationContext;
        this.networkQueue = new PriorityTaskQueue(50);
        this.decodeQueue = new PriorityTaskQueue(100);
        this.decodeThread = null;
        this.loadPlaceholders();
        this.createExecutors();
    }

    /**
     * Returns a buffered stream with 15-second connect and read timeouts, or null after printing
     * any failure; the caller must close the stream.
     */
    public static InputStream openStream(String imageUrl) {
        try {
            URL stream = new URL(imageUrl);
            URLConnection connection;
            if ("https".equalsIgnoreCase(stream.getProtocol())) {
                connection = (HttpsURLConnection)new URL(stream.toString()).openConnection();
            } else {
                connection = (HttpURLConnection)new URL(imageUrl).openConnection();
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return new BufferedInputStream(connection.getInputStream());
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap loadBitmap(String imageKey, int width, int height) {
        return decodeSampledBitmap(imageKey, width, height);
    }

    /**
     * Returns the largest power of two that keeps both halved sides above the request. Example: a
     * 1000x800 image for 100x100 halves to 500x400; 500>100 and 400>100 gives 2, then 250 and 200
     * give 4, and 125 and 100 stop the loop because 100 is not above 100, so the result is 4. An
     * image already within the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / sampleSize > reqHeight && halfWidth / sampleSize > reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Deletes the children depth-first and stops at the first failure; a null argument returns
     * false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String file : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, file))) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        }
        return fileOrDirectory != null && fileOrDirectory.delete();
    }

    /**
     * Returns null when the stream cannot be opened or decoding fails; every failure is logged
     * rather than thrown.
     */
    public static Bitmap decodeSampledBitmap(String imageUrl, int reqWidth, int reqHeight) {
        Bitmap result = null;
        InputStream inputStream = openStream(imageUrl);
        if (inputStream != null) {
            int sampleSize = -1;
            try {
                // First pass only reads the image bounds
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                // The bounds pass consumes the stream, so the image is fetched a second time for
                // the real decode.
                inputStream.close();

                sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                inputStream = openStream(imageUrl);
                if (inputStream != null) {
                    try {
                        Bitmap sampledBitmap;
                        if (sampleSize > 1) {
                            BitmapFactory.Options options1 = new BitmapFactory.Options();
                            // For images no larger than 2048 on each side, the factory is lowered
                            // by one (for example 4 becomes 3), which decodes more pixels;
                            // scaleBitmap then brings the result down to the requested size.
                            if (options.outHeight <= 2048 && options.outWidth <= 2048) {
                                sampleSize--;
                            }
                            options1.inSampleSize = sampleSize;
                            sampledBitmap = BitmapFactory.decodeStream(inputStream, null, options1);
                        } else {
                            sampledBitmap = BitmapFactory.decodeStream(inputStream);
                        }
                        inputStream.close();
                        inputStream = null;
                        if (sampledBitmap != null) {
                            Bitmap scaledBitmap = scaleBitmap(sampledBitmap, reqWidth, reqHeight, false);
                            // The intermediate bitmap is recycled once a distinct scaled copy
                            // exists, so only the returned bitmap stays alive.
                            if (!scaledBitmap.sameAs(sampledBitmap) && !sampledBitmap.isRecycled()) {
                                sampledBitmap.recycle();
                            }
                            result = scaledBitmap;
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Log.e(TAG, e.getMessage(), e);
                        System.gc();
                        Log.e(TAG, "(loadBitmap) url: " + imageUrl + " , reqWidth: " + reqWidth + " , reqHeight: "
                            + reqHeight + " , sampleSize: " + sampleSize);
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.getMessage(), e);
                System.gc();
                Log.e(TAG, "(loadBitmap) url: " + imageUrl + " , reqWidth: " + reqWidth + " , reqHeight: "
                    + reqHeight + " , sampleSize: " + sampleSize);
            }
            // Closes a stream left open when an exception skipped the close in the try blocks.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) { }
            }
        }
        return result;
    }

    public static Bitmap recycleBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
        return null;
    }

    /**
     * Shrinks the shorter side to keep the aspect ratio. Example: 400x200 into 100x100 gives
     * reqHeight = 200 / (400/100) = 50, so 100x50. A square source takes the requested size as
     * given, even if the box is not square.
     */
    public static Bitmap scaleBitmap(Bitmap bf, int reqWidth, int reqHeight, boolean filter) {
        Bitmap result;
        int originalWidth = bf.getWidth();
        int originalHeight = bf.getHeight();
        // Keep the aspect ratio inside the requested box
        if (originalWidth > originalHeight) {
            reqHeight = (int)(originalHeight / ((float)originalWidth / (float)reqWidth));
        } else if (originalHeight > originalWidth) {
            reqWidth = (int)(originalWidth / ((float)originalHeight / (float)reqHeight));
        }
        result = Bitmap.createScaledBitmap(bf, reqWidth, reqHeight, filter);
        return result;
    }

    /**
     * recycleBitmap returns null, so each field is cleared and the getters return null until
     * loadPlaceholders runs again.
     */
    public void recycleBitmaps() {
        this.musicFolderSmall = recycleBitmap(this.musicFolderSmall);
        this.musicFolderLarge = recycleBitmap(this.musicFolderLarge);
        this.albumFolderSmall = recycleBitmap(this.albumFolderSmall);
        this.albumFolderLarge = recycleBitmap(this.albumFolderLarge);
        this.playlistFolderSmall = recycleBitmap(this.playlistFolderSmall);
        this.playlistFolderLarge = recycleBitmap(this.playlistFolderLarge);
        this.trackNoteSmall = recycleBitmap(this.trackNoteSmall);
        this.trackNoteLarge = recycleBitmap(this.trackNoteLarge);
        this.userFolderSmall = recycleBitmap(this.userFolderSmall);
        this.userFolderLarge = recycleBitmap(this.userFolderLarge);
        this.radioSmall = recycleBitmap(this.radioSmall);
        this.radioLarge = recycleBitmap(this.radioLarge);
        this.serverMusic = recycleBitmap(this.serverMusic);
        this.libraryBack = recycleBitmap(this.libraryBack);
        this.notesHuge = recycleBitmap(this.notesHuge);
        this.radioHuge = recycleBitmap(this.radioHuge);
        System.gc();
    }

    public void clearDiskCache() {
        File cacheDir;
        try {
            cacheDir = new File(this.context.getCacheDir(), "ch_cache");
            if (cacheDir.isDirectory()) {
                // Removes the cache directory itself along with its contents; any exception is
                // swallowed.
                deleteRecursive(cacheDir);
            }
        } catch (Exception e) { }
    }

    /**
     * Returns the bitmap only on a memory hit; otherwise it returns null and the result, if any,
     * arrives through the callback. A null cache key, or a queue other than 0 or 1, does no work.
     */
    public CachedBitmap requestBitmap(ImageRequest request, int queue, LoadCallback callback,
        boolean needCallbacks) {
        CachedBitmap cachedBitmap = null;
        String cacheKey = request.getCacheKey();
        if (cacheKey != null) {
            cachedBitmap = this.getImageCache().getFromMemoryCache(cacheKey);
            if (cachedBitmap != null) {
                request.attach();
            } else if (queue == 0) {
                this.networkExecutor.execute(new LoadTask(request, 1, 0, callback, needCallbacks));
            } else if (queue == 1) {
                if (this.decodeThread != null) {
                    try {
                        // Blocks the caller until the previous dedicated thread finishes, so at
                        // most one queue-1 load runs at a time.
                        this.decodeThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                this.decodeThread = new Thread(new LoadTask(request, 1, 1, callback, needCallbacks));
                this.decodeThread.start();
            }
        }
        return cachedBitmap;
    }

    public CachedBitmap requestAsync(ImageRequest request, LoadCallback callback, boolean needCallbacks) {
        return this.requestBitmap(request, 0, callback, needCallbacks);
    }

    public Bitmap getAlbumFolderSmall() {
        return this.albumFolderSmall;
    }

    public Bitmap getUserFolderSmall() {
        return this.userFolderSmall;
    }

    public Bitmap getMusicFolderSmall() {
        return this.musicFolderSmall;
    }

    public Bitmap getLibraryBack() {
        return this.libraryBack;
    }

    public Bitmap getPlaylistFolderSmall() {
        return this.playlistFolderSmall;
    }

    public Bitmap getRadioSmall() {
        return this.radioSmall;
    }

    public Bitmap getServerMusic() {
        return this.serverMusic;
    }

    public Bitmap getTrackNoteSmall() {
        return this.trackNoteSmall;
    }

    public Bitmap getAlbumFolderLarge() {
        return this.albumFolderLarge;
    }

    public Bitmap getUserFolderLarge() {
        return this.userFolderLarge;
    }

    public Bitmap getNotesHuge() {
        return this.notesHuge;
    }

    public Bitmap getMusicFolderLarge() {
        return this.musicFolderLarge;
    }

    public Bitmap getPlaylistFolderLarge() {
        return this.playlistFolderLarge;
    }

    public Bitmap getRadioHuge() {
        return this.radioHuge;
    }

    public Bitmap getRadioLarge() {
        return this.radioLarge;
    }

    public Bitmap getTrackNoteLarge() {
        return this.trackNoteLarge;
    }

    private ImageCache getImageCache() {
        return this.imageCache;
    }

    private ThreadPoolExecutor getDecodeExecutor() {
        return this.decodeExecutor;
    }

    public final void createExecutors() {
        // The network pool keeps 2 core threads, can grow to 10 and drops idle extras after 500
        // ms. The decode pool is fixed at 4 threads. DiscardPolicy drops rejected tasks silently,
        // so their callbacks never fire.
        this.networkExecutor = new ThreadPoolExecutor(2, 10, 500L, TimeUnit.MILLISECONDS,
            this.networkQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());
        this.decodeExecutor = new ThreadPoolExecutor(4, 4, 15000L, TimeUnit.MILLISECONDS,
            this.decodeQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * Each small icon draws the resource into the square from 32 to 160 on a blank 192x192 bitmap,
     * leaving a 32-pixel margin on every side; each large icon is the resource scaled to 256x256.
     * The huge images place the art in the square from 223 to 736 on a 960x960 bitmap.
     */
    public final void loadPlaceholders() {
        Bitmap unScaledBitmap = BitmapFactory.decodeResource(this.context.getResources(),
            R.drawable.folder_music_2, null);
        this.musicFolderLarge = Bitmap.createScaledBitmap(unScaledBitmap, 256, 256, true);
        this.musicFolderSmall = Bitmap.createBitmap(192, 192, unScaledBitmap.getConfig());
        Canvas c0 = new Canvas(this.musicFolderSmall);
        c0.drawBitmap(unScaledBitmap, null, new Rect(32, 32, 160, 160), null);
        unScaledBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.folder_album, null);
        this.albumFolderLarge = Bitmap.createScaledBitmap(unScaledBitmap, 256, 256, true);
        this.albumFolderSmall = Bitmap.createBitmap(192, 192, unScaledBitmap.getConfig());
        Canvas c1 = new Canvas(this.albumFolderSmall);
        c1.drawBitmap(unScaledBitmap, null, new Rect(32, 32, 160, 160), null);
        unScaledBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.folder_playlist, null);
        this.playlistFolderLarge = Bitmap.createScaledBitmap(unScaledBitmap, 256, 256, true);
        this.playlistFolderSmall = Bitmap.createBitmap(192, 192, unScaledBitmap.getConfig());
        Canvas c2 = new Canvas(this.playlistFolderSmall);
        c2.drawBitmap(unScaledBitmap, null, new Rect(32, 32, 160, 160), null);
        unScaledBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.music_track_note, null);
        this.trackNoteLarge = Bitmap.createScaledBitmap(unScaledBitmap, 256, 256, true);
        this.trackNoteSmall = Bitmap.createBitmap(192, 192, unScaledBitmap.getConfig());
        Canvas c3 = new Canvas(this.trackNoteSmall);
        c3.drawBitmap(unScaledBitmap, null, new Rect(32, 32, 160, 160), null);
        unScaledBitmap = BitmapFactory.decodeResource(this.context.getResources(),
            R.drawable.folder_user_female, null);
        this.userFolderLarge = Bitmap.createScaledBitmap(unScaledBitmap, 256, 256, true);
        this.userFolderSmall = Bitmap.createBitmap(192, 192, unScaledBitmap.getConfig());
        Canvas c4 = new Canvas(this.userFolderSmall);
        c4.drawBitmap(unScaledBitmap, null, new Rect(32, 32, 160, 160), null);
        unScaledBitmap = BitmapFactory.decodeResource(this.context.getResources(),
            R.drawable.vintage_radio_blue, null);
        this.radioLarge = Bitmap.createScaledBitmap(unScaledBitmap, 256, 256, true);
        this.radioSmall = Bitmap.createBitmap(192, 192, unScaledBitmap.getConfig());
        Canvas c5 = new Canvas(this.radioSmall);
        c5.drawBitmap(unScaledBitmap, null, new Rect(32, 32, 160, 160), null);
        unScaledBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.notes, null);
        this.notesHuge = Bitmap.createBitmap(960, 960, unScaledBitmap.getConfig());
        Canvas c6 = new Canvas(this.notesHuge);
        c6.drawBitmap(unScaledBitmap, null, new Rect(223, 223, 736, 736), null);
        unScaledBitmap = BitmapFactory.decodeResource(this.context.getResources(),
            R.drawable.vintage_radio_blue, null);
        // The radio art is first scaled to 512x512, then drawn into the 513-pixel target square.
        Bitmap radioHugeTmp = Bitmap.createScaledBitmap(unScaledBitmap, 512, 512, true);
        this.radioHuge = Bitmap.createBitmap(960, 960, radioHugeTmp.getConfig());
        Canvas c7 = new Canvas(this.radioHuge);
        c7.drawBitmap(radioHugeTmp, null, new Rect(223, 223, 736, 736), null);
        // These two are kept at the resource's decoded size.
        this.serverMusic = BitmapFactory.decodeResource(this.context.getResources(),
            R.drawable.library_server_music, null);
        this.libraryBack = BitmapFactory.decodeResource(this.context.getResources(),
            R.drawable.library_back, null);
    }

}
