/*
 * Searches the user's own ratings from the Search screen and checks the MySearch list that
 * follows. search types the text, picks a category position and submits. names flattens the result
 * adapter into one comma-separated string; for an empty result, that string is the single "no
 * matches" item.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.Spinner;

import org.junit.Test;

/** Jobs 14 and 15: searching my ratings by text, category and barcode. */
public class SearchTest extends JobTest {
    static String names(MySearch results) {
        ListAdapter list = results.getListAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(list.getItem(i));
        }
        return names.toString();
    }

    static MySearch search(String text, int category) {
        Search search = open(Search.class, new Intent());
        type(search, R.id.txtSearch, text);
        ((Spinner) search.findViewById(R.id.category)).setSelection(category);
        click(search, R.id.btnSearch);
        return follow(search, MySearch.class);
    }

    @Test
    public void searchByTextAndCategory() {
        rate("O'Brien's Irish", 10, 3, "Grassy");
        rate("Laphroaig 10", 7, 4, "Iodine, Islay");
        rate("Bowmore 12", 7, 3, "Honey");
        Search search = open(Search.class, new Intent());
        click(search, R.id.btnSearch);
        // Empty text with category 0 is refused with a dialog.
        assertEquals("Please enter something", dialogMessage());

        // Lower-case text containing an apostrophe still finds the name, and category position 0
        // matches a rating saved under category 10.
        assertEquals("O'Brien's Irish", names(search("o'brien", 0)));
        // Empty text is accepted once a category is picked. Notes are searched too, because
        // "islay" appears only in a note.
        assertEquals("Bowmore 12, Laphroaig 10", names(search("", 7)));
        assertEquals("Laphroaig 10", names(search("islay", 7)));
        assertEquals("No matches found.  Please try a different search.", names(search("islay", 10)));
    }

    @Test
    public void searchByScannedBarcodeListsOnlyThatBarcode() throws Exception {
        for (String code : new String[] {"5010677714006", "5000281005409"}) {
            ItemEdit edit = open(ItemEdit.class, new Intent());
            type(edit, R.id.name, "Bottle " + code);
            click(edit, R.id.barcode);
            scan(edit, code);
            waitFor(() -> text(edit, R.id.msg_barcode).length() > 0);
            // A found barcode fills in the name field, so the name is typed again after the lookup
            // to keep the expected one.
            type(edit, R.id.name, "Bottle " + code);
            click(edit, R.id.confirm);
        }
        // A third rating without a barcode must not match the scan.
        rate("No barcode", 0, 1, "");
        Search search = open(Search.class, new Intent());
        click(search, R.id.barcode);
        scan(search, "5000281005409");
        assertEquals("Bottle 5000281005409", names(follow(search, MySearch.class)));
    }
}
