package welvabex.kitchen.table.sets;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market193088 {
  public void runIntent(Context context) {

    // Get the resources by context
    Resources appRes = context.getApplicationContext().getResources();

    // Read the store sublink
    String sublink = appRes.getString(R.string.Market193088_sublink);

    /* Special case for the Amazon store */
    if (WallpaperSupport.isAmazonStore
        ()) {
      String appId = WallpaperSupport.getAmazonAppId(sublink);

      // An empty id means none could be taken from the sublink, so a warning is shown instead of
      // opening a link.
      if (appId.length() > 0) {
        WallpaperSupport.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
      }

      // ... or if no AppID could be obtained, show warning
      else {
        Toast.makeText(context, R.string.unable_to_open_market_link,
            Toast.LENGTH_SHORT).show();
      }
    }

    // other store with its own link lookup
    else if (WallpaperSupport.isAlternateStore
        ()) {
      String storeLink = WallpaperSupport.getAlternateStoreLink(context, sublink);
      // A null or empty link does nothing, and unlike the first branch, shows no warning.
      if (storeLink != null && !storeLink.equals("")) {
        WallpaperSupport.openLink(context, storeLink, storeLink);
      }
    }

    // Google Play
    else {
      // A "details?" or "developer?" sublink falls back to the web apps path, "dev?" to the same
      // path over https, and anything else to the store root.
      WallpaperSupport.openLink(context, "market://" + sublink,
          (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink :
              (sublink.startsWith("dev?")) ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
    }
  }
}
