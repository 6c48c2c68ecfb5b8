package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Comparator;

/** Fills a screen's banner slot from the app's ad networks, and holds the interstitial helper. */
public final class AdLoader {

    private static InterstitialHelperBase interstitialHelper;

    private AdLoader() {}

    static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdConfig.AdUnitIds.CONTENT);
    }

    /** Asks the banner networks in priority order to show in the slot; hides the slot when none does. */
    static void loadAd(Activity activity, LinearLayout adLayout, String adUnit) {
        AdNetwork[] networks = {new DisabledNetworkOne(), new DisabledNetworkTwo(), new DisabledNetworkThree()};
        Arrays.sort(networks, Comparator.comparingInt(AdNetwork::getPriority));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        FallbackManager fallbackManager = new FallbackManager();
        for (AdNetwork network : networks) {
            network.fallbackListener = fallbackManager;
            if (network.isEnabled() && network.showInGroup(activity, adLayout, widthDp)) {
                adLayout.setVisibility(View.VISIBLE);
                Analytics.trackBannerAd();
                return;
            }
        }
        adLayout.setVisibility(View.GONE);
    }

    /** The helper for the current interstitial round. */
    static InterstitialHelperBase getInterstitialHelper() {
        if (interstitialHelper == null) {
            interstitialHelper = new NoInterstitialHelper();
        }
        return interstitialHelper;
    }

    /** Ends the interstitial round; the next launch gets a fresh helper. */
    static void onInterstitialDone() {
        interstitialHelper = null;
    }
}
