package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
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
        assertEquals(main.getResources().getStringArray(R.array.categories).length, c.getCount());
        c.close();
        categories.close();
    }

    /** The list header, then one line for each row's label and details. */
    static String print(Main main) {
        ListView list = main.getListView();
        StringBuilder screen = new StringBuilder("[" + ((TextView) list.getAdapter().getView(0, null, list)).getText() + "]\n");
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            screen.append(((TextView) row.findViewById(R.id.label)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.details)).getText()).append('\n');
        }
        System.out.println(screen);
        return screen.toString();
    }
}
