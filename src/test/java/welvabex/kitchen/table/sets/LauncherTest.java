/*
 * Checks the launcher list and Up navigation. The first test resolves the MAIN/LAUNCHER activity
 * as AppStart does, then walks every list row: it compares each row's title string and the screen
 * that row's click starts, ending with the store row. The second test checks that a grid and a
 * viewer show Up, and that pressing it restarts MainActivity with CLEAR_TOP and finishes the
 * current screen.
 */
package welvabex.kitchen.table.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvabex.kitchen.table.sets.TestSupport.nextStarted;
import static welvabex.kitchen.table.sets.TestSupport.start;
import static welvabex.kitchen.table.sets.TestSupport.viewerIntent;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        TestSupport.setUpHost();
    }

    /**
     * DISPLAY_HOME_AS_UP is one bit in the action bar's display options, so masking reports the Up
     * arrow regardless of the other flags.
     */
    private static boolean showsUp(Activity activity) {
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void theLauncherListsEveryGalleryAndTheStoreLinkAndOpensThem() throws Exception {
        Activity launcher = AppStart.startLauncher();
        assertEquals(MainActivity.class, launcher.getClass());
        assertEquals(launcher.getString(R.string.app_name), ((AppCompatActivity) launcher).getSupportActionBar().getTitle());
        ListView entries = launcher.findViewById(R.id.list);
        // Row i must open screens[i], so the order matters. The list holds one more row after
        // these, the store link, hence length + 1 below.
        String[] screens = {"Gallery117707_Content", "Gallery117708", "Gallery117709", "Gallery117710",
                "Gallery117712", "Gallery117713", "Gallery117714", "Gallery117715"};
        assertEquals(screens.length + 1, entries.getCount());
        for (int i = 0; i < screens.length; i++) {
            // substring(7, 13) takes the six digits after "Gallery"; for example,
            // "Gallery117707_Content" gives "117707". Those digits then name the resource
            // "Gallery117707_activity_title".
            String id = screens[i].substring(7, 13);
            // getIdentifier returns 0 for an unknown name, and getString(0) throws, so a missing
            // title string fails the test.
            int title = launcher.getResources().getIdentifier("Gallery" + id + "_activity_title", "string", TestSupport.PACKAGE);
            assertEquals(launcher.getString(title), entries.getItemAtPosition(i));
            shadowOf(entries).performItemClick(i);
            // Each click is checked before the next one, because nextStarted consumes exactly one
            // recorded intent per call.
            assertEquals(TestSupport.PACKAGE + "." + screens[i], nextStarted().getComponent().getClassName());
        }
        assertEquals(launcher.getString(R.string.Market193088_activity_title), entries.getItemAtPosition(screens.length));
        shadowOf(entries).performItemClick(screens.length);
        assertEquals("market://details?id=welvabex.kitchen.table.sets", nextStarted().getDataString());
        // The launcher is the top screen, so it must not show Up.
        assertFalse(showsUp(launcher));
    }

    @Test
    public void upFromAGridAndFromAViewerReturnsToTheLauncher() {
        Activity[] screens = {start(Gallery117710.class),
                start(Gallery117712_Content.class, viewerIntent(Gallery117712_Content.class, 0))};
        for (Activity screen : screens) {
            assertTrue(showsUp(screen));
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = nextStarted();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            // CLEAR_TOP brings the existing launcher forward instead of stacking a second one. The
            // screen must also be finishing itself.
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }
}
