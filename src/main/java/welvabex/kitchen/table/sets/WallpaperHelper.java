package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.content.Intent;

/** How a photo becomes the wallpaper: the "set as" chooser, or the system's wallpaper picker. */
public final class WallpaperHelper {

    private WallpaperHelper() {}

    /** The "set as" chooser lets the user pick the app that sets the wallpaper. */
    public static boolean prefersChooser() {
        return true;
    }

    /** True when the system's wallpaper picker can stand in for a chooser no app handles. */
    public static boolean hasFallback() {
        return new Intent(Intent.ACTION_SET_WALLPAPER)
                .resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    public static void showFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
