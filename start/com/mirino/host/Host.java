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

import com.mirino.api.CC;
import com.mirino.api.L;
import com.mirino.appmart.MainActivity;
import com.mirino.appmart.MarketPageGrid;
import com.mirino.stubs.Cloud;
import com.mirino.stubs.CommandServer;
import com.mirino.stubs.HostAgent;
import com.mirino.stubs.StandIn;
import com.mirino.stubs.UpdatePage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The host's part, shared by the start and the tests: it sets device properties, installs other
 * apps, launches the app from its launcher entry and waits for its background work.
 */
public class Host {
    /**
     * These are created once per JVM by point() and shared across tests.
     */
    public static Cloud cloud;
    public static HostAgent agent;
    public static CommandServer commands;
    public static UpdatePage updates;
    /** The market page's activity, as the last start left it. */
    public static ActivityController<MarketPageGrid> page;
    /**
     * Each cloud URL field maps to its path after L.CC_BASE. The paths are taken from the first
     * values, because after the first point() the fields no longer start with L.CC_BASE.
     */
    private static final Map<Field, String> cloudUrls = new HashMap<Field, String>();

    /** Starts the stand-ins (see point()) and forgets what they were sent and were set to. */
    public static void standIns() {
        point();
        for (StandIn standIn : new StandIn[] {cloud, agent, commands, updates}) {
            standIn.received.clear();
        }
        cloud.country = null;
        agent.userData.clear();
        agent.saved.clear();
        updates.version = null;
        updates.url = null;
    }

    /**
     * Starts the stand-ins once and points the app at them by its settings: the URL fields of
     * com.mirino.api.L, CC.CC_GEO_URL, utils' L.TEST_URL and the property bst.windowsAgent.addr.
     */
    private static void point() {
        try {
            // Created only once, so every later call keeps the same addresses and only points the
            // settings at them again.
            if (cloud == null) {
                cloud = new Cloud();
                agent = new HostAgent();
                commands = new CommandServer();
                updates = new UpdatePage();
                for (Field f : L.class.getFields()) {
                    // Fields that hold no String, or no URL under L.CC_BASE, are left untouched.
                    if (f.get(null) instanceof String && ((String) f.get(null)).startsWith(L.CC_BASE)) {
                        cloudUrls.put(f, ((String) f.get(null)).substring(L.CC_BASE.length()));
                    }
                }
            }
            // This runs on every call, so a URL field changed in between is set back.
            for (Map.Entry<Field, String> url : cloudUrls.entrySet()) {
                url.getKey().set(null, cloud.url() + url.getValue());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        CC.CC_GEO_URL = cloud.url() + "/geo/";
        com.mirino.utils.L.TEST_URL = cloud.url() + "/";
        property("bst.windowsAgent.addr", agent.url().substring("http://".length()));
    }

    public static void property(String key, String value) {
        ShadowSystemProperties.override(key, value);
    }

    /** Installs a launcher app; it shows in My Apps and counts as installed in the market. */
    public static void install(String pkg, String label, int flags) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.flags = flags;
        // The data directory is a sibling of the app's own, so that createPackageContext can reach
        // the package's preferences.
        ai.dataDir = new File(app().getDataDir().getParentFile(), pkg).getPath();
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        pi.applicationInfo = ai;
        shadowOf(app().getPackageManager()).installPackage(pi);
        // The "<package>.Main" name is the activity that the runex paths in the tests expect.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // The MAIN/LAUNCHER filter is what makes the package count as a launcher app.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Starts MainActivity as a launcher would and follows it into the market page. */
    public static MarketPageGrid start() {
        point();
        // a new process: the market page's list of apps is loaded again
        ReflectionHelpers.setStaticField(MarketPageGrid.class, "allApps", null);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        settle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        // The page is built from the intent MainActivity started, so it receives the same extras.
        page = Robolectric.buildActivity(MarketPageGrid.class, next).setup();
        settle();
        return page.get();
    }

    /** Runs the main looper until no AsyncTask is running and nothing is left to post. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        // Three quiet passes in a row, 10 ms apart, are needed. Work posted just after an
        // AsyncTask ends is caught. Either way it gives up after 20 s without failing.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without rethrowing.
                return;
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
