/*
 * Shows the launcher list: one row per gallery title plus a final store row, built from the TITLES
 * string resources. A tap on a gallery row starts its screen through ActivityLauncher, which runs
 * the start around the interstitial helper; the last row runs the store intent instead. The
 * analytics session is ended here when this screen finishes for good.
 */
package welvabex.kitchen.table.sets;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher screen: lists the galleries and the store link. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /** The screen each gallery entry opens; Gallery117707 has no grid, so its viewer is opened. */
    private static final Class<?>[] SCREENS = {Gallery117707_Content.class, Gallery117708.class,
            Gallery117709.class, Gallery117710.class, Gallery117712.class, Gallery117713.class,
            Gallery117714.class, Gallery117715.class};

    /** Titles of the gallery entries, in the order of SCREENS, then the store entry. */
    private static final int[] TITLES = {R.string.Gallery117707_activity_title,
            R.string.Gallery117708_activity_title, R.string.Gallery117709_activity_title,
            R.string.Gallery117710_activity_title, R.string.Gallery117712_activity_title,
            R.string.Gallery117713_activity_title, R.string.Gallery117714_activity_title,
            R.string.Gallery117715_activity_title, R.string.Market193088_activity_title};

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // TITLES is one entry longer than SCREENS, so rows 0 to 7 map to screens and row 8 is the
        // store entry.
        String[] entries = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            entries[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the store row lies past the last screen; for example position 2 opens Gallery117709
        // and position 8 runs the store intent.
        if (position < SCREENS.length) {
            ActivityLauncher.launch(this, new Intent(this, SCREENS[position]));
        } else {
            new Market193088().runIntent(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy for a configuration change does not finish the activity, so this keeps the
        // session open then; the test relies on it.
        if (isFinishing()) {
            Analytics.endSession();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The result decides, in the base onCreate, whether the toolbar shows the Up arrow.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidates for Up navigation; the helper skips any that is this class or cannot be
        // loaded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
