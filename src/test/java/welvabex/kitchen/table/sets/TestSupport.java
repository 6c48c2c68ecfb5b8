/*
 * Holds helpers shared by the test classes. setUpHost must run before any screen starts: it
 * registers MediaProvider under authority "media" and makes AsyncTask work run inline, so decodes
 * finish inside start. start builds an activity through setup, then drains the main looper.
 * nextStarted pops recorded starts in order. The asset helpers read the app's assets to get
 * expected bytes and pixels. The screen helpers reach pager pages and context menu items.
 */
package welvabex.kitchen.table.sets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;

import host.MediaProvider;

/** What the tests share: the host's part (media provider, decoding at once), and reading screens. */
final class TestSupport {

    static final String PACKAGE = "welvabex.kitchen.table.sets";
    /**
     * Ends with "/" so an assetPath can be appended directly, giving the URIs the provider serves.
     */
    static final String PROVIDER = "content://welvabex.kitchen.table.sets.provider.FileAssetProvider/";

    private TestSupport() {}

    /** The host's part: the media provider stand-in, and image decoding that runs at once. */
    static void setUpHost() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Runnable::run executes each task on the calling thread. GridTest later replaces this
        // with an executor that throws.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Drains work posted to the main looper, such as decode results, so callers can assert
        // right after start.
        idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> screen) {
        // Uses an explicit intent with no extras, which is enough for the grids and the launcher.
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static Intent viewerIntent(Class<?> viewer, int index) {
        // index_position is the extra viewers read for their starting page. GridTest checks that
        // the grid sets the same key.
        return new Intent(RuntimeEnvironment.getApplication(), viewer).putExtra("index_position", index);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call removes one recorded start. It returns null once none are left.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String assetPath(String galleryId, int photo) {
        // Photo numbers start at 1; for example, assetPath("117708", 3) gives
        // "Gallery117708/gallery_407292_374273_117708/photo_3.jpg".
        return "Gallery" + galleryId + "/gallery_407292_374273_" + galleryId + "/photo_" + photo + ".jpg";
    }

    static byte[] assetBytes(String assetPath) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(assetPath)) {
            return in.readAllBytes();
        }
    }

    static Bitmap decodeAsset(String assetPath) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(assetPath)) {
            // BitmapFactory returns null for data it cannot decode, so callers would then fail
            // with a NullPointerException on getPixel.
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The page the viewer's pager shows at the position. */
    static View page(Activity viewer, int position) {
        ViewPager pager = viewer.findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // For a page the adapter already holds, instantiateItem returns that existing fragment, so
        // the live view is read rather than a fresh copy.
        return ((PhotoViewerFragment) adapter.instantiateItem(pager, position)).getView();
    }

    /** Long-presses the view and picks the context menu item with the title. */
    static void pickFromContextMenu(Activity activity, View view, int titleResId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        String title = activity.getString(titleResId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are CharSequences, so contentEquals compares text regardless of type. The
            // first matching item wins.
            if (title.contentEquals(item.getTitle())) {
                // The selection goes straight to the activity's handler, as a long-press would
                // eventually deliver it.
                activity.onContextItemSelected(item);
                return;
            }
        }
        // Reached when no item carries the title, for instance when the wallpaper option is
        // hidden.
        throw new AssertionError("no context menu item " + title);
    }
}
