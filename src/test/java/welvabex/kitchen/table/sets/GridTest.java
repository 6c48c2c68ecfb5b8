/*
 * Drives each gallery grid screen through TestSupport.start, which sets up the activity and drains
 * the main looper, so thumbnails are decoded by the time assertions run. The tests check:
 * thumbnails against decoded assets by a single pixel; that a second visit is served without a new
 * decode task; the span and cell-size arithmetic; and that a tap passes through an interstitial
 * round into the matching viewer at the tapped index.
 */
package welvabex.kitchen.table.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static welvabex.kitchen.table.sets.TestSupport.assetPath;
import static welvabex.kitchen.table.sets.TestSupport.decodeAsset;
import static welvabex.kitchen.table.sets.TestSupport.nextStarted;
import static welvabex.kitchen.table.sets.TestSupport.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GridTest {

    /**
     * Grid screens only. 117707 is missing here because the launcher opens that gallery straight
     * into its viewer. PhotoActionsTest reuses this list.
     */
    static final String[] IDS = {"117708", "117709", "117710", "117712", "117713", "117714", "117715"};

    @Before
    public void setUp() {
        TestSupport.setUpHost();
    }

    /**
     * Looks up the class by name so tests can loop over ids. Class.forName throws for a missing
     * class, and asSubclass throws ClassCastException for a non-Activity.
     */
    static Class<? extends Activity> screen(String name) throws ClassNotFoundException {
        return Class.forName(TestSupport.PACKAGE + "." + name).asSubclass(Activity.class);
    }

    /**
     * getChildAt indexes only attached children, so a position works only for a cell that is laid
     * out on screen.
     */
    static ImageView thumbnail(Activity grid, int position) {
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        return recycler.getChildAt(position).findViewById(R.id.thumbnail);
    }

    @Test
    public void eachGridShowsItsOwnPhotosAndASecondVisitComesFromTheCache() throws Exception {
        for (String id : IDS) {
            Activity grid = start(screen("Gallery" + id));
            // The id is the failure message, so a failing gallery is named. Every grid must show
            // exactly three cells.
            assertEquals(id, 3, ((RecyclerView) grid.findViewById(R.id.recycler)).getChildCount());
            assertEquals(View.GONE, grid.findViewById(R.id.contentAdLayout).getVisibility());
            for (int i = 0; i < 3; i++) {
                BitmapDrawable shown = (BitmapDrawable) thumbnail(grid, i).getDrawable();
                // Cell i shows photo_(i+1); for example, cell 0 shows photo_1. One pixel at (5, 5)
                // is compared rather than the whole bitmap.
                assertEquals(id + " photo " + i, decodeAsset(assetPath(id, i + 1)).getPixel(5, 5),
                        shown.getBitmap().getPixel(5, 5));
            }
        }
        // From here on, any AsyncTask execution throws. The second pass therefore passes only if
        // each thumbnail is drawn without scheduling a decode.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            throw new AssertionError("decoded again");
        });
        for (String id : IDS) {
            Activity grid = start(screen("Gallery" + id));
            ImageView thumbnail = thumbnail(grid, 1);
            assertNotNull(id, thumbnail.getDrawable());
            // The second visit must leave the view untagged as well as drawn.
            assertNull(thumbnail.getTag());
        }
    }

    @Test
    public void cellsAreSquareAndTheColumnsRoundUpToFillTheWidth() throws Exception {
        // 320 px wide: a third of the shorter side is 106, 320 / 106 leaves a rest, so 4 columns of 80
        Activity grid = start(Gallery117713.class);
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        // Worked example for the default 320-wide screen: a third of the shorter side is 106, and
        // 320 / 106 leaves a remainder, so the span rounds up to 4. The cell size is 320 / 4 = 80.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(80, thumbnail(grid, 0).getLayoutParams().width);
        assertEquals(80, thumbnail(grid, 0).getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aWidthThatDividesEvenlyKeepsThreeColumns() {
        // 360dp wide and 640dp high at the default density: the shorter side is 360, a third is
        // 120, and 360 / 120 divides exactly. That keeps 3 columns of 120.
        Activity grid = start(Gallery117715.class);
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(120, thumbnail(grid, 2).getLayoutParams().width);
    }

    @Test
    public void aTapOpensTheGallerysViewerAtThatPhotoThroughTheInterstitial() throws Exception {
        for (String id : IDS) {
            Activity grid = start(screen("Gallery" + id));
            // Captures the interstitial helper before the tap. assertNotSame below then shows the
            // tap ended that round and a new helper replaced it.
            InterstitialHelperBase round = AdLoader.getInterstitialHelper();
            ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(1).performClick();

            // nextStarted pops the oldest recorded start. Tapping cell 1 must carry index_position
            // 1 to the gallery's _Content viewer.
            Intent opened = nextStarted();
            assertEquals(TestSupport.PACKAGE + ".Gallery" + id + "_Content", opened.getComponent().getClassName());
            assertEquals(1, opened.getIntExtra("index_position", -1));
            assertNotSame("the interstitial round ended", round, AdLoader.getInterstitialHelper());

            // Starting the viewer with the recorded intent checks that the receiving side honours
            // the extra.
            Activity viewer = start(screen("Gallery" + id + "_Content"), opened);
            assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        }
    }
}
