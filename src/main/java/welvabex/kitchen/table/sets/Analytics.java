/*
 * Static helpers that build a parameter map with a fixed package_name entry and pass it, with an
 * event name, to com.flurry.android.a.a. Each method is guarded by isFlurryReady, so nothing is
 * passed when that check returns false.
 */
package welvabex.kitchen.table.sets;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {

    public static void trackPageView(String page) {
        if (isFlurryReady()) {

            Map<String, String> params = new HashMap<>();

            params.put("package_name", "welvabex.kitchen.table.sets");

            // A null or empty page leaves out activity_type, so the event carries only
            // package_name.
            if (page != null && !page.equals(""))
                params.put("activity_type", page);

            com.flurry.android.a.a("page_view", params);
        }
    }

    /**
     * Every method here checks this first; the result comes straight from
     * com.flurry.android.a.a().
     */
    public static boolean isFlurryReady() {
        return com.flurry.android.a.a();
    }

    public static void endSession() {
        if (isFlurryReady()) {
            com.flurry.android.a.b();
        }
    }

    public static void trackBannerAd() {

        if (isFlurryReady()) {

            Map<String, String> params = new HashMap<>();
            params.put("package_name", "welvabex.kitchen.table.sets");
            com.flurry.android.a.a("banner_ad", params);
        }
    }

}
