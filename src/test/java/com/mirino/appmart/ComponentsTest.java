/*
 * Robolectric tests of the market's parts: the apps database, ImageManager's fetch and file cache,
 * MyContentProvider's bundled-first lookup, ImageDownloader's per-view url tracking, the coverflow
 * adapter, the custom title bar and the connectivity receiver. serve() adds a path to one local
 * HttpServer, made on the first call and stopped in tearDown, and records each path fetched in
 * asked, so a test can wait for and count requests. After each asynchronous step the tests call
 * Host.settle() before reading views.
 */
package com.mirino.appmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.mirino.appmart.receiver.ConnectivityReceiver;
import com.mirino.db.AppInfo;
import com.mirino.db.AppsDB;
import com.mirino.host.Host;
import com.mirino.utils.ImageManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    /**
     * Made by the first serve() call on an ephemeral port and shared by every path a test
     * registers. It stays null in tests that serve nothing.
     */
    private HttpServer server;
    /**
     * Paths in the order they were requested. The image test polls its size to learn that both
     * requests were answered.
     */
    private final List<String> asked = new ArrayList<String>();

    /** A local server that answers path with the body, status and encoding given. */
    private String serve(String path, int status, byte[] body, String encoding) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each path gets its own handler. A non-null encoding adds a Content-Encoding header, so
        // the same gzip body can be served with or without it.
        server.createContext(path, exchange -> {
            asked.add(path);
            if (encoding != null) {
                exchange.getResponseHeaders().add("Content-Encoding", encoding);
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void tearDown() {
        // The image test stops the server and sets it to null itself, so this check skips a second
        // stop.
        if (server != null) {
            server.stop(0);
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        return in.readAllBytes();
    }

    @Test
    public void appsDbAddsNewRowsAndKeepsOnesWithTheirSimilarList() {
        // A second add for a package already stored keeps the first row. The Renamed entry changes
        // neither the name, the market url, the image url nor the similar list.
        AppsDB db = new AppsDB(Host.app());
        AppInfo tunes = new AppInfo("Tune Box", "market://details?id=com.example.tunebox", "http://img/t.png", "com.example.tunebox");
        tunes.addSimilar("com.example.quickchat");
        db.add(tunes);
        db.add(new AppInfo("Quick Chat", "market://q", "http://img/q.png", "com.example.quickchat"));
        db.add(new AppInfo("Renamed", "market://r", "http://img/r.png", "com.example.tunebox"));

        AppInfo row = db.getNext(db.getCursor("com.example.tunebox"));
        assertEquals("Tune Box", row.name);
        assertEquals("market://details?id=com.example.tunebox", row.marketURL);
        assertEquals("http://img/t.png", row.imgURL);
        assertArrayEquals(new String[] {"com.example.quickchat"}, row.getSimilar());

        android.database.Cursor all = db.getCursor(null);
        List<String> pkgs = new ArrayList<String>();
        for (AppInfo next; (next = db.getNext(all)) != null; ) {
            pkgs.add(next.pkgName);
        }
        // Two rows, not three, because the duplicate package added no row.
        assertEquals(2, pkgs.size());
        assertTrue(pkgs.contains("com.example.quickchat"));

        // Reads still work after closeAll. An app added without similar packages reads back an
        // empty string, not null.
        db.closeAll();
        assertEquals("", db.getNext(db.getCursor("com.example.quickchat")).similar);
        // For an unknown package, getNext on the cursor returns null.
        assertNull(db.getNext(db.getCursor("com.example.none")));
    }

    @Test
    public void imageManagerShowsAndCachesServedImages() throws Exception {
        // An 8x8 image of one colour, encoded as PNG, is served at one path and an empty 404 at
        // another, so one view should get the image and the other nothing.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String good = serve("/red.png", 200, png.toByteArray(), null);
        String bad = serve("/missing.png", 404, new byte[0], null);

        // the expected image is read from a file on this (main) thread first: Robolectric's native
        // runtime has to resolve its JNI classes here before ImageManager's workers decode
        File copy = File.createTempFile("red", ".png");
        Files.write(copy.toPath(), png.toByteArray());
        Bitmap expected = BitmapFactory.decodeFile(copy.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageManager images = new ImageManager(activity, "/imagetest/");
        ImageView shown = new ImageView(activity);
        ImageView failed = new ImageView(activity);
        // Each view's tag is its url. Once the image is shown the tag is cleared, which the
        // assertions below check.
        shown.setTag(good);
        failed.setTag(bad);
        images.displayImage(good, activity, shown);
        images.displayImage(bad, activity, failed);
        // Polls up to 500 times at 10 ms, about five seconds, until the good view has a drawable
        // and the server has seen both requests. settle between sleeps lets finished loads reach
        // their views.
        for (int i = 0; i < 500 && (shown.getDrawable() == null || asked.size() < 2); i++) {
            Thread.sleep(10);
            Host.settle();
        }
        assertTrue(expected.sameAs(((BitmapDrawable) shown.getDrawable()).getBitmap()));
        assertNull(shown.getTag());
        // The 404 leaves the failed view without any drawable.
        assertNull(failed.getDrawable());

        // With the server gone, getURL can only answer from files already written. The good url
        // maps to an existing file named by url2f, and the failed url maps to null.
        server.stop(0);
        server = null;
        String cached = images.getURL(good);
        assertTrue(new File(cached).isFile());
        assertEquals(ImageManager.url2f(good), new File(cached).getName());
        assertNull(images.getURL(bad));
    }

    @Test
    public void contentProviderPrefersTheBundledCopyThenTheWeb() throws Exception {
        // An APP_BASE_URL address whose file exists among the assets is answered from the bundled
        // copy, byte for byte.
        MyContentProvider provider = new MyContentProvider(Host.app().getResources());
        byte[] bundled = read(Host.app().getAssets().open("apps/icons/tunebox.png"));
        assertArrayEquals(bundled, read(provider.getResource(MarketPageGrid.APP_BASE_URL + "icons/tunebox.png")));

        // Other addresses are fetched from the web. A plain body comes back as is, and a gzip body
        // comes back unpacked both with the Content-Encoding header and with only a .gz path. A
        // 500 status gives null.
        assertEquals("plain", new String(read(provider.getResource(serve("/plain.txt", 200, "plain".getBytes(), null)))));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("zipped".getBytes());
        }
        assertEquals("zipped", new String(read(provider.getResource(serve("/z", 200, zipped.toByteArray(), "gzip")))));
        assertEquals("zipped", new String(read(provider.getResource(serve("/z.gz", 200, zipped.toByteArray(), null)))));
        assertNull(provider.getResource(serve("/gone", 500, "error".getBytes(), null)));

        // True with Robolectric's default active network, false once the shadow's active network
        // is set to null.
        assertTrue(MyContentProvider.isNetworkConnected(Host.app()));
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(MyContentProvider.isNetworkConnected(Host.app()));
    }

    @Test
    public void imageDownloaderKeepsTheUrlARecycledViewWasLastAskedFor() {
        // The default icon is a blank 48x48 bitmap, so the centre pixel tells the default apart
        // from the loaded bundled icon.
        ImageDownloader downloader = new ImageDownloader(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888), Host.app().getResources());
        ImageView tile = new ImageView(Host.app());
        String tunes = MarketPageGrid.APP_BASE_URL + "icons/tunebox.png";
        downloader.download(tunes, tile);
        Host.settle();
        assertEquals(0xff388e3c, ((BitmapDrawable) tile.getDrawable()).getBitmap().getPixel(24, 24));

        // The quickchat load starts, then tunes is requested again and comes straight from the
        // bitmaps map. When the quickchat task ends, wanted no longer holds its url for this view,
        // so the tile keeps the tunes icon.
        downloader.download(MarketPageGrid.APP_BASE_URL + "icons/quickchat.png", tile);
        downloader.download(tunes, tile);
        Host.settle();
        assertEquals(0xff388e3c, ((BitmapDrawable) tile.getDrawable()).getBitmap().getPixel(24, 24));
    }

    @Test
    public void coverflowShowsEachFeaturedIconWithItsReflection() {
        List<App> featured = new ArrayList<App>();
        for (String name : new String[] {"blockpuzzle", "tunebox"}) {
            featured.add(new App("com.example." + name, 1, "", "icons/" + name + ".png", name, 4f, "9", "",
                    true, "featured/" + name + ".png", true, true));
        }
        // Position 1 is the second featured entry, tunebox, whose title the cover's holder must
        // carry after settle.
        CoverflowImageAdapter adapter = new CoverflowImageAdapter(Host.app(), featured);
        assertEquals(2, adapter.getCount());
        ImageView cover = (ImageView) adapter.getView(1, null, null);
        Host.settle();
        assertEquals("tunebox", ((CoverflowImageAdapter.CoverHolder) cover.getTag()).title);
        Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // The expected height is written as 64 + 32: the image area plus a band half as tall for
        // the reflection. The pixel sampled at (48, 32) lies in the upper area.
        assertEquals(96, shown.getWidth());
        assertEquals(64 + 32, shown.getHeight());
        assertEquals(0xff388e3c, shown.getPixel(48, 32));

        // Expected scales: offset 0 gives 1, offset 2 gives 0.25, and offset -1 with the flag set
        // gives 0.5.
        assertEquals(1f, adapter.getScale(false, 0), 0);
        assertEquals(0.5f, adapter.getScale(true, -1), 0);
        assertEquals(0.25f, adapter.getScale(false, 2), 0);
    }

    public static class TitledActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // setTheme runs before super.onCreate, and requestWindowFeature before setContentView,
            // since Android accepts a window feature only before content is set.
            setTheme(android.R.style.Theme);
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(new View(this));
            CustomTitleBar.createCustomTitleBar(this);
        }
    }

    @Test
    public void customTitleBarShowsTheAppName() {
        // After createCustomTitleBar has run, exactly one view in the window carries the text App
        // Mart.
        Activity activity = Robolectric.buildActivity(TitledActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, "App Mart", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void connectivityBroadcastShowsTheAlertOnlyWhenDisconnected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The receiver gets a builder for the activity and listens for CONNECTIVITY_ACTION. The
        // loop sends CONNECTED first and checks before each send that no dialog exists, so
        // CONNECTED must raise none.
        activity.registerReceiver(new ConnectivityReceiver(new AlertDialog.Builder(activity)),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        for (NetworkInfo.State state : new NetworkInfo.State[] {NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED}) {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
            Host.settle();
        }
        // Only after DISCONNECTED is a dialog showing, and its title is the state's name.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("DISCONNECTED", shadowOf(alert).getTitle());
    }
}
