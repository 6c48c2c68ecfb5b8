package welvabex.kitchen.table.sets;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.URISyntaxException;

/** What the device allows: setting the wallpaper, and which store installed the app. */
public final class WallpaperSupport {

    private static final String GOOGLE_PLAY = "com.android.vending";
    private static final String AMAZON_STORE = "com.amazon.venezia";

    private WallpaperSupport() {}

    /** True when the wallpaper option is hidden: the device has no wallpaper or may not set it. */
    public static boolean isSetWallpaperDisabled() {
        WallpaperManager manager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
    }

    private static String getInstaller() {
        Context context = AndromoApplication.getInstance();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static boolean isAmazonStore() {
        return AMAZON_STORE.equals(getInstaller());
    }

    /** True when another store than Google Play and Amazon installed the app. */
    public static boolean isAlternateStore() {
        String installer = getInstaller();
        // the system package installer means an unknown source, not a store
        return installer != null && !installer.equals(GOOGLE_PLAY) && !installer.equals(AMAZON_STORE)
                && !installer.endsWith(".packageinstaller");
    }

    /** Amazon's id for the app named by a "details?id=" sublink; "" when it names none. */
    public static String getAmazonAppId(String sublink) {
        String packageName = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
        return packageName == null || packageName.isEmpty() ? "" : "android?p=" + packageName;
    }

    /** The installing store's own link for the sublink, when that store handles one; null otherwise. */
    public static String getAlternateStoreLink(Context context, String sublink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + sublink)).setPackage(getInstaller());
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return null;
        }
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    /** Opens uri, or fallbackUri when nothing handles uri. */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(parseLink(uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(parseLink(fallbackUri));
        }
    }

    private static Intent parseLink(String uri) {
        try {
            return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (URISyntaxException e) {
            throw new ActivityNotFoundException(uri);
        }
    }
}
