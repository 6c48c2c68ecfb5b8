package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Reads a screen's theme. */
public final class ThemeHelper {

    private ThemeHelper() {}

    /** The theme resource id of the screen, or of the app when the context is no screen. */
    public static int resolveThemeResId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared; fall back to the app's theme
            }
        }
        return context.getApplicationInfo().theme;
    }
}
