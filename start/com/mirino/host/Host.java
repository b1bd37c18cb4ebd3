package com.mirino.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.mirino.appmart.MainActivity;
import com.mirino.appmart.MarketPageGrid;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The host's part, shared by the start and the tests: it sets device properties, installs other
 * apps, launches the app from its launcher entry and waits for its background work.
 */
public class Host {

    public static void property(String key, String value) {
        ShadowSystemProperties.override(key, value);
    }

    /** Installs a launcher app; it shows in My Apps and counts as installed in the market. */
    public static void install(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        pi.applicationInfo = ai;
        shadowOf(app().getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Starts MainActivity as a launcher would and follows it into the market page. */
    public static MarketPageGrid start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        settle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        MarketPageGrid page = Robolectric.buildActivity(MarketPageGrid.class, next).setup().get();
        settle();
        return page;
    }

    /** Runs the main looper until no AsyncTask is running and nothing is left to post. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
