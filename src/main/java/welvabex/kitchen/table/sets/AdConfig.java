package welvabex.kitchen.table.sets;

import android.view.View;
import android.view.ViewGroup;

/** The app's ad units and banner containers. */
final class AdConfig {

    static final class AdUnitIds {
        static final String CONTENT = "content";

        private AdUnitIds() {}
    }

    private AdConfig() {}

    /** The container a network of the given priority shows its banner in; null when there is none. */
    static View getBannerParentView(View parentView, int priority) {
        return parentView instanceof ViewGroup ? parentView : null;
    }
}
