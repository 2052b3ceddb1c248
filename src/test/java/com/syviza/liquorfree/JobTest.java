/*
 * Base of the end-to-end tests: it starts the LiquorServer once per test class, relaunches Main
 * before each test, and offers helpers that act as the user and observe the app. Screen helpers
 * open activities through Robolectric, click, type and read views, and idle the main looper after
 * each action so that posted work finishes before assertions. Data helpers read ratings straight
 * from DbAdapter, place photo files, answer barcode scans and script server replies. Web helpers
 * read what a WebView loaded and what its pBridge calls would send.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.syviza.liquorserver.LiquorServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the app under Robolectric, with the Liquor Server stand-in up, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class and shared by all its tests, so contexts added by serve stay
        // until they are removed.
        LiquorServer.start();
    }

    /** Every test begins where a user does: at the app's start, which seeds the categories. */
    @Before
    public void launch() {
        startApp();
    }

    /** Launches the app at its start, Main. */
    static Main startApp() {
        // setup runs create, start and resume, so the returned Main is fully on screen.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The intent becomes the activity's getIntent, so extras such as _id are seen in onCreate.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the activity started last, checking that it is of the given type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so the same start cannot be followed twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        // Compares class names only; the intent's extras and flags are passed on to open
        // unchecked.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    static void click(Activity activity, int id) {
        // performClick returns true only if the view has a click listener, so this also catches an
        // unwired button.
        assertTrue(activity.findViewById(id).performClick());
        // Runs whatever the click posted to the main looper before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 rounds of 20 ms, about ten seconds in all. Each round idles the main
        // looper so that results posted by background threads get handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so one that turned true on the last round passes;
        // otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Plays the barcode scanner app: the scan that the activity asked for returns this code. */
    static void scan(Activity activity, String code) {
        // Takes the intent of the next startActivityForResult, which must carry the scanner's SCAN
        // action; the reply carries the code under SCAN_RESULT.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog lastDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Taps the dialog's OK (positive) button. */
    static void confirm() {
        // Throws NullPointerException if no dialog has been shown.
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        return shadowOf(lastDialog()).getMessage().toString();
    }

    /**
     * Adds a rating through ItemEdit, with more fields given as pairs of view id name and text;
     * returns the screen after Save.
     */
    static ItemEdit rate(String name, int category, float stars, String note, String... fields) {
        ItemEdit edit = open(ItemEdit.class, new Intent());
        // fields alternate a view id name and its text, so a pair "region", "Islay" types Islay
        // into the view whose id name is region. An odd count throws at fields[i + 1]. These extra
        // fields are typed first, before name, category, stars and note.
        for (int i = 0; i < fields.length; i += 2) {
            type(edit, edit.getResources().getIdentifier(fields[i], "id", edit.getPackageName()), fields[i + 1]);
        }
        type(edit, R.id.name, name);
        ((Spinner) edit.findViewById(R.id.category)).setSelection(category);
        ((RatingBar) edit.findViewById(R.id.ratingbar)).setRating(stars);
        type(edit, R.id.note, note);
        click(edit, R.id.confirm);
        return edit;
    }

    /** The stored ratings, oldest first, each as its column values. */
    static List<String[]> stored() {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        // Ordered by _id, so index 0 is the oldest rating. Each row follows DbAdapter.COLUMNS, so
        // 0 is _id, 1 name and 2 puid.
        Cursor c = db.getItemsAsc();
        List<String[]> rows = new ArrayList<String[]>();
        while (c.moveToNext()) {
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                // Every column is read as a string, numbers included, and null columns give null.
                row[i] = c.getString(i);
            }
            rows.add(row);
        }
        c.close();
        // Uses its own helper and connection and closes them again, leaving the app's adapters
        // open.
        db.close();
        return rows;
    }

    /** A photo file for the rating with this puid, where the app keeps them. */
    static File photo(String puid, String content) throws Exception {
        // The app's photo path is Liquor/<puid>.jpg under external storage; mkdirs creates the
        // folder on first use.
        File photo = new File(Environment.getExternalStorageDirectory(), "Liquor/" + puid + ".jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return photo;
    }

    /** The URL that the screen's web view loaded, once its thread has loaded it. */
    static String loadedUrl(Activity activity) throws InterruptedException {
        WebView web = (WebView) activity.findViewById(R.id.webview);
        // The web view loads on another thread, so this waits, up to the waitFor limit, for any
        // URL to appear.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Calls a page's bridge method as the web view does, on its own bridge thread. */
    static void fromPage(Runnable call) throws InterruptedException {
        // Runs on a separate thread that is joined before return, so the method runs off the main
        // thread, as a JavaScript bridge call does, and has finished when fromPage returns.
        Thread bridgeThread = new Thread(call);
        bridgeThread.start();
        bridgeThread.join();
    }

    static Object bridge(Activity activity) {
        // The object that the screen registered under the name pBridge, or null if there is none.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("pBridge");
    }

    /**
     * The string arguments of each pBridge.method(...) call that a page's links or buttons carry,
     * read from their HTML attributes and JavaScript string literals as a browser reads them.
     */
    static List<String[]> bridgeCalls(String page, String method) {
        String literal = "'((?:[^'\\\\]|\\\\.)*)'";
        // Entities are undone with &amp; last, so &amp;quot; becomes &quot; and not a quote.
        String attributes = page.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        // Arguments must be single-quoted literals joined by bare commas with no spaces; calls
        // with any other arguments are not matched, and an empty call matches with no arguments.
        Matcher m = Pattern.compile("pBridge\\." + method + "\\(((?:" + literal + ",?)*)\\)").matcher(attributes);
        List<String[]> calls = new ArrayList<String[]>();
        while (m.find()) {
            List<String> args = new ArrayList<String>();
            Matcher arg = Pattern.compile(literal).matcher(m.group(1));
            while (arg.find()) {
                // Drops each backslash escape: 'a\'b' yields a'b, so
                // onclick="pBridge.open('a\'b','c')" gives one call with {"a'b", "c"}.
                args.add(arg.group(1).replaceAll("\\\\(.)", "$1"));
            }
            calls.add(args.toArray(new String[0]));
        }
        return calls;
    }

    /** Has the Liquor Server answer requests for this path with the status and text, until the context is removed. */
    static HttpContext serve(String path, int status, String text) throws Exception {
        // The server field of LiquorServer is private and static, so it is read by reflection, and
        // get takes null.
        Field server = LiquorServer.class.getDeclaredField("server");
        server.setAccessible(true);
        // Requests under this path prefix get this reply until the returned context is removed;
        // creating a second context for the same path throws.
        return ((HttpServer) server.get(null)).createContext(path, exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // Sends the length in bytes, not characters, so non-ASCII text arrives whole.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // openStream throws IOException on an error status, so this only returns the bodies of
            // successful replies.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
