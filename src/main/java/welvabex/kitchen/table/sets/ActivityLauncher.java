package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.content.Intent;

/** Starts screens through the interstitial helper, which runs the launch around its ad. */
public final class ActivityLauncher {

    private ActivityLauncher() {}

    public static void launch(final Activity activity, final Intent intent) {
        AdLoader.getInterstitialHelper().showAd(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
