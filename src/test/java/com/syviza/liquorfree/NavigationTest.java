/*
 * Walks every screen through its four tab buttons and its three-item options menu, and checks
 * which screen each control opens by reading the intents Robolectric records. TABS and TAB_SCREENS
 * are parallel arrays: tab i must open TAB_SCREENS[i], and a screen's own tab must open nothing.
 * getNextStartedActivity takes the intent off the queue, so each check after a click sees only
 * what that click started.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/** Job 2: the four tabs and the Home/Settings/Exit menu on every screen; the header row; Exit. */
public class NavigationTest extends JobTest {
    private static final int[] TABS = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
    private static final Class<?>[] TAB_SCREENS = {Main.class, Search.class, Others.class, Dashboard.class};

    @Test
    public void everyScreenHasTheTabsAndTheMenu() {
        // One stored rating gives the screens that load a rating by _id a real row to show.
        rate("Bushmills", 10, 3, "");
        String id = stored().get(0)[0];
        Class<?>[] screens = {Main.class, Search.class, MySearch.class, OnlineSearch.class, Others.class, History.class,
                Dashboard.class, Settings.class, Stats.class, Wishlist.class, Csv.class, Delete.class, ExportServer.class,
                ImportServer.class, ImportWeb.class, WhatsNew.class, ItemView.class};
        for (Class<?> screen : screens) {
            // The same intent is built for every screen and carries a real id, a search term and
            // empty nickname and email, covering whichever of these a screen reads.
            Intent intent = new Intent().putExtra("_id", Long.parseLong(id)).putExtra("search", "b")
                    .putExtra("nickname", "").putExtra("email", "");
            Activity activity = open(screen.asSubclass(Activity.class), intent);
            for (int i = 0; i < TABS.length; i++) {
                click(activity, TABS[i]);
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (screen == TAB_SCREENS[i]) {
                    assertNull(screen + " tab " + (i + 1), started);
                } else {
                    assertEquals(screen + " tab " + (i + 1), TAB_SCREENS[i].getName(), started.getComponent().getClassName());
                }
            }
            assertMenu(activity);
        }
        // These three are opened with an empty intent, and only their menu is checked, not the
        // tabs.
        for (Class<?> screen : new Class<?>[] {ItemEdit.class, WishEdit.class, Bulk.class}) {
            assertMenu(open(screen.asSubclass(Activity.class), new Intent()));
        }
    }

    private static void assertMenu(Activity activity) {
        String screen = activity.getClass().getSimpleName();
        // Menu item 0 is Home. On Main it starts nothing; every other screen starts Main.
        shadowOf(activity).clickMenuItem(0);
        Intent home = shadowOf(activity).getNextStartedActivity();
        if (activity instanceof Main) {
            assertNull(home);
        } else {
            assertEquals(screen, Main.class.getName(), home.getComponent().getClassName());
        }
        // Item 1 starts Settings from every screen, Settings itself included.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(screen, Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(2);
        // Item 2, Exit, routes through Main with mode "exit", which the next test shows makes Main
        // finish.
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen, Main.class.getName(), exit.getComponent().getClassName());
        assertEquals(screen, "exit", exit.getStringExtra("mode"));
    }

    @Test
    public void headerRowOpensStatsAndExitClosesMain() {
        rate("Grey Goose", 9, 3, "");
        Main main = startApp();
        // Position 0 is the list header. With one rating stored, tapping it opens Stats.
        main.getListView().performItemClick(null, 0, 0);
        follow(main, Stats.class);

        Main exiting = open(Main.class, new Intent().putExtra("mode", "exit"));
        assertTrue(exiting.isFinishing());
    }
}
