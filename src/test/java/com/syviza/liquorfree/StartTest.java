/*
 * Checks the first launch: Main shows its intro, the category table holds one row per entry of the
 * categories array, and a rating added from the header comes back to a refreshed list. print
 * renders Main's list as text, with the header in brackets and then one "label | details" line per
 * row. It writes that text to standard output and also returns it, and the other tests compare
 * against the returned string.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Job 1: the start. Also the README's start command, which prints what the home screen shows. */
public class StartTest extends JobTest {
    @Test
    public void startShowsTheIntroAndSeedsTheCategories() {
        Main main = startApp();
        String screen = print(main);
        assertTrue(screen.contains("Keep track of your liquor tasting notes"));

        CategoryDb categories = new CategoryDb(main).open();
        Cursor c = categories.getDropdown();
        // The dropdown cursor must hold exactly the seeded categories. The cursor and the database
        // are both closed afterwards.
        assertEquals(main.getResources().getStringArray(R.array.categories).length, c.getCount());
        c.close();
        categories.close();

        click(main, R.id.header);
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        rate("Laphroaig 10", 7, 4, "");
        // The rating is saved directly while Main waits for its result. Delivering RESULT_OK lets
        // Main reload, so row 1 now exists with its rating bar shown.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        View row = main.getListView().getAdapter().getView(1, null, main.getListView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_ratingbar).getVisibility());
    }

    /** The list header, then one line for each row's label and details. */
    static String print(Main main) {
        ListView list = main.getListView();
        StringBuilder screen = new StringBuilder("[" + ((TextView) list.getAdapter().getView(0, null, list)).getText() + "]\n");
        // Starts at 1 because position 0 is the header, which is already printed above.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            screen.append(((TextView) row.findViewById(R.id.label)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.details)).getText()).append('\n');
        }
        System.out.println(screen);
        return screen.toString();
    }
}
