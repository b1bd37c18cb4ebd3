/*
 * Robolectric tests of the market page's My Apps view. setUp gives each test cleared request logs
 * on Host's servers, the "bstk" oem and two ordinary launcher apps, and openMyApps starts the app
 * through Host and clicks the My Apps button. Each test reads tile titles in grid order, taps or
 * long-presses tiles, or sends broadcasts to the app. It then checks what reached Host.commands,
 * Host.agent and Host.cloud. Host.settle follows each step that can start background work, so
 * assertions see its finished result.
 */
package com.mirino.appmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirino.api.CC;
import com.mirino.host.Host;
import com.mirino.stubs.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAppsTest {
    /**
     * Replaced on every openMyApps call; a test that reopens the page works on the newest grid.
     */
    private MarketPageGrid page;
    private GridView grid;

    @Before
    public void setUp() {
        // Clears every received list, so index 0 of a list is this test's first request there.
        Host.standIns();
        Host.property("bst.config.oem", "bstk");
        // Flags 0 makes these ordinary non-system apps; they are the tiles every My Apps list here
        // contains.
        Host.install("com.example.tunebox", "Tune Box", 0);
        Host.install("com.example.quickchat", "Quick Chat", 0);
    }

    /**
     * Host.start resets MarketPageGrid's static app list and relaunches from MainActivity, so
     * reopening after a property change rebuilds the list under the new value.
     */
    private void openMyApps() {
        page = Host.start();
        grid = (GridView) page.findViewById(R.id.marketGrid);
        page.findViewById(R.id.btn_myapps).performClick();
        Host.settle();
    }

    /**
     * Reads only the grid's laid-out child views, in display order, not the adapter's items.
     */
    private List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.gridAppTitle)).getText().toString());
        }
        return labels;
    }

    /**
     * An unknown label gives indexOf -1, and getChildAt(-1) returns null.
     */
    private View tile(String label) {
        return grid.getChildAt(labels().indexOf(label));
    }

    /**
     * Settling after the send lets receivers and any work they start finish before the caller
     * asserts.
     */
    private void broadcast(Intent intent) {
        Host.app().sendBroadcast(intent);
        Host.settle();
    }

    @Test
    public void myAppsListsInstalledLauncherAppsButHidden() {
        Host.install("com.mirino.setup", "Setup", 0);
        Host.install("com.amazon.venezia", "Store", 0);
        Host.install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        Host.install("com.mirino.searchapp", "Search", 0);
        openMyApps();
        // Of the four extra apps only Search shows under "bstk", and the titles come sorted
        // alphabetically.
        assertEquals(Arrays.asList("Quick Chat", "Search", "Tune Box"), labels());

        // With "acer" as oem, Search is dropped as well, while Setup, Store and System stay
        // hidden.
        Host.property("bst.config.oem", "acer");
        openMyApps();
        assertEquals(Arrays.asList("Quick Chat", "Tune Box"), labels());
    }

    @Test
    public void tapRunsTheAppOnTheHostAndLogsIt() {
        openMyApps();
        grid.performItemClick(tile("Tune Box"), labels().indexOf("Tune Box"), 0);
        Host.settle();
        // The command path is "/runex+" followed by the package, a slash and the launcher
        // activity's class name.
        assertEquals("/runex+com.example.tunebox/com.example.tunebox.Main", Host.commands.received.get(0).path);
        // On the default host OS the host agent gets a click log naming the activity.
        assertEquals("com.example.tunebox.Main", Host.agent.received.get(0).params.get("activity"));

        // on a MAC host: runex and the stats post, in the background, and no click log on the host
        Host.standIns();
        Host.property("bst.config.hostOS", "MAC");
        openMyApps();
        grid.performItemClick(tile("Quick Chat"), labels().indexOf("Quick Chat"), 0);
        Host.settle();
        assertEquals("/runex+com.example.quickchat/com.example.quickchat.Main", Host.commands.received.get(0).path);
        // The last cloud request carries the package Base64-encoded in app_pkg.
        String pkg = Host.cloud.received.get(Host.cloud.received.size() - 1).params.get("app_pkg");
        assertEquals("com.example.quickchat", new String(Base64.decode(pkg, Base64.DEFAULT)));
        assertTrue(Host.agent.received.isEmpty());

        // the app was uninstalled after the list was built: it is run, and nothing is reported
        List<Throwable> crashes = new ArrayList<Throwable>();
        // Exceptions thrown on other threads would otherwise go unseen; the handler collects them
        // in crashes, and finally restores the old one so later tests are unaffected.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Clears the logs but keeps the page built before the package is deleted, so the grid
        // still lists Tune Box.
        Host.standIns();
        shadowOf(Host.app().getPackageManager()).deletePackage("com.example.tunebox");
        try {
            grid.performItemClick(tile("Tune Box"), labels().indexOf("Tune Box"), 0);
            Host.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("/runex+com.example.tunebox/com.example.tunebox.Main", Host.commands.received.get(0).path);
        // No uncaught exception was collected while the tap was handled.
        assertTrue(crashes.isEmpty());
        assertTrue(Host.cloud.received.isEmpty());
    }

    @Test
    public void longPressShakesAndCloseAsksToUninstall() {
        Host.install("com.mirino.home", "Home", 0);
        openMyApps();
        View home = tile("Home");
        // Home (com.mirino.home) takes a long press without showing its close button.
        grid.getOnItemLongClickListener().onItemLongClick(grid, home, labels().indexOf("Home"), 0);
        assertEquals(View.GONE, home.findViewById(R.id.close).getVisibility());

        View tunes = tile("Tune Box");
        grid.getOnItemLongClickListener().onItemLongClick(grid, tunes, labels().indexOf("Tune Box"), 0);
        assertNotNull(tunes.findViewById(R.id.gridAppIcon).getAnimation());
        assertEquals(View.VISIBLE, tunes.findViewById(R.id.close).getVisibility());
        tunes.findViewById(R.id.close).performClick();
        // getNextStartedActivity returns the next intent the app started with startActivity.
        Intent delete = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.example.tunebox"), delete.getData());
        // Tapping close also hides the button again.
        assertEquals(View.GONE, tunes.findViewById(R.id.close).getVisibility());
    }

    @Test
    public void downloadBroadcastsAddAndRemoveAPendingTile() {
        openMyApps();
        shadowOf(Host.app()).grantPermissions(G.HOME_BROADCAST_PERMISSION);
        // A record is semicolon-separated: package, a number, the APK URL, an icon URL on
        // Host.cloud, then the title.
        String record = "com.example.dailynews;6;http://vendor.example/apks/dailynews.apk;" + Host.cloud.url() + "/icon.png;Daily News";
        broadcast(new Intent(G.DOWNLOAD_STARTED).putExtra("apprec", record));
        // The same record is sent twice; the next record has only four fields.
        broadcast(new Intent(G.DOWNLOAD_STARTED).putExtra("apprec", record));
        broadcast(new Intent(G.DOWNLOAD_STARTED).putExtra("apprec", "com.example.short;1;url;icon"));
        // Two installed apps plus a single pending tile: the three broadcasts add one tile between
        // them, and that tile, last in the grid, shows an empty title.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("", labels().get(2));

        // A pending tile answers a tap with a toast instead of running anything.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());

        // DOWNLOAD_FINISHED with the same record takes the pending tile out again.
        broadcast(new Intent(G.DOWNLOAD_FINISHED).putExtra("apprec", record));
        assertEquals(2, grid.getAdapter().getCount());

        // a tile bound again after its app was uninstalled shows no icon
        shadowOf(Host.app().getPackageManager()).deletePackage("com.example.tunebox");
        // The broadcast rebinds the tiles, and Tune Box, now unknown to the package manager, gets
        // no drawable.
        broadcast(new Intent(G.DOWNLOAD_STARTED).putExtra("apprec", record));
        assertNull(((ImageView) tile("Tune Box").findViewById(R.id.gridAppIcon)).getDrawable());
    }

    @Test
    public void packageEventsRefreshCountAndReportTheInstall() throws Exception {
        Host.install("com.mirino.setup", "Setup", 0);
        // The PIN and email are written into com.mirino.setup's own "setup" preferences, read
        // through its package context.
        Context setup = Host.app().createPackageContext("com.mirino.setup", 0);
        setup.getSharedPreferences("setup", Context.MODE_PRIVATE).edit()
                .putString(G.PREFS_CC_PIN, "4321").putString(G.PREFS_CC_EMAIL_ID, "ann@example.org").commit();
        // Gives Host.cloud an account for ann, so her install status is accepted.
        CC.ccRegisterUser("ann@example.org", "555");
        openMyApps();

        Host.install("com.example.abcfun", "ABC Fun", 0);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.abcfun")));
        assertEquals(Arrays.asList("ABC Fun", "Quick Chat", "Tune Box"), labels());
        // The app's "newhome" preferences store the installed count as a string.
        assertEquals("1", Host.app().getSharedPreferences("newhome", Context.MODE_PRIVATE).getString("appsInstalled", null));
        // The expected signature is the HMAC-SHA1 of the package name keyed with the PIN, in
        // lowercase hex: 20 bytes give 40 characters.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("4321".getBytes(), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal("com.example.abcfun".getBytes())) {
            hex.append(String.format("%02x", b));
        }
        List<StandIn.Request> sent = statuses();
        assertEquals(1, sent.size());
        assertEquals("ann@example.org", sent.get(0).params.get("email"));
        assertEquals(hex.toString(), sent.get(0).params.get("signature"));

        // refused (no account for this email): three tries
        setup.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putString(G.PREFS_CC_EMAIL_ID, "bob@example.org").commit();
        // The package is deleted before its removal broadcast, as the system would do.
        shadowOf(Host.app().getPackageManager()).deletePackage("com.example.abcfun");
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.abcfun")));
        assertEquals(Arrays.asList("Quick Chat", "Tune Box"), labels());
        // Host.cloud answers success false for bob, who has no account, and the status is sent
        // three times in all: one plus three makes four.
        assertEquals(4, statuses().size());

        // The PIN is set to "unauthorized", then to null; putString with null removes the key.
        for (String pin : new String[] {"unauthorized", null}) {
            setup.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putString(G.PREFS_CC_PIN, pin).commit();
            broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.tunebox")));
        }
        setup.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putString(G.PREFS_CC_PIN, "4321").remove(G.PREFS_CC_EMAIL_ID).commit();
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.tunebox")));
        // Still four: a PIN of "unauthorized", no PIN, and no email each send no status.
        assertEquals(4, statuses().size());

        Host.install("com.example.calcplus", "Calculator Plus", 0);
        // REFRESH_HOME_APPS rebuilds the list and finds Calculator Plus without any package
        // broadcast.
        broadcast(new Intent(G.REFRESH_HOME_APPS));
        assertEquals(Arrays.asList("Calculator Plus", "Quick Chat", "Tune Box"), labels());
    }

    private static List<StandIn.Request> statuses() {
        List<StandIn.Request> statuses = new ArrayList<StandIn.Request>();
        // Iterates a copy of Host.cloud.received rather than the live list.
        for (StandIn.Request request : new ArrayList<StandIn.Request>(Host.cloud.received)) {
            if (request.path.equals("/api/sync/setappinstallstatus")) {
                statuses.add(request);
            }
        }
        return statuses;
    }
}
