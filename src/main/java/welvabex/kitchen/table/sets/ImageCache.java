package welvabex.kitchen.table.sets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/** The app-wide cache of decoded photos, keyed by asset path and decoded size. */
public final class ImageCache {

    private static ImageCache instance;

    /** Sized in kilobytes: an eighth of the memory the app may use. */
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable drawable) {
                    return drawable.getBitmap().getByteCount() / 1024;
                }
            };

    private ImageCache() {}

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /** The cached drawable for the asset, or null after starting the task that decodes it. */
    public BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(ImageLoadTask.cacheKey(assetPath, task.targetSize));
        if (drawable == null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    void put(String key, BitmapDrawable drawable) {
        cache.put(key, drawable);
    }
}
