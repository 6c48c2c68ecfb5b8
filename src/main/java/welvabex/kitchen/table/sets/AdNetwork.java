package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** An ad network that can fill the banner slot. */
public abstract class AdNetwork {

    /** Told when this network fails, so that another one can fill the slot. */
    FallbackListener fallbackListener;
    /** True when this network fills in for one that failed. */
    boolean isFallback;

    protected abstract boolean isEnabled();

    protected abstract boolean canShow(Activity activity, View view);

    public abstract boolean showInGroup(Activity activity, ViewGroup viewGroup, int widthDp);

    protected abstract int getPriority();

    protected void onStart(Activity activity) {}

    protected void onResume(Activity activity) {}

    protected void onPause(Activity activity) {}
}
