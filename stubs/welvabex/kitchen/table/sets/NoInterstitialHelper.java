package welvabex.kitchen.table.sets;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad SDK: no ad is ever loaded or ready, so showAd runs the pending
 * action at once.
 */
final class NoInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected int getState() {
        return AdState.RUN_AFTER_SHOW;
    }

    @Override
    protected boolean tryShowAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isAdLoaded() {
        return false;
    }

    @Override
    protected boolean isAdReady() {
        return false;
    }
}
