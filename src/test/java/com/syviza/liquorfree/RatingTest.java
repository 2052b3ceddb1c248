/*
 * Drives the rating screens end to end: ItemEdit to enter, save, delete, email and tweet a rating,
 * Main to list it, and ItemView to show it and flip between ratings. Each test builds its data
 * with rate or by typing into ItemEdit. It then reads results back from view text, from stored()
 * rows and from the intents Robolectric records. Column 0 of a stored row is the id that screens
 * take as "_id", and column 2 is the key that photo() files are tied to.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Jobs 4 to 7, 9 and 10: add, view, edit, delete, email and tweet a rating. */
public class RatingTest extends JobTest {
    @Test
    public void addedRatingIsSavedAndListedOnMain() {
        // After a save, the delete button is relabelled Add Another, and clicking it opens a fresh
        // ItemEdit.
        ItemEdit edit = rate("Lagavulin 16", 7, 4.5f, "Peat smoke and sea salt");
        assertEquals("Your rating has been saved", text(edit, R.id.status));
        assertEquals("Add Another", text(edit, R.id.delete));
        click(edit, R.id.delete);
        follow(edit, ItemEdit.class);

        Main main = startApp();
        // The printed screen starts with the bracketed header, then one row in the form "name |
        // category. note".
        String screen = StartTest.print(main);
        assertTrue(screen, screen.startsWith("[1 rating]\nLagavulin 16 | Scotch. Peat smoke and sea salt"));
        // Adapter position 0 is the header row, drawn in the gray colour resource.
        TextView header = (TextView) main.getListView().getAdapter().getView(0, null, main.getListView());
        assertEquals(main.getResources().getColor(R.color.gray), header.getCurrentTextColor());
    }

    @Test
    public void viewShowsEveryFieldAndSwipesAroundTheRatings() {
        // Currency preference 1 makes the price typed below show in euros with a thousands
        // separator, so 1234.5 reads as €1,234.50.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("currency", 1).commit();
        ItemEdit edit = open(ItemEdit.class, new Intent());
        int[] fields = {R.id.name, R.id.note, R.id.appearance, R.id.aroma, R.id.taste, R.id.feel, R.id.finish,
                R.id.balance, R.id.abv, R.id.price, R.id.age, R.id.grade, R.id.region, R.id.country, R.id.purchased};
        String[] values = {"Hennessy", "Smooth", "Amber", "Vanilla", "Oak", "Silky", "Long", "Even", "40",
                "1234.5", "12", "XO", "Cognac", "France", "Duty free"};
        for (int i = 0; i < fields.length; i++) {
            type(edit, fields[i], values[i]);
        }
        ((android.widget.Spinner) edit.findViewById(R.id.category)).setSelection(3);
        click(edit, R.id.confirm);
        // Two more ratings give the view neighbours to swipe to.
        rate("Beefeater", 4, 3, "");
        rate("Zacapa 23", 6, 4, "");

        Main main = startApp();
        // Position 0 is the header, so 3 is the last of the three rows. The title check shows it
        // is the rating typed in above.
        main.getListView().performItemClick(null, 3, 0);
        ItemView view = follow(main, ItemView.class);
        assertEquals("Hennessy\nCognac", text(view, R.id.view_title));
        String body = text(view, R.id.view_prayer);
        for (String line : new String[] {"Smooth", "Grade: XO", "Age: 12 years", "40.0% ABV", "Price: €1,234.50",
                "Region: Cognac", "Country: France", "Purchased From: Duty free", "Appearance: Amber",
                "Nose/Aroma: Vanilla", "Taste/Flavor: Oak", "Mouthfeel: Silky", "Finish: Long", "Balance: Even"}) {
            assertTrue(line, body.contains(line));
        }
        // (?s) lets .* cross the newline between the created and the updated lines.
        assertTrue(text(view, R.id.view_footer).matches("(?s).*Created on .*\nLast updated .*"));

        // Both flings start from the same view, and each is answered with a new ItemView. A
        // right-to-left fling lands on the rating added last, and a left-to-right fling on the
        // rating added second.
        swipe(view, 400, 50);
        assertEquals("Zacapa 23\nRum", text(follow(view, ItemView.class), R.id.view_title));
        swipe(view, 50, 400);
        assertEquals("Beefeater\nGin", text(follow(view, ItemView.class), R.id.view_title));
    }

    /** A quick horizontal fling on the scroller, from x1 to x2, below the title (which takes taps). */
    private static void swipe(ItemView view, float x1, float x2) {
        // The events go to the scroller rather than the activity, at y 400, below the title.
        View scroller = view.findViewById(R.id.ScrollView01);
        long t = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 400, 0));
        // Three events 20 ms apart, covering 350 px at the same y, make a quick, purely horizontal
        // move.
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 400, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 400, 0));
    }

    @Test
    public void editFromViewUpdatesTheRating() {
        // The name is saved misspelled so that the edit can be seen to replace it.
        rate("Jamesn", 10, 3, "typo");
        Main main = startApp();
        main.getListView().performItemClick(null, 1, 0);
        ItemView view = follow(main, ItemView.class);
        click(view, R.id.edit);
        // The intent is only peeked, which leaves it queued for follow. It is kept so that the
        // result can be delivered to the view after the edit finishes.
        Intent editIntent = shadowOf(view).peekNextStartedActivityForResult().intent;
        ItemEdit edit = follow(view, ItemEdit.class);
        assertEquals("Jamesn", text(edit, R.id.name));
        type(edit, R.id.name, "Jameson");
        click(edit, R.id.confirm);
        assertTrue(edit.isFinishing());
        // Robolectric does not deliver results by itself. Handing RESULT_OK back to the view is
        // what lets it show the new name.
        shadowOf(view).receiveResult(editIntent, ItemEdit.RESULT_OK, null);
        assertEquals("Jameson\nWhiskey", text(view, R.id.view_title));
    }

    @Test
    public void deleteRemovesTheRatingAndItsPhoto() throws Exception {
        rate("Smirnoff", 9, 2, "");
        String[] rating = stored().get(0);
        // photo writes a file keyed by the rating's column 2; deleting the rating must remove that
        // file as well as the row.
        File photo = photo(rating[2], "jpeg");
        long id = Long.parseLong(rating[0]);

        ItemEdit edit = open(ItemEdit.class, new Intent().putExtra("_id", id));
        click(edit, R.id.delete);
        assertEquals("Are you sure you want to delete this rating?", dialogMessage());
        confirm();
        assertFalse(photo.exists());
        // With no ratings left, Main shows its intro text again.
        assertTrue(StartTest.print(startApp()).contains("Keep track of your liquor"));
    }

    @Test
    public void emailSendsTheRatingThroughAChooser() {
        ItemEdit edit = open(ItemEdit.class, new Intent());
        type(edit, R.id.name, "Patron Silver");
        type(edit, R.id.note, "Citrus");
        type(edit, R.id.aroma, "Agave");
        click(edit, R.id.btn_email);
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject and the text both begin with a newline. Only the fields that were filled
        // appear, separated by blank lines.
        assertEquals("\nPatron Silver", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\nPatron Silver\n\nCitrus\n\nNose/Aroma: Agave", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tweetButtonShowsOnlyWithATwitterClient() {
        // While no app answers a text/plain ACTION_SEND, the tweet button stays hidden.
        assertFalse(shown(open(ItemEdit.class, new Intent()), R.id.btn_twitter));

        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.name = "com.twitter.android.PostActivity";
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.applicationInfo = new ApplicationInfo();
        twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
        // Registering an activity in the com.twitter.android package for text/plain sends makes
        // the button show on screens opened afterwards. The tweet then targets that activity
        // directly, with the name as its text.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        ItemEdit edit = open(ItemEdit.class, new Intent());
        assertTrue(shown(edit, R.id.btn_twitter));
        type(edit, R.id.name, "Ardbeg");
        click(edit, R.id.btn_twitter);
        Intent tweet = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.twitter.android.PostActivity", tweet.getComponent().getClassName());
        assertEquals("Ardbeg", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }
}
