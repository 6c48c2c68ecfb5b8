package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Host shim: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class, which the
 * SDK 35 framework jar lacks; without it WallpaperManager cannot load in tests.
 */
public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return null;
    }
}
