/*
 * Shows the photos of gallery 117709 one per page in a swipeable pager, opening at the page named
 * by the launching intent, and fills the banner slot below. The base onCreate applies the detail
 * style, calls setContentView() and installs the toolbar before this class's onCreate goes on, so
 * the title and pager lookups rely on that order. Each page is a PhotoViewerFragment built on
 * demand from the gallery's file array.
 */
package welvabex.kitchen.table.sets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.LinearLayout;

/** The viewer of gallery 117709, which has no titles or captions. */
public class Gallery117709_Content extends AndromoActivity {

    /**
     * Shared by every instance; its answer depends only on whether a parent class from the array
     * is found, not on the style argument.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    PhotoViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works because the base has already set the toolbar as the action bar, which it does
        // since isToolbarEnabled returns true.
        setToolbarTitle(R.string.Gallery117709_activity_title);

        pager = (PhotoViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        // -1 marks a launch without a position; for example index 3 jumps straight to the fourth
        // photo with no scroll animation.
        int index = getIntent().getIntExtra("index_position", -1);
        if (index != -1) {
            pager.setCurrentItem(index, false);
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery117709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Read from resources on each call, so the count always matches the array that getItem
            // indexes.
            return getResources().getStringArray(R.array.Gallery117709_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            String[] photoFiles = getResources().getStringArray(R.array.Gallery117709_photo_files);
            // Empty title and caption make the page hide its caption band; the shared cache is
            // passed in so the page need not look it up.
            return PhotoViewerFragment.newInstance("Gallery117709/gallery_407292_374273_117709/" + photoFiles[position],
                    "", "", false, ImageCache.getInstance(Gallery117709_Content.this));
        }
    }
}
