/*
 * Robolectric tests of MarketPageGrid as Host.start() brings it up. They cover which category bar,
 * buttons and tile parts appear for the OEM property, the GL mode and the install count, and what
 * taps on categories, tiles and search start or send. They also cover the update notification, the
 * network dialog shown when the app list can't be read, the app finder broadcast and debug
 * logging. setUp sets OEM bstk and GL mode 0. The tap helpers call Host.settle() so the grid and
 * started intents can be read right after a click. A test that changes a property or preference
 * calls Host.start() again before checking its effect.
 */
package com.mirino.appmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirino.host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MarketPageTest {

    @Before
    public void setUp() {
        // Each test begins with OEM bstk and GL mode 0. Tests that need other values set them and
        // start the page again.
        Host.standIns();
        Host.property("bst.config.oem", "bstk");
        Host.property("bst.config.GlMode", "0");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static GridView grid(MarketPageGrid page) {
        return (GridView) page.findViewById(R.id.marketGrid);
    }

    /**
     * Titles of every item the grid's adapter holds, in adapter order, including any that are not
     * laid out as children.
     */
    private static List<String> titles(MarketPageGrid page) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = grid(page).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((App) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private static void tap(MarketPageGrid page, int button) {
        page.findViewById(button).performClick();
        Host.settle();
    }

    private static void tapTile(MarketPageGrid page, int position) {
        // Passes the position as the id too. The child at that position must already exist, or
        // getChildAt returns null.
        grid(page).performItemClick(grid(page).getChildAt(position), position, position);
        Host.settle();
    }

    @Test
    public void startsIntoTheMarketPageWithTheBundledCategories() {
        MarketPageGrid page = Host.start();

        assertEquals(View.VISIBLE, page.findViewById(R.id.categoryBarHolder).getVisibility());
        assertEquals("Top Charts", text(page.getWindow().getDecorView(), R.id.title_topcharts));
        assertEquals("Messaging", text(page.getWindow().getDecorView(), R.id.title_messaging));
        // fewer than six installs: the first 25 (-3) are chosen, here the ten no-GL apps
        assertFalse(page.findViewById(R.id.btn_topcharts).isEnabled());
        // With GL mode 0 the start-up grid holds ten apps.
        assertEquals(10, grid(page).getAdapter().getCount());
    }

    @Test
    public void startUpNotifiesOnlyOfANewerVersionAndOpensTheMarketPageAlways() {
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(Host.start());
        // Each start requests the version path once. With version 1 the second start still asks
        // but posts nothing.
        assertEquals("/updates/apps/app_market_version_v1.0.php", Host.updates.received.get(0).path);
        Host.updates.version = 1;
        assertNotNull(Host.start());
        assertEquals(2, Host.updates.received.size());
        assertEquals(0, shadowOf(notifications).size());

        // Version 2 posts notification 1, whose content intent carries the given download url and
        // whose ticker says an update is available.
        Host.updates.version = 2;
        Host.updates.url = "http://cdn.vendor.example/appmart-2.apk";
        assertNotNull(Host.start());
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals(Uri.parse("http://cdn.vendor.example/appmart-2.apk"),
                shadowOf(posted.contentIntent).getSavedIntent().getData());
        assertTrue(posted.tickerText.toString().contains("update available"));
    }

    @Test
    public void categoryBarAndFirstCategoryFollowOemAndInstalls() {
        MarketPageGrid page = Host.start();
        // With OEM bstk the logo is hidden and tiles show their rating bar.
        assertEquals(View.GONE, page.findViewById(R.id.oem_logo).getVisibility());
        assertEquals(View.VISIBLE, ((View) grid(page).getChildAt(0).findViewById(R.id.gridAppRating)).getVisibility());

        // With OEM AMD the logo shows, ratings are hidden, the category bar stays and Top Charts
        // still starts disabled.
        Host.property("bst.config.oem", "AMD");
        page = Host.start();
        assertEquals(View.VISIBLE, page.findViewById(R.id.categoryBarHolder).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.oem_logo).getVisibility());
        assertEquals(View.GONE, grid(page).getChildAt(0).findViewById(R.id.gridAppRating).getVisibility());
        assertFalse(page.findViewById(R.id.btn_topcharts).isEnabled());

        // With OEM asus the whole category bar is gone and My Apps starts disabled.
        Host.property("bst.config.oem", "asus");
        page = Host.start();
        assertEquals(View.GONE, page.findViewById(R.id.categoryBarHolder).getVisibility());
        assertFalse(page.findViewById(R.id.btn_myapps).isEnabled());

        Host.property("bst.config.oem", "bstk");
        // With six installs recorded under appsInstalled in the newhome preferences, My Apps
        // starts disabled and Top Charts enabled, the reverse of the fewer-than-six case.
        Host.app().getSharedPreferences("newhome", Context.MODE_PRIVATE).edit().putString("appsInstalled", "6").commit();
        page = Host.start();
        assertFalse(page.findViewById(R.id.btn_myapps).isEnabled());
        assertTrue(page.findViewById(R.id.btn_topcharts).isEnabled());
    }

    @Test
    public void categoryTapListsItsAppsByRatingAndPostsTheClick() throws Exception {
        // Block Puzzle is installed first, so its tile shows the install status while the second,
        // uninstalled tile hides it.
        Host.install("com.example.blockpuzzle", "Block Puzzle", 0);
        MarketPageGrid page = Host.start();
        tap(page, R.id.btn_games);
        assertEquals(Arrays.asList("Block Puzzle", "Card Solitaire"), titles(page));
        View tile = grid(page).getChildAt(0);
        assertEquals("Block Puzzle", text(tile, R.id.gridAppTitle));
        assertEquals(4.0f, ((RatingBar) tile.findViewById(R.id.gridAppRating)).getRating(), 0.01);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.gridInstallStatus).getVisibility());
        assertEquals(View.GONE, grid(page).getChildAt(1).findViewById(R.id.gridInstallStatus).getVisibility());
        Bitmap icon = ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.gridAppIcon)).getDrawable()).getBitmap();
        Bitmap bundled = BitmapFactory.decodeStream(page.getAssets().open("apps/icons/blockpuzzle.png"));
        // The tile icon matches the bundled asset at one pixel, so the icon was taken from the
        // assets.
        assertEquals(bundled.getPixel(24, 24), icon.getPixel(24, 24));

        // The category tap is posted as a Base64 app_pkg, and decoding it gives the category name
        // under the app's package.
        String sent = Host.cloud.received.get(0).params.get("app_pkg");
        assertEquals("com.mirino.appmart.category.games", new String(Base64.decode(sent, Base64.DEFAULT)));

        tap(page, R.id.btn_appStores);
        // With GL mode 0, All Apps gives the same ten apps as the start-up list.
        assertEquals(10, titles(page).size());

        Host.property("bst.config.GlMode", "1");
        page = Host.start();
        tap(page, R.id.btn_games);
        // With GL mode 1, Games gains Rocket Race, listed before Block Puzzle.
        assertEquals(Arrays.asList("Rocket Race", "Block Puzzle"), titles(page));
    }

    @Test
    public void topChartsShowTheFirst25AndAllAppsEveryOne() {
        MarketPageGrid page = Host.start();
        List<App> many = new ArrayList<App>();
        for (int i = 0; i < 30; i++) {
            many.add(new App("p" + i, 1, "", "", "App " + i, 3f, "4", "", false, "", false, true));
        }
        // allApps is replaced by reflection with 30 built apps, so Top Charts shows its cap of 25
        // while All Apps lists all 30.
        ReflectionHelpers.setStaticField(MarketPageGrid.class, "allApps", many);
        tap(page, R.id.btn_topcharts);
        assertEquals(25, titles(page).size());
        tap(page, R.id.btn_appStores);
        assertEquals(30, titles(page).size());
    }

    @Test
    public void tileTapOpensTheAppFinderOrLaunchesTheInstalledApp() {
        // Tune Box is installed and Block Puzzle is not. The first Games tile opens AppFinder with
        // name, package, apk url, version 2 and icon bytes, and the first Music tile launches Tune
        // Box.
        Host.install("com.example.tunebox", "Tune Box", 0);
        MarketPageGrid page = Host.start();
        tap(page, R.id.btn_games);
        tapTile(page, 0);
        Intent finder = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.mirino.appfinder.AppFinder", finder.getComponent().getClassName());
        assertEquals("Block Puzzle", finder.getStringExtra("appName"));
        assertEquals("com.example.blockpuzzle", finder.getStringExtra("pkgName"));
        assertEquals("http://vendor.example/apks/blockpuzzle.apk", finder.getStringExtra("url"));
        assertEquals(2, finder.getIntExtra("version", 0));
        byte[] icon = finder.getByteArrayExtra("iconBitmapBytes");
        // The icon bytes must decode to a bitmap whose centre pixel has the value this test
        // expects.
        assertEquals(0xff7b1fa2, BitmapFactory.decodeByteArray(icon, 0, icon.length).getPixel(24, 24));

        tap(page, R.id.btn_music);
        tapTile(page, 0);
        Intent launch = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.example.tunebox", launch.getComponent().getPackageName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void searchLogsTheClickToTheHostAndOpensTheSearchApp() {
        MarketPageGrid page = Host.start();
        tap(page, R.id.searchAppsButton);
        // The tap is first logged to the agent with the search app's package, then that app's main
        // activity starts as a launcher intent.
        assertEquals("com.mirino.searchapp", Host.agent.received.get(0).params.get("package"));
        Intent search = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.mirino.searchapp.SearchAppMain", search.getComponent().getClassName());
        assertTrue(search.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void unreadableAppListOpensTheNetworkDialog() {
        // The flag is static, so finally resets it even if start throws, and later tests still
        // read the bundled list.
        MainActivity.DO_DOWNLOAD_RES_FROM_WEB = true;
        try {
            Host.start();
        } finally {
            MainActivity.DO_DOWNLOAD_RES_FROM_WEB = false;
        }
        // The page finishes itself and starts NetworkUnavailableActivity.
        assertTrue(Host.page.get().isFinishing());
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(NetworkUnavailableActivity.class.getName(), opened.getComponent().getClassName());

        NetworkUnavailableActivity dialogs = Robolectric.buildActivity(NetworkUnavailableActivity.class, opened).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Network problem", shadowOf(dialog).getTitle());
        // The positive button starts MainActivity and finishes the dialog activity. In the run
        // below, the negative button only finishes it and starts nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialogs.isFinishing());

        dialogs = Robolectric.buildActivity(NetworkUnavailableActivity.class, opened).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(dialogs.isFinishing());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void appFinderBroadcastAndTheSecondStartOnAWindowsAsusHost() {
        Host.property("bst.config.oem", "asus");
        // On this start the OEM is asus and the host OS property is WIN7.
        Host.property("bst.config.hostOS", "WIN7");
        Host.start();
        // only a sender that holds the home apps' permission reaches the app finder
        Intent request = new Intent(G.START_APPFINDER).putExtra("pkgName", "com.example.kids");
        Host.app().sendBroadcast(request);
        Host.settle();
        // Without the permission, the broadcast starts nothing.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        shadowOf(Host.app()).grantPermissions(G.HOME_BROADCAST_PERMISSION);
        Host.app().sendBroadcast(request);
        Host.settle();
        Intent finder = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.mirino.appfinder.AppFinder", finder.getComponent().getClassName());
        assertEquals("com.example.kids", finder.getStringExtra("pkgName"));

        // The first start sends the agent nothing. Stopping, restarting and starting the page
        // sends quitfrontend as the agent's first request.
        assertTrue(Host.agent.received.isEmpty());
        Host.page.stop().restart().start();
        Host.settle();
        assertEquals("/quitfrontend", Host.agent.received.get(0).path);
    }

    @Test
    public void debugLoggingFollowsTheDebugProperty() {
        // One line is logged before bst.debug.appmart is set to false and onCreate runs again, and
        // one after. Only the first reaches the log.
        AppMartApplication.logForTest("AppMartTest", "on");
        Host.property("bst.debug.appmart", "false");
        Host.app().onCreate();
        AppMartApplication.logForTest("AppMartTest", "off");
        assertEquals(1, ShadowLog.getLogsForTag("AppMartTest").size());
        assertEquals("on", ShadowLog.getLogsForTag("AppMartTest").get(0).msg);
    }
}
