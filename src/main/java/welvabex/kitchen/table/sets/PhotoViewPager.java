package welvabex.kitchen.table.sets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The viewers' pager. */
public class PhotoViewPager extends ViewPager {

    /** Cleared by the viewers once a page is selected. */
    Object pendingState;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
