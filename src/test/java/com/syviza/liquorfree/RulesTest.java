/*
 * Checks the rules the rating screens rely on: Main's four sort orders, leaving unentered numbers
 * out of the view, and the duplicate warning for a barcode that is already saved. The sort is set
 * through the default shared preferences. Results are read as printed text, as view text, or from
 * the stored rows, whose order follows the order the ratings were added.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: sort orders, unentered values, duplicate barcodes. */
public class RulesTest extends JobTest {
    @Test
    public void mainListsRatingsInEachSortOrder() {
        rate("Appleton", 6, 3, "");
        rate("Cruzan", 6, 5, "");
        rate("Bacardi", 6, 1, "");
        // The three ratings were added in this order with scores 3, 5 and 1. The expected strings
        // therefore read newest first, oldest first, by name, and by score from highest.
        String[] orders = {"Bacardi Cruzan Appleton", "Appleton Cruzan Bacardi", "Appleton Bacardi Cruzan",
                "Cruzan Appleton Bacardi"};
        for (int sort = 0; sort < orders.length; sort++) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("sort", sort).commit();
            // Every row prints as "name | Rum.\n". Replacing that with a space and trimming turns
            // the three rows into a space-separated list of names, and the header line is left
            // alone.
            String screen = StartTest.print(startApp()).replaceAll(" \\| Rum\\.\n", " ").trim();
            assertEquals("[3 ratings]\n" + orders[sort], screen);
        }
    }

    @Test
    public void viewLeavesOutValuesThatWereNotEnteredButShowsAZeroPrice() {
        rate("Well vodka", 9, 1, "");
        // The extra pairs set price, ABV and age to 0. The view still shows a zero price, as $.00,
        // but leaves out a zero ABV and age just like unentered ones.
        rate("Free sample", 9, 2, "", "price", "0", "abv", "0", "age", "0");
        String body = text(open(ItemView.class, new Intent().putExtra("_id", Long.parseLong(stored().get(0)[0]))), R.id.view_prayer);
        assertFalse(body, body.contains("ABV") || body.contains("Price") || body.contains("Age"));
        body = text(open(ItemView.class, new Intent().putExtra("_id", Long.parseLong(stored().get(1)[0]))), R.id.view_prayer);
        assertTrue(body, body.contains("Price: $.00") && !body.contains("ABV") && !body.contains("Age"));
    }

    @Test
    public void scanningABarcodeAlreadyRatedWarnsOfADuplicate() throws Exception {
        ItemEdit first = open(ItemEdit.class, new Intent());
        click(first, R.id.barcode);
        scan(first, "8000020");
        // Wait until the lookup has answered, then check the status: with nothing saved under this
        // code, there is no warning.
        waitFor(() -> text(first, R.id.msg_barcode).length() > 0);
        assertEquals("", text(first, R.id.status));
        type(first, R.id.name, "Woodford Reserve");
        click(first, R.id.confirm);

        ItemEdit second = open(ItemEdit.class, new Intent());
        click(second, R.id.barcode);
        scan(second, "8000020");
        // The warning is read straight after the scan, without waiting for the lookup.
        assertEquals("This liquor is already in your list\nSaving will add a duplicate", text(second, R.id.status));
    }
}
