package welvabex.kitchen.table.sets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes a photo asset off the main thread, sized for its view, stores it in the ImageCache and
 * shows it in the view while the view's tag is still that asset path.
 */
public final class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    private final WeakReference<ImageView> viewRef;
    private final Context context;
    private final String assetPath;
    /** The smaller side the decoded photo needs: the cell's width, or the screen's longer side. */
    final int targetSize;

    public ImageLoadTask(ImageView view, String assetPath) {
        this.viewRef = new WeakReference<>(view);
        this.context = view.getContext().getApplicationContext();
        this.assetPath = assetPath;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.targetSize = params != null && params.width > 0
                ? params.width : Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    static String cacheKey(String assetPath, int targetSize) {
        return assetPath + "@" + targetSize;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            // halve while the smaller side stays at least the target size
            options.inSampleSize = 1;
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= targetSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(options);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable == null) {
            return;
        }
        ImageCache.getInstance(context).put(cacheKey(assetPath, targetSize), drawable);
        ImageView view = viewRef.get();
        if (view != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
