package welvabex.kitchen.table.sets;

import android.app.Application;

/**
 * The app's Application: starts the analytics session and gives code without a Context access to
 * the app's resources.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        com.flurry.android.a.a(this, new AnalyticsSessionListener());
    }
}
