/*
 * Holds static, process-wide ad network state: one lazily filled reference per network class,
 * Activity lifecycle calls forwarded to them, and a fallback index that getNextFallbackNetwork
 * advances and resetFallback returns to 0. Because every field is static, all FallbackManager
 * instances share the same index and network objects. A network picked as a fallback gets this
 * manager as its fallbackListener. It is then asked to show itself in a parent view that AdConfig
 * chooses by the network's priority.
 */
package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackListener {

    /**
     * Compile-time switch read both by mFallbackMaxIndex and by the search loop in
     * getNextFallbackNetwork.
     */
    private static final boolean disabled = false;
    private static final boolean enabledForTesting = false;

    /**
     * Shared by every instance; it starts at 0, rises by one before each search, and is set to the
     * matching slot when one is found.
     */
    private static int mCurrentFallbackIndex = 0;
    /**
     * Upper bound of the search: with disabled false this is Math.max(0, 9) = 9, and with disabled
     * true it is Math.max(1, 9), still 9.
     */
    private static final int mFallbackMaxIndex = Math.max(disabled ? 1 : 0, 9);

    /**
     * One instance per network class, null until created; the dispatch methods skip null entries,
     * so a network gets lifecycle calls only after it has been assigned.
     */
    private static FirstAdNetwork firstAdNetwork;
    private static SecondAdNetwork secondAdNetwork;
    private static ThirdAdNetwork thirdAdNetwork;
    private static FourthAdNetwork fourthAdNetwork;
    private static FifthAdNetwork fifthAdNetwork;
    private static SixthAdNetwork sixthAdNetwork;
    private static DisabledNetworkThree disabledNetworkThree;
    private static SeventhAdNetwork seventhAdNetwork;
    private static DisabledNetworkTwo disabledNetworkTwo;
    private static DisabledNetworkOne disabledNetworkOne;
    private static EighthAdNetwork eighthAdNetwork;

    private static int adNetworkOrder03 = -1;
    private static int adNetworkOrder04 = -1;
    private static int adNetworkOrder05 = -1;
    private static int adNetworkOrder06 = -1;
    private static int adNetworkOrder07 = -1;
    private static int adNetworkOrder08 = 0;
    private static int adNetworkOrder09 = -1;
    private static int adNetworkOrder10 = -1;
    private static int adNetworkOrder11 = -1;
    private static int adNetworkOrder12 = -1;
    private static int adNetworkOrder13 = -1;
    private static int adNetworkOrder14 = -1;
    private static int adNetworkOrder15 = -1;
    private static int adNetworkOrder16 = -1;
    private static int adNetworkOrder17 = -1;
    private static int adNetworkOrder18 = -1;
    private static int adNetworkOrder19 = -1;
    private static int adNetworkOrder20 = -1;
    private static int adNetworkOrder21 = -1;
    private static int adNetworkOrder22 = -1;
    private static int adNetworkOrder23 = -1;
    private static int adNetworkOrder24 = -1;

    private static boolean isThisADebugVersionAndShouldThisNetworkBeEnabled = false;

    /**
     * Forwards onStart to each created network in field declaration order, with the three disabled
     * networks placed among the others. Calling it before any network exists does nothing.
     */
    static void dispatchStart(Activity activity) {

        if (firstAdNetwork != null) {
            firstAdNetwork.onStart(activity);
        }

        if (secondAdNetwork != null) {
            secondAdNetwork.onStart(activity);
        }

        if (thirdAdNetwork != null) {
            thirdAdNetwork.onStart(activity);
        }

        if (fourthAdNetwork != null) {
            fourthAdNetwork.onStart(activity);
        }

        if (fifthAdNetwork != null) {
            fifthAdNetwork.onStart(activity);
        }

        if (sixthAdNetwork != null) {
            sixthAdNetwork.onStart(activity);
        }

        if (disabledNetworkThree != null) {
            disabledNetworkThree.onStart(activity);
        }

        if (seventhAdNetwork != null) {
            seventhAdNetwork.onStart(activity);
        }

        if (disabledNetworkTwo != null) {
            disabledNetworkTwo.onStart(activity);
        }

        if (disabledNetworkOne != null) {
            disabledNetworkOne.onStart(activity);
        }

        if (eighthAdNetwork != null) {
            eighthAdNetwork.onStart(activity);
        }
    }

    /**
     * Empty overload; dispatchResume(Activity) is the one that reaches the networks.
     */
    static void dispatchResume() {
    }

    /**
     * Same order and null checks as dispatchStart, calling onResume instead.
     */
    static void dispatchResume(Activity activity) {

        if (firstAdNetwork != null) {
            firstAdNetwork.onResume(activity);
        }

        if (secondAdNetwork != null) {
            secondAdNetwork.onResume(activity);
        }

        if (thirdAdNetwork != null) {
            thirdAdNetwork.onResume(activity);
        }

        if (fourthAdNetwork != null) {
            fourthAdNetwork.onResume(activity);
        }

        if (fifthAdNetwork != null) {
            fifthAdNetwork.onResume(activity);
        }

        if (sixthAdNetwork != null) {
            sixthAdNetwork.onResume(activity);
        }

        if (disabledNetworkThree != null) {
            disabledNetworkThree.onResume(activity);
        }

        if (seventhAdNetwork != null) {
            seventhAdNetwork.onResume(activity);
        }

        if (disabledNetworkTwo != null) {
            disabledNetworkTwo.onResume(activity);
        }

        if (disabledNetworkOne != null) {
            disabledNetworkOne.onResume(activity);
        }

        if (eighthAdNetwork != null) {
            eighthAdNetwork.onResume(activity);
        }
    }

    /**
     * Empty overload; dispatchPause(Activity) is the one that reaches the networks.
     */
    static void dispatchPause() {
    }

    /**
     * Same order and null checks as dispatchStart, calling onPause instead.
     */
    static void dispatchPause(Activity activity) {

        if (firstAdNetwork != null) {
            firstAdNetwork.onPause(activity);
        }

        if (secondAdNetwork != null) {
            secondAdNetwork.onPause(activity);
        }

        if (thirdAdNetwork != null) {
            thirdAdNetwork.onPause(activity);
        }

        if (fourthAdNetwork != null) {
            fourthAdNetwork.onPause(activity);
        }

        if (fifthAdNetwork != null) {
            fifthAdNetwork.onPause(activity);
        }

        if (sixthAdNetwork != null) {
            sixthAdNetwork.onPause(activity);
        }

        if (disabledNetworkThree != null) {
            disabledNetworkThree.onPause(activity);
        }

        if (seventhAdNetwork != null) {
            seventhAdNetwork.onPause(activity);
        }

        if (disabledNetworkTwo != null) {
            disabledNetworkTwo.onPause(activity);
        }

        if (disabledNetworkOne != null) {
            disabledNetworkOne.onPause(activity);
        }

        if (eighthAdNetwork != null) {
            eighthAdNetwork.onPause(activity);
        }
    }

    static void dispatchStop() {
    }

    /**
     * Sets the shared index back to 0, so the next search starts again at slot 1.
     */
    @Override
    public final void resetFallback() {
        mCurrentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View parentView) {

        // A null parent returns before the index moves, so the search position is kept.
        if (parentView == null)
            return;

        // Advancing first makes each call start past the previous position: from 0 the loop begins
        // at 1. Once the index has passed 9, the loop runs zero times and network stays null until
        // resetFallback.
        mCurrentFallbackIndex = mCurrentFallbackIndex + 1;

        AdNetwork network = null;

        for (int i = mCurrentFallbackIndex; i <= mFallbackMaxIndex; i++) {

            // only index -1 maps to a network, and only while disabled is true
            if (!disabled || i != -1)
                continue;

            // Stores the matching slot, so the next call continues after it.
            mCurrentFallbackIndex = i;
            // Created on first use and kept in the static field, so later fallbacks and the
            // dispatch methods reuse the same object.
            network = sixthAdNetwork = sixthAdNetwork == null ? new SixthAdNetwork() : sixthAdNetwork;
            break;
        }

        // Marked before canShow runs, so the network already has isFallback set and a listener
        // pointing back at this manager when it is asked to show.
        if (network != null) {

            network.fallbackListener = this; // this is the fallback manager
            network.isFallback = true; // this makes the AdNetwork a fallback AdNetwork
        }

        if (network != null) {
            // A null parent view from AdConfig skips canShow; canShow's boolean result is not used
            // here.
            View bannerParentView = AdConfig.getBannerParentView(parentView, network.getPriority());
            if (bannerParentView != null) {
                network.canShow(activity, bannerParentView);
            }
        }

    }

}
