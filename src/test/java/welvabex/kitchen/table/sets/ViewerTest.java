/*
 * Checks every gallery viewer. Covered are: the starting page taken from index_position; each
 * page's title and caption, from string arrays named after the gallery id; the bitmap on a
 * swiped-to page; the captions toggle surviving recreation; and the 117709 viewer, which has no
 * captions and logs a page view. Pages are read through TestSupport.page, which returns the
 * fragment view the pager holds.
 */
package welvabex.kitchen.table.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvabex.kitchen.table.sets.TestSupport.assetPath;
import static welvabex.kitchen.table.sets.TestSupport.decodeAsset;
import static welvabex.kitchen.table.sets.TestSupport.page;
import static welvabex.kitchen.table.sets.TestSupport.start;
import static welvabex.kitchen.table.sets.TestSupport.viewerIntent;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * 117709 is missing because its viewer shows no captions and has its own test below. 117707
     * appears only here because it has no grid.
     */
    static final String[] IDS = {"117707", "117708", "117710", "117712", "117713", "117714", "117715"};

    @Before
    public void setUp() {
        TestSupport.setUpHost();
    }

    /**
     * For example, "117707" resolves to Gallery117707_Content through GridTest.screen.
     */
    static Class<? extends Activity> viewer(String id) throws ClassNotFoundException {
        return GridTest.screen("Gallery" + id + "_Content");
    }

    /**
     * Arrays are found by name, for example "Gallery117707_photo_titles". An unknown name gives id
     * 0, and getStringArray(0) throws.
     */
    static String[] array(Activity activity, String name) {
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(name, "array", TestSupport.PACKAGE));
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void eachViewerOpensAtTheGivenPhotoWithItsTitleAndCaptionAndSwipesOn() throws Exception {
        for (String id : IDS) {
            Activity viewer = start(viewer(id), viewerIntent(viewer(id), 1));
            ViewPager pager = viewer.findViewById(R.id.pager);
            String[] titles = array(viewer, "Gallery" + id + "_photo_titles");
            String[] captions = array(viewer, "Gallery" + id + "_photo_captions");
            assertEquals(id, 1, pager.getCurrentItem());
            // Page i shows titles[i] and captions[i], starting at the index given in the intent.
            assertEquals(titles[1], text(page(viewer, 1), R.id.title));
            assertEquals(captions[1], text(page(viewer, 1), R.id.caption));
            assertEquals(View.GONE, viewer.findViewById(R.id.contentAdLayout).getVisibility());

            // With smoothScroll false the page changes at once. Idling lets the adapter build page
            // 2 before it is read.
            pager.setCurrentItem(2, false);
            TestSupport.idle();
            assertEquals(2, pager.getCurrentItem());
            assertEquals(titles[2], text(page(viewer, 2), R.id.title));
            assertEquals(captions[2], text(page(viewer, 2), R.id.caption));
            BitmapDrawable photo = (BitmapDrawable) ((ImageView) page(viewer, 2).findViewById(R.id.photo)).getDrawable();
            // Page 2 shows photo_3, compared by the pixel at (5, 5).
            assertEquals(decodeAsset(assetPath(id, 3)).getPixel(5, 5), photo.getBitmap().getPixel(5, 5));
        }
    }

    @Test
    public void theCaptionsMenuItemHidesAndShowsCaptionsAndTheStateSurvivesRecreation() throws Exception {
        for (String id : IDS) {
            // Built by hand rather than through start, so the controller is kept for recreate.
            // This build skips the extra idle.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(viewer(id), viewerIntent(viewer(id), 0)).setup();
            Activity viewer = controller.get();
            assertEquals(View.VISIBLE, page(viewer, 0).findViewById(R.id.captions).getVisibility());

            shadowOf(viewer).clickMenuItem(R.id.captions);
            // Hiding applies to the neighbouring page 1 as well, not only the current one.
            assertEquals(id, View.INVISIBLE, page(viewer, 0).findViewById(R.id.captions).getVisibility());
            assertEquals(View.INVISIBLE, page(viewer, 1).findViewById(R.id.captions).getVisibility());

            // recreate returns a new activity restored from saved state, so viewer must be
            // reassigned. Idling lets the pages rebuild.
            viewer = controller.recreate().get();
            TestSupport.idle();
            assertEquals(View.INVISIBLE, page(viewer, 0).findViewById(R.id.captions).getVisibility());

            shadowOf(viewer).clickMenuItem(R.id.captions);
            assertEquals(View.VISIBLE, page(viewer, 0).findViewById(R.id.captions).getVisibility());
        }
    }

    @Test
    public void gallery117709sViewerPagesItsPhotosWithoutCaptions() {
        Activity viewer = start(Gallery117709_Content.class, viewerIntent(Gallery117709_Content.class, 2));
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // GONE here, unlike the toggle's INVISIBLE, marks a viewer that has no captions at all.
        assertEquals(View.GONE, page(viewer, 2).findViewById(R.id.captions).getVisibility());
        // ShadowLog captures log output. A page_view message with activity_type=Photo must appear
        // under that tag.
        assertTrue(ShadowLog.getLogsForTag("Flurry").stream()
                .anyMatch(log -> log.msg.contains("page_view") && log.msg.contains("activity_type=Photo,")));
    }
}
