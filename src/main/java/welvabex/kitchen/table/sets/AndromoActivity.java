package welvabex.kitchen.table.sets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of every screen: applies the detail style, sets the screen's layout through the
 * setContentView() hook, sets up the toolbar with Up navigation, reports page views and hands the
 * lifecycle to the ad networks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the screen that Up leads to. */
    public static class NavigationHelper {

        /** The first class named by the activity's parent array that exists and is not its own. */
        Class<?> findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(className);
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this app; try the next one
                }
            }
            return null;
        }

        public boolean isParentReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /** The style that detail screens apply over the app theme. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        getSupportActionBar().setTitle(titleResId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = new NavigationHelper().findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackPageView(getActivityTypeForAnalytics());
        FallbackManager.dispatchStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FallbackManager.dispatchResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FallbackManager.dispatchPause(this);
    }
}
