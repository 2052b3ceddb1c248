/*
 * Robolectric tests that seed ratings and a wish item through the JobTest helpers before startApp,
 * then check the Stats text and that saved settings change Main's order, ItemEdit's price label,
 * ItemView's price and the name on the export screen.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 22 and 23: stats, and the settings that Main, ItemEdit and ItemView use. */
public class StatsSettingsTest extends JobTest {
    @Test
    public void statsCountAverageWishListAndGroups() {
        // Going by the expected text, category 7 counts as Scotch and 0 as Uncategorized; the
        // trailing pairs set region and country, and the unnamed bottle has neither, so it falls
        // under Unspecified.
        rate("Ardbeg 10", 7, 4, "", "region", "Islay", "country", "Scotland");
        rate("Glenlivet 12", 7, 3.5f, "", "region", "Speyside", "country", "Scotland");
        rate("Mystery bottle", 0, 3, "");
        ServerTest.addWish("Brora", "");
        Main main = startApp();
        main.getListView().performItemClick(null, 0, 0);
        // The average is (4 + 3.5 + 3) / 3 = 3.50, and counts of one take the singular, as in 1
        // item and 1 rating.
        assertEquals("3 ratings saved\nAverage rating: 3.50 stars\n\n1 item in your wish list"
                + "\n\nRatings by Type\n       Scotch: 2 ratings\n       Uncategorized: 1 rating"
                + "\n\nRatings by Region/State\n       Unspecified: 1 rating\n       Islay: 1 rating\n       Speyside: 1 rating"
                + "\n\nRatings by Country\n       Scotland: 2 ratings\n       Unspecified: 1 rating",
                text(follow(main, Stats.class), R.id.lblStats));
    }

    @Test
    public void settingsAreSavedAndUsed() {
        rate("Zubrowka", 9, 3, "", "price", "20");
        rate("Absolut", 9, 2, "");
        Main main = startApp();
        shadowOf(main).clickMenuItem(1);
        Settings settings = follow(main, Settings.class);
        type(settings, R.id.nickname, "Taster");
        ((Spinner) settings.findViewById(R.id.chcSort)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.chcCurrency)).setSelection(2);
        click(settings, R.id.save_settings);
        follow(settings, Main.class);

        assertTrue(StartTest.print(startApp()).contains("Absolut | Vodka.\nZubrowka | Vodka."));
        assertEquals("Price (£):", text(open(ItemEdit.class, new Intent()), R.id.lblPrice));
        // Zubrowka alone has a price of 20, so the first stored row must be Zubrowka for the view
        // to show £20.00.
        ItemView view = open(ItemView.class, new Intent().putExtra("_id", Long.parseLong(stored().get(0)[0])));
        assertTrue(text(view, R.id.view_prayer).contains("Price: £20.00"));
        assertEquals("Taster", text(open(ExportServer.class, new Intent()), R.id.export_name));
    }
}
