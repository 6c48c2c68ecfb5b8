package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a launcher does, with Robolectric as the host, and prints what the first
 * screen shows. Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The manifest's MAIN/LAUNCHER activity, started as the launcher starts it. */
    static Activity startLauncher() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
    }

    @Test
    public void start() throws Exception {
        TestSupport.setUpHost();
        Activity launcher = startLauncher();
        System.out.println("== " + ((AppCompatActivity) launcher).getSupportActionBar().getTitle() + " ==");
        ListView entries = launcher.findViewById(R.id.list);
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + entries.getItemAtPosition(i));
        }
    }
}
