package com.mirino.appmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mirino.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketPageTest {

    private static String text(MarketPageGrid page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void startsIntoTheMarketPageWithTheBundledCategories() {
        Host.property("bst.config.oem", "bstk");
        MarketPageGrid page = Host.start();

        assertEquals(View.VISIBLE, page.findViewById(R.id.categoryBarHolder).getVisibility());
        assertEquals("Top Charts", text(page, R.id.title_topcharts));
        assertEquals("Messaging", text(page, R.id.title_messaging));
        // fewer than six installs: the first 25 (-3) are chosen, here the ten no-GL apps
        assertFalse(page.findViewById(R.id.btn_topcharts).isEnabled());
        assertEquals(10, ((GridView) page.findViewById(R.id.marketGrid)).getAdapter().getCount());
    }
}
