package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the ad network SDKs this app does not use: disabled, they never show an ad. */
abstract class UnusedAdNetwork extends AdNetwork {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean canShow(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean showInGroup(Activity activity, ViewGroup viewGroup, int widthDp) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }

}
