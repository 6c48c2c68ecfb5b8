/*
 * Checks the store-link entry Market193088.runIntent against the installer name recorded in the
 * package manager. The installer name and the registered link handlers decide which URI is
 * started. shadowOf(app).checkActivities(true) makes a start fail when no registered activity
 * resolves it, which is how the tests force the web fallback or no start at all. The helpers set
 * the installer, register a handler activity, and read back the started URI.
 */
package welvabex.kitchen.table.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static welvabex.kitchen.table.sets.TestSupport.nextStarted;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store link, from whichever store installed the app. */
@RunWith(RobolectricTestRunner.class)
public class Market193088Test {

    /**
     * Every helper acts on this one Application, so an installer or handler set by one call is
     * seen by the following runIntent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records the installer that the assertions below expect runIntent to branch on.
     */
    private void installedBy(String installer) {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
    }

    /** An app that opens links of the scheme. */
    private void handles(String packageName, String scheme) {
        // The activity only has to exist and carry the filter for resolution to succeed. Its class
        // is never actually run.
        ComponentName component = new ComponentName(packageName, packageName + ".Links");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit starts match only filters with CATEGORY_DEFAULT, so without it the handler
        // would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Returns null when nothing was started, so assertEquals against null can express "no store
     * opened".
     */
    private String opened() {
        Intent intent = nextStarted();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void fromPlayOrAnUnknownSourceItOpensTheMarketLinkOrItsWebAddress() {
        // No installer is set and start checking is off, so the market URI is recorded as started
        // even with no handler.
        new Market193088().runIntent(app);
        assertEquals("market://details?id=welvabex.kitchen.table.sets", opened());

        installedBy("com.google.android.packageinstaller");
        shadowOf(app).checkActivities(true);
        handles("com.browser", "http");
        new Market193088().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=welvabex.kitchen.table.sets", opened());
    }

    @Test
    public void fromAmazonItOpensTheAppsAmazonPageOrItsWebAddress() {
        installedBy("com.amazon.venezia");
        new Market193088().runIntent(app);
        // Without start checking, this store's own app scheme is recorded even though nothing
        // handles it.
        assertEquals("amzn://apps/android?p=welvabex.kitchen.table.sets", opened());

        shadowOf(app).checkActivities(true);
        handles("com.browser", "http");
        new Market193088().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=welvabex.kitchen.table.sets", opened());

        // a sublink that names no app gives no id, and the entry shows a toast instead
        assertEquals("", WallpaperSupport.getAmazonAppId("dev?id=1234"));
        // Neither sublink carries a p= parameter; the test expects an empty id in both cases.
        assertEquals("", WallpaperSupport.getAmazonAppId("details?q=tables"));
    }

    @Test
    public void fromAnotherStoreItOpensThatStoresLinkOrNothing() {
        installedBy("com.other.store");
        new Market193088().runIntent(app);
        assertNull(nextStarted());

        handles("com.other.store", "market");
        new Market193088().runIntent(app);
        Intent intent = nextStarted();
        assertEquals("com.other.store", intent.getPackage());
        assertEquals("market://details?id=welvabex.kitchen.table.sets", intent.getDataString());
    }
}
