/*
 * Robolectric tests of the wish list under its count header, adding, editing and deleting an item
 * in WishEdit, and moving a bought item into the main ratings. Items are stored with
 * ServerTest.addWish or typed into WishEdit, and each test reopens Wishlist to see the result.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** Jobs 19 to 21: the wish list, its items, and buying one. */
public class WishTest extends JobTest {
    /** The name in the list's row at this position, below the count header. */
    static String row(Wishlist list, int position) {
        // Wishlist's list adapter holds no header, while the ListView's own adapter puts the count
        // header at 0, so list position 1 is adapter item 0.
        return (String) list.getListAdapter().getItem(position - 1);
    }

    @Test
    public void wishListShowsItemsUnderACountAndOpensThem() {
        Wishlist list = open(Wishlist.class, new Intent());
        // An empty list shows a hint where the first item would be.
        assertTrue(row(list, 1).startsWith("Keep track of your wish list"));
        click(list, R.id.header);
        // The header starts the add screen for a result; the two items are stored meanwhile, and
        // the list is checked only after RESULT_OK is delivered for that intent.
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        ServerTest.addWish("Midleton Very Rare", "Gift idea");
        ServerTest.addWish("Eagle Rare", "");
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        ListView view = list.getListView();
        assertEquals(View.VISIBLE, view.getAdapter().getView(1, null, view).findViewById(R.id.list_ratingbar).getVisibility());
        assertEquals("2 items", ((android.widget.TextView) view.getAdapter().getView(0, null, view)).getText().toString());
        // Eagle Rare, stored second, is expected in the first row, so Midleton Very Rare sits at
        // ListView position 2.
        assertEquals("Eagle Rare", row(list, 1));
        view.performItemClick(null, 2, 0);
        assertEquals("Midleton Very Rare", text(follow(list, WishEdit.class), R.id.name));
    }

    @Test
    public void wishItemIsAddedEditedAndDeleted() {
        WishEdit wish = open(WishEdit.class, new Intent());
        type(wish, R.id.name, "Glenmorangie Signet");
        click(wish, R.id.confirm);
        // A new item keeps the screen open, with its delete button turned into Add Another, unlike
        // an edit, which finishes the screen.
        assertEquals("Added to Wish List", text(wish, R.id.status));
        assertEquals("Add Another", text(wish, R.id.delete));

        Wishlist list = open(Wishlist.class, new Intent());
        list.getListView().performItemClick(null, 1, 0);
        WishEdit edit = follow(list, WishEdit.class);
        assertEquals("Edit Wish List Item", text(edit, R.id.header));
        type(edit, R.id.note, "Chocolate");
        click(edit, R.id.confirm);
        assertTrue(edit.isFinishing());

        list = open(Wishlist.class, new Intent());
        list.getListView().performItemClick(null, 1, 0);
        WishEdit delete = follow(list, WishEdit.class);
        assertEquals("Chocolate", text(delete, R.id.note));
        click(delete, R.id.delete);
        // confirm answers the delete dialog, after which the list is back to its empty hint.
        confirm();
        assertTrue(row(open(Wishlist.class, new Intent()), 1).startsWith("Keep track of your wish list"));
    }

    @Test
    public void boughtItemMovesIntoMyRatings() {
        ServerTest.addWish("Four Roses Single Barrel", "Try it");
        ServerTest.addWish("Elijah Craig", "");
        Wishlist list = open(Wishlist.class, new Intent());
        // Position 2 counts the header, so this opens Four Roses Single Barrel, the item moved
        // below.
        list.getListView().performItemClick(null, 2, 0);
        WishEdit wish = follow(list, WishEdit.class);
        click(wish, R.id.share);
        assertEquals("Add this item to your main list and delete from wish list?", dialogMessage());
        confirm();
        // In a stored row, field 1 holds the name and field 7 the note.
        assertEquals("Four Roses Single Barrel", stored().get(0)[1]);
        assertEquals("Try it", stored().get(0)[7]);
        Wishlist after = open(Wishlist.class, new Intent());
        // The count leaves out the header, so 1 means only Elijah Craig is left.
        assertEquals(1, after.getListAdapter().getCount());
        assertEquals("Elijah Craig", row(after, 1));
    }
}
