/*
 * Drives the Delete screen end to end. Three ratings are saved through ItemEdit and a photo file
 * is placed for the first one. The test then checks the status count, the warning when nothing is
 * checked, and the check-all and uncheck-all buttons. Last, it deletes two checked ratings and
 * checks that their rows and the photo are gone.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 28: bulk delete. */
public class DeleteTest extends JobTest {
    static CheckBox box(Delete delete, int index) {
        // The check boxes are the children of the view_empty layout, one per rating, in list
        // order.
        return (CheckBox) ((LinearLayout) delete.findViewById(R.id.view_empty)).getChildAt(index);
    }

    @Test
    public void checkedRatingsAreDeletedWithTheirPhotos() throws Exception {
        rate("Tanqueray", 4, 3, "");
        rate("Hendricks", 4, 4, "");
        rate("Bombay Sapphire", 4, 3, "");
        // stored() lists ratings oldest first and index 2 is the puid, so the photo belongs to
        // Tanqueray, which is deleted below.
        File photo = photo(stored().get(0)[2], "gin");
        Delete delete = open(Delete.class, new Intent());
        assertEquals("3 ratings total", text(delete, R.id.status));
        click(delete, R.id.btn_delete);
        assertEquals("Please check a rating to delete", ShadowToast.getTextOfLatestToast());
        click(delete, R.id.btn_checkall);
        assertTrue(box(delete, 0).isChecked() && box(delete, 2).isChecked());
        click(delete, R.id.btn_uncheckall);
        assertFalse(box(delete, 0).isChecked() || box(delete, 2).isChecked());

        // Boxes 0 and 1 are Tanqueray and Hendricks, as the dialog text shows, which leaves Bombay
        // Sapphire.
        box(delete, 0).setChecked(true);
        box(delete, 1).setChecked(true);
        click(delete, R.id.btn_delete);
        assertEquals("Are you sure you want to delete the following ratings?\n(2 checked)\n\nTanqueray\nHendricks", dialogMessage());
        confirm();
        assertEquals("2 ratings deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("1 ratings total", text(delete, R.id.status));
        assertEquals("Bombay Sapphire", stored().get(0)[1]);
        assertFalse(photo.exists());
    }
}
