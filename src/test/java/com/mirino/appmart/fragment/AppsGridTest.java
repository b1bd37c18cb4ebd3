/*
 * Tests the AppsGrid fragment hosted in a plain Activity rather than in the market page. setUp
 * installs five launcher apps, one of them system-flagged. Each call to show sets
 * bst.config.appsfeatures, attaches a new AppsGrid, settles and returns the titles in grid order;
 * the grid field then holds that fragment's grid.
 */
package com.mirino.appmart.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mirino.appmart.R;
import com.mirino.host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsGridTest {
    private GridView grid;

    @Before
    public void setUp() {
        Host.standIns();
        Host.install("com.example.tunebox", "Tune Box", 0);
        Host.install("com.amazon.venezia", "Store", 0);
        Host.install("com.mirino.s2p", "S2P", 0);
        Host.install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        Host.install("com.mirino.home", "Home", 0);
    }

    /** Hosts the fragment in a plain activity, as a host app would. */
    private List<String> show(String features) {
        Host.property("bst.config.appsfeatures", features);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow attaches the fragment at once, so its grid can be looked up right after.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new AppsGrid()).commitNow();
        Host.settle();
        grid = (GridView) host.findViewById(R.id.appsGridView);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.gridAppTitle)).getText().toString());
        }
        return labels;
    }

    @Test
    public void featureBitsHideStoresAndSearchApps() {
        // With features 0 every non-system app shows, plus an App Mart tile that was never
        // installed through Host; System is left out.
        assertEquals(Arrays.asList("App Mart", "Home", "S2P", "Store", "Tune Box"), show("0"));
        // Bit 0x80 removes Store, and bit 0x200000 removes S2P.
        assertEquals(Arrays.asList("App Mart", "Home", "S2P", "Tune Box"), show("" + 0x80));
        assertEquals(Arrays.asList("App Mart", "Home", "Store", "Tune Box"), show("" + 0x200000));
    }

    @Test
    public void tapRunsLongPressShowsCloseAndCloseUninstalls() {
        List<String> labels = show("0");
        View tunes = grid.getChildAt(labels.indexOf("Tune Box"));
        grid.performItemClick(tunes, labels.indexOf("Tune Box"), 0);
        Host.settle();
        // A tap sends the same runex command as the market page does.
        assertEquals("/runex+com.example.tunebox/com.example.tunebox.Main", Host.commands.received.get(0).path);

        View home = grid.getChildAt(labels.indexOf("Home"));
        grid.getOnItemLongClickListener().onItemLongClick(grid, home, labels.indexOf("Home"), 0);
        assertEquals(View.GONE, home.findViewById(R.id.close).getVisibility());
        grid.getOnItemLongClickListener().onItemLongClick(grid, tunes, labels.indexOf("Tune Box"), 0);
        assertEquals(View.VISIBLE, tunes.findViewById(R.id.close).getVisibility());

        tunes.findViewById(R.id.close).performClick();
        Intent delete = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.example.tunebox"), delete.getData());

        // the tile recycled for another app, here a protected one, hides the close button again
        grid.getAdapter().getView(labels.indexOf("Home"), tunes, grid);
        // Binding Home into the view that showed the close button sets the button back to GONE.
        assertEquals(View.GONE, tunes.findViewById(R.id.close).getVisibility());
    }
}
