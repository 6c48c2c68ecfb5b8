/*
 * Implements com.flurry.android.b: a() first passes the package_name pair directly, then sends an
 * app_launch event whose map holds the same pair.
 */
package welvabex.kitchen.table.sets;

import java.util.HashMap;
import java.util.Map;

final class AnalyticsSessionListener implements com.flurry.android.b {

    @Override
    public final void a() {

        com.flurry.android.a.a("package_name", "welvabex.kitchen.table.sets");

        Map<String, String> params = new HashMap<>();

        params.put("package_name", "welvabex.kitchen.table.sets");

        com.flurry.android.a.a("app_launch", params);
    }

}
