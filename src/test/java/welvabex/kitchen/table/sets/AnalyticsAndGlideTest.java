/*
 * Runs app activities under Robolectric and checks analytics through the Flurry log entries
 * captured by ShadowLog, then checks one Glide setting. The first test follows the launch event,
 * page views of two screens, and the end of the session, which comes only when the launcher
 * finishes.
 */
package welvabex.kitchen.table.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static welvabex.kitchen.table.sets.TestSupport.start;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndGlideTest {

    @Before
    public void setUp() {
        TestSupport.setUpHost();
    }

    /**
     * True when any Flurry entry begins with event, the name and a space, and contains the
     * parameter text; the space keeps a longer event name from matching.
     */
    private static boolean logged(String event, String params) {
        return ShadowLog.getLogsForTag("Flurry").stream()
                .anyMatch(log -> log.msg.startsWith("event " + event + " ") && log.msg.contains(params));
    }

    @Test
    public void theAppLogsItsLaunchEachPageViewAndEndsTheSessionWhenTheLauncherFinishes() {
        assertTrue(com.flurry.android.a.a());
        // The map logged at launch holds only the package name, so it prints as exactly this text.
        assertTrue(logged("app_launch", "{package_name=welvabex.kitchen.table.sets}"));

        start(Gallery117714.class);
        assertTrue(logged("page_view", "activity_type=Photo Index"));

        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(logged("page_view", "activity_type=Dashboard"));
        launcher.pause().stop().destroy();
        // Destroying without finish() leaves the session alone, so the no-argument call still
        // returns true.
        assertTrue("only finishing ends it", com.flurry.android.a.a());
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        launcher.get().finish();
        launcher.pause().stop().destroy();
        // This time the activity is finishing, so MainActivity.onDestroy ends the session and the
        // call returns false.
        assertFalse(com.flurry.android.a.a());
    }

    @Test
    public void glideAppliesTheConfigurationTheManifestNames() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Called by method name through reflection; the expected format is PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
