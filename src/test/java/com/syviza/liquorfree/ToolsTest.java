/*
 * Robolectric tests of the Tools dashboard reached from Main's fourth tab, and of screens opened
 * directly with an empty Intent. They cover the free-version dialogs that stand in for photos and
 * CSV saving, the CSV column and delimiter options, the What's new rate link, and Common.doCensor
 * on ad keywords. Results are read from the Robolectric shadows of the activity and of the last
 * dialog.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;

/** Jobs 3, 13, 27 and 29: the Tools screen, the free-version gate, CSV export and What's new. */
public class ToolsTest extends JobTest {
    @Test
    public void everyToolsButtonOpensItsScreen() {
        Main main = startApp();
        click(main, R.id.tab4);
        Dashboard tools = follow(main, Dashboard.class);
        // Buttons and screens are paired by index, 11 each, so a new button needs its screen at
        // the same position.
        int[] buttons = {R.id.btn_new, R.id.btn_wish, R.id.btn_stats, R.id.btn_settings, R.id.btn_export, R.id.btn_import,
                R.id.btn_bulkscan, R.id.btn_csv, R.id.btn_delete, R.id.btn_my, R.id.btn_about};
        Class<?>[] screens = {ItemEdit.class, Wishlist.class, Stats.class, Settings.class, ExportServer.class,
                ImportServer.class, Bulk.class, Csv.class, Delete.class, History.class, WhatsNew.class};
        for (int i = 0; i < buttons.length; i++) {
            click(tools, buttons[i]);
            // asSubclass gives follow an Activity class and throws ClassCastException for any
            // entry that is not one.
            follow(tools, screens[i].asSubclass(Activity.class));
        }
    }

    @Test
    public void photosAndCsvFilesAreNotInTheFreeVersion() {
        ItemEdit edit = open(ItemEdit.class, new Intent());
        // Camera and gallery both give the same title and photo message, and neither may start an
        // activity, as checked after the loop.
        for (int button : new int[] {R.id.camera2, R.id.gallery}) {
            click(edit, button);
            assertEquals("Not Available in Free Version", shadowOf(lastDialog()).getTitle());
            assertTrue(dialogMessage().startsWith("Taking photos is not available in the free version"));
            lastDialog().dismiss();
        }
        assertEquals(null, shadowOf(edit).getNextStartedActivity());
        Csv csv = open(Csv.class, new Intent());
        for (int button : new int[] {R.id.btn_save, R.id.btn_email}) {
            click(csv, button);
            assertTrue(dialogMessage().startsWith("CSV Export is not available in the free version"));
            lastDialog().dismiss();
        }
        assertEquals(null, shadowOf(csv).getNextStartedActivity());
    }

    @Test
    public void csvScreenOffersColumnsAndDelimiters() {
        Csv csv = open(Csv.class, new Intent());
        // The name column can't be unticked, while price starts ticked, since one click leaves it
        // unticked.
        assertFalse(csv.findViewById(R.id.chk_name).isEnabled());
        CheckBox price = (CheckBox) csv.findViewById(R.id.chk_price);
        price.performClick();
        assertFalse(price.isChecked());
        Spinner delimiter = (Spinner) csv.findViewById(R.id.delimiter);
        assertEquals(3, delimiter.getCount());
        assertEquals(";", delimiter.getItemAtPosition(1).toString());
    }

    @Test
    public void whatsNewRateOpensTheMarket() {
        WhatsNew news = open(WhatsNew.class, new Intent());
        assertTrue(text(news, R.id.txt_new).contains("Added fields for Age and Grade"));
        click(news, R.id.btn_rate);
        Intent market = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link names the app's own package.
        assertEquals("market://details?id=com.syviza.liquorfree", market.getDataString());
    }

    @Test
    public void censorDropsOnlyListedWordsFromAdKeywords() {
        assertEquals("islay scotch", Common.doCensor("islay scotch"));
        // DAMN is dropped whatever its case, together with one of the spaces around it; text with
        // no listed word, as in the other two cases, comes back unchanged.
        assertEquals("good scotch", Common.doCensor("good DAMN scotch"));
        assertEquals("drunken sailor rum", Common.doCensor("drunken sailor rum"));
    }
}
