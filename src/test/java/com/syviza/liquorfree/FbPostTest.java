/*
 * Checks the Facebook sharing screen opened from a saved rating: its preview text, the failed
 * sign-in when no session is stored, and the post after a token is stored. That post uploads the
 * rating's photo to the LiquorServer and opens a stream.publish dialog. A second test makes sure
 * that a destroyed screen does not react to a later sign-in.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 11: a rating to Facebook, through the sign-in stand-in. */
public class FbPostTest extends JobTest {
    @Test
    public void previewLoginAndPostWithThePhoto() throws Exception {
        rate("Balvenie 14", 7, 4, "Rum cask");
        String[] rating = stored().get(0);
        photo(rating[2], "balvenie photo");
        ItemEdit edit = open(ItemEdit.class, new Intent().putExtra("_id", Long.parseLong(rating[0])));
        click(edit, R.id.btn_facebook);
        // peek leaves the intent queued for follow below, and the same intent reopens FbPost once
        // signed in.
        Intent intent = shadowOf(edit).peekNextStartedActivity();
        FbPost post = follow(edit, FbPost.class);
        assertEquals("Just added a rating...\nBalvenie 14\n4.0 stars\nRum cask", text(post, R.id.message));
        // Before sign-in, the status and the post button stay hidden.
        assertFalse(shown(post, R.id.status));
        assertFalse(shown(post, R.id.postButton));
        click(post, R.id.login);
        assertTrue(text(post, R.id.txt).startsWith("Login Failed: "));

        // A stored access_token in the facebook-session preferences is what makes the next FbPost
        // start signed in and show postButton.
        RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", 0).edit()
                .putString("access_token", "token of the test").commit();
        FbPost signedIn = open(FbPost.class, intent);
        assertTrue(shown(signedIn, R.id.postButton));
        click(signedIn, R.id.postButton);
        // The server now holds the photo bytes under the rating's puid.
        assertEquals("balvenie photo", get("http://photos-host.example/liquor/pics/" + rating[2] + ".jpg"));
        assertEquals("stream.publish", shadowOf(lastDialog()).getTitle());
        // In the posted message the preview's line breaks appear as \r. The link carries the
        // form-encoded name, an empty barcode, the stars and the note.
        assertTrue(dialogMessage().startsWith("Just added a rating...\rBalvenie 14"));
        assertTrue(dialogMessage().contains("\"href\":\"http://ratings-site.example/liquor/ratings/Balvenie+14?photo=user&puid="
                + rating[2] + "&code=&r=4.0&note=Rum+cask\""));
    }

    @Test
    public void aClosedScreenNoLongerHearsTheSignIn() {
        ActivityController<FbPost> closed = Robolectric.buildActivity(FbPost.class, new Intent()).setup();
        closed.pause().stop().destroy();
        FbPost post = open(FbPost.class, new Intent());
        click(post, R.id.login);
        assertTrue(text(post, R.id.txt).startsWith("Login Failed: "));
        // The destroyed screen's txt stays empty, so only the open screen got the login result.
        assertEquals("", text(closed.get(), R.id.txt));
    }
}
