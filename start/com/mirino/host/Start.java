/*
 * Runs the app under Robolectric on a 1280x800 landscape screen so it can be driven by hand. start
 * sets device properties from -D values, with defaults, sets up an update offer and two launcher
 * apps, and launches through Host.start. It then applies each comma-separated tap, settles and
 * prints the screen. print also follows activities the app opens inside its own package, so later
 * taps and prints act on the new screen. The run ends by writing a PNG of the last screen.
 */
package com.mirino.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirino.appmart.R;
import com.mirino.stubs.StandIn;

import java.io.FileOutputStream;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): launches the app under Robolectric, applies the taps given in -Dtaps and
 * prints the screen after each. Device properties come from -Dbst.config.*.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Start {
    /**
     * Replaced in print whenever the app opens one of its own activities.
     */
    private Activity screen;
    /**
     * ShadowToast keeps only the latest toast, so the same text is printed once, even if shown
     * again by a later tap.
     */
    private String lastToast;

    @Test
    public void start() throws Exception {
        Host.standIns();
        Host.property("bst.config.oem", System.getProperty("bst.config.oem", "bstk"));
        Host.property("bst.config.GlMode", System.getProperty("bst.config.GlMode", "0"));
        Host.property("bst.config.hostOS", System.getProperty("bst.config.hostOS", "WIN"));
        // Integer.getInteger reads the system property update.version and falls back to 1.
        Host.updates.version = Integer.getInteger("update.version", 1);
        Host.updates.url = "http://cdn.vendor.example/updates/appmart.apk";
        Host.install("com.example.tunebox", "Tune Box", 0);
        Host.install("com.example.quickchat", "Quick Chat", 0);
        screen = Host.start();
        print("start");
        // An empty taps value splits into one empty string, which the trim check skips; spaces
        // around names are ignored.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                tap(tap.trim());
                Host.settle();
                print(tap.trim());
            }
        }
        screenshot();
    }

    /**
     * Matches in order: "back", "search", a button with id "btn_" plus the tap, then a grid tile
     * by title, with "long:" meaning long press. For example "myapps" clicks btn_myapps if that id
     * exists.
     */
    private void tap(String tap) {
        if (tap.equals("back")) {
            // Down and then up, as a real key press sends them.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        if (tap.equals("search")) {
            screen.findViewById(R.id.searchAppsButton).performClick();
            return;
        }
        // getIdentifier returns 0 when the app has no such id.
        int button = screen.getResources().getIdentifier("btn_" + tap, "id", screen.getPackageName());
        if (button != 0) {
            screen.findViewById(button).performClick();
            return;
        }
        boolean longPress = tap.startsWith("long:");
        // "long:" is five characters, so substring(5) leaves the title.
        String title = longPress ? tap.substring(5) : tap;
        GridView grid = (GridView) screen.findViewById(R.id.marketGrid);
        // Screens without marketGrid skip the search and fall through to the message.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (title.equals(((TextView) tile.findViewById(R.id.gridAppTitle)).getText().toString())) {
                // Child indexes count from the first visible item: first visible 4 and child 1
                // give position 5, passed as both position and id.
                int position = grid.getFirstVisiblePosition() + i;
                if (longPress) {
                    grid.getOnItemLongClickListener().onItemLongClick(grid, tile, position, position);
                } else {
                    grid.performItemClick(tile, position, position);
                }
                return;
            }
        }
        // Also printed for an unknown button name.
        System.out.println("(no category or tile named " + title + ")");
    }

    private void print(String after) {
        System.out.println();
        System.out.println("=== after " + after + ": " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finished)" : ""));
        // Each bar item holds its enabled view at child 0 and its title at child 1; disabled
        // titles print in brackets, as " Games [Tools]".
        View bar = screen.findViewById(R.id.categoryBarHolder);
        if (bar != null) {
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) bar).getChildCount(); i++) {
                ViewGroup item = (ViewGroup) ((ViewGroup) bar).getChildAt(i);
                String title = ((TextView) item.getChildAt(1)).getText().toString();
                titles.append(item.getChildAt(0).isEnabled() ? " " + title : " [" + title + "]");
            }
            System.out.println("categories:" + (bar.getVisibility() == View.VISIBLE ? titles : " (bar hidden)"));
            // Printed only on screens that have the category bar.
            System.out.println("oem logo: " + (screen.findViewById(R.id.oem_logo).getVisibility() == View.VISIBLE));
        }
        GridView grid = (GridView) screen.findViewById(R.id.marketGrid);
        if (grid != null) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                RatingBar rating = (RatingBar) tile.findViewById(R.id.gridAppRating);
                System.out.println("  tile: " + ((TextView) tile.findViewById(R.id.gridAppTitle)).getText()
                        + (rating.getVisibility() == View.VISIBLE ? "  rating " + rating.getRating() : "")
                        + (tile.findViewById(R.id.gridInstallStatus).getVisibility() == View.VISIBLE ? "  installed" : "")
                        + (tile.findViewById(R.id.close).getVisibility() == View.VISIBLE ? "  [close]" : ""));
            }
        }
        // Drains every started intent; one for the app's own package is built and set up as the
        // new screen, and what it starts is drained by the same loop.
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            System.out.println("opened activity: " + i + (i.getExtras() == null ? "" : " extras " + new TreeSet<>(i.getExtras().keySet())));
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(screen.getPackageName())) {
                screen = Robolectric.buildActivity(classOf(i), i).setup().get();
                Host.settle();
            }
        }
        // getLatestDialog can still return a dismissed dialog, so isShowing is checked too.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog d = shadowOf(dialog);
            System.out.println("dialog: " + d.getTitle() + " / " + d.getMessage() + " ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        // Host.updates is not printed; the others are cleared after printing, so each request
        // appears once.
        for (StandIn standIn : new StandIn[] {Host.cloud, Host.agent, Host.commands}) {
            for (StandIn.Request request : standIn.received) {
                System.out.println(standIn.getClass().getSimpleName() + " got " + request);
            }
            standIn.received.clear();
        }
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + posted.tickerText);
        }
        // Cancelling every notification keeps the next print from listing them again.
        notifications.cancelAll();
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
    }

    private static Class<? extends Activity> classOf(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // The activity class must be on the classpath; otherwise the run fails here.
            throw new IllegalStateException(e);
        }
    }

    /**
     * NATIVE graphics mode makes draw produce real pixels. Any failure, including a missing target
     * folder, is printed and the run still passes.
     */
    private void screenshot() {
        try {
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to target/screen.png");
        } catch (Throwable t) {
            System.out.println("(no screen.png: " + t + ")");
        }
    }
}
