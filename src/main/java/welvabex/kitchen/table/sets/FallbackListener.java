package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.view.View;

/** Told by an ad network that failed to fill its slot, so that the next network can try. */
public interface FallbackListener {
    void resetFallback();

    void getNextFallbackNetwork(Activity activity, View parentView);
}
