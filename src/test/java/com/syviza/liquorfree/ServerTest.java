/*
 * Runs the jobs that go through the ratings server, against HTTP endpoints the tests can also
 * query with get, so a test can act in the app and then read back what the server holds. The
 * helpers build the usual paths: shareFromAnotherDevice sends a share under another device's id,
 * share and backup press the app's own buttons, and restore walks the restore screens. Pages the
 * app loads are fetched with get(loadedUrl(...)), and their calls to the bridge methods are parsed
 * by bridgeCalls and replayed on the screen's ProxyBridge. serve installs a canned reply on a
 * path, and each test that uses it removes the context in finally.
 */
package com.syviza.liquorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs 8, 12, 16 to 18, 20, 24 to 26: the jobs that talk to the Liquor Server. */
public class ServerTest extends JobTest {
    /** Another user's share, as their app sends it. */
    static void shareFromAnotherDevice(String name, int category, String code) throws Exception {
        get("http://ratings.example/liquor/a10/share?guid=other&puid=" + code + "&source=android&v=1.10&author=Ann&name="
                + name.replace(' ', '+') + "&category=" + category + "&rating=4.5&note=Shared&photo=0&code=" + code);
    }

    /**
     * The status is waited for rather than checked once, because the share completes after the
     * click returns.
     */
    static ItemEdit share(String id) throws InterruptedException {
        ItemEdit edit = open(ItemEdit.class, new Intent().putExtra("_id", Long.parseLong(id)));
        click(edit, R.id.share);
        waitFor(() -> text(edit, R.id.status).equals("Your rating has been shared"));
        return edit;
    }

    @Test
    public void shareSendsRatingsAndPhotoToTheServer() throws Exception {
        ItemEdit edit = open(ItemEdit.class, new Intent());
        type(edit, R.id.name, "Talisker 10");
        click(edit, R.id.barcode);
        scan(edit, "8000001");
        // The scanned code is unknown, so it is the share that registers it under the typed name.
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Barcode not found"));
        // The rating is shared straight from the unsaved screen. The second rating then becoming
        // stored row 1 shows that the share also saved this one as row 0.
        click(edit, R.id.share);
        waitFor(() -> text(edit, R.id.status).equals("Your rating has been shared"));
        // After a share, the share button reads Home.
        assertEquals("Home", text(edit, R.id.share));
        rate("Oban 14", 7, 4, "");
        String puid = stored().get(1)[2];
        // The photo file is keyed by the rating's column 2 and must reach the upload server under
        // that key plus ".jpg".
        photo(puid, "oban photo");
        share(stored().get(1)[0]);

        // The barcode lookup now answers with the name that was typed before sharing.
        assertEquals("Talisker 10", get("http://ratings.example/liquor/a10/barcode?code=8000001"));
        assertEquals("oban photo", get("http://uploads.example/liquor/pics/" + puid + ".jpg"));
    }

    @Test
    public void barcodeLookupOffersToAddAnUnknownCode() throws Exception {
        ItemEdit edit = open(ItemEdit.class, new Intent());
        click(edit, R.id.barcode);
        scan(edit, "8000002");
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Barcode not found"));
        // An unknown code shows the add button, which asks for a name before it sends anything.
        assertTrue(shown(edit, R.id.barcode_add));
        click(edit, R.id.barcode_add);
        assertEquals("Please enter a name", dialogMessage());
        type(edit, R.id.name, "Glenfiddich 12");
        click(edit, R.id.barcode_add);
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Barcode added"));
        // Once the code is added, the button is hidden again, and a later scan of the same code
        // finds the name and fills it in.
        assertFalse(shown(edit, R.id.barcode_add));

        ItemEdit next = open(ItemEdit.class, new Intent());
        click(next, R.id.barcode);
        scan(next, "8000002");
        waitFor(() -> text(next, R.id.msg_barcode).equals("Barcode found"));
        assertEquals("Glenfiddich 12", text(next, R.id.name));

        // The canned reply has the name on its first line and the category position on its third;
        // the second line is not checked.
        HttpContext reply = serve("/liquor/a10/barcode", 200, "Lagavulin 16\nx\n7\n");
        try {
            ItemEdit third = open(ItemEdit.class, new Intent());
            click(third, R.id.barcode);
            scan(third, "8000013");
            waitFor(() -> text(third, R.id.msg_barcode).equals("Barcode found"));
            assertEquals("Lagavulin 16", text(third, R.id.name));
            assertEquals(7, ((Spinner) third.findViewById(R.id.category)).getSelectedItemPosition());
        } finally {
            // Removed in finally so that later tests get the normal barcode path even if an
            // assertion fails.
            reply.getServer().removeContext(reply);
        }
    }

    @Test
    public void onlineSearchResultGoesToTheWishList() throws Exception {
        // Two of the three shares match the query, and the first link is the first of those
        // shared.
        shareFromAnotherDevice("Highland Park 18", 7, "8000003");
        shareFromAnotherDevice("Highland Park 12", 7, "8000004");
        shareFromAnotherDevice("Highland Vodka", 9, "8000005");
        Search search = open(Search.class, new Intent());
        type(search, R.id.txtSearch, "highland park");
        click(search, R.id.btnSearchOnline);
        OnlineSearch online = follow(search, OnlineSearch.class);
        // Each "two" call on the page carries a name and a barcode, the two values passed to the
        // bridge below.
        List<String[]> links = bridgeCalls(get(loadedUrl(online)), "two");
        assertEquals(2, links.size());
        assertEquals("8000003", links.get(0)[1]);

        ((OnlineSearch.ProxyBridge) bridge(online)).two(links.get(0)[0], links.get(0)[1]);
        // Calling the bridge the way the page's link would opens WishEdit with that name filled
        // in.
        WishEdit wish = follow(online, WishEdit.class);
        assertEquals("Highland Park 18", text(wish, R.id.name));
    }

    @Test
    public void othersListsEverybodysSharesForTheWishList() throws Exception {
        shareFromAnotherDevice("Redbreast 12", 10, "8000006");
        shareFromAnotherDevice("Plantation XO", 6, "8000007");
        Main main = startApp();
        click(main, R.id.tab3);
        Others others = follow(main, Others.class);
        String page = get(loadedUrl(others));
        assertTrue(page.contains("Ratings shared by everybody"));
        // The last "two" call on the page belongs to the share that was sent last.
        String[] last = bridgeCalls(page, "two").get(bridgeCalls(page, "two").size() - 1);
        assertEquals("Plantation XO", last[0]);
        assertTrue(page.contains("Redbreast 12"));

        ((Others.ProxyBridge) bridge(others)).two(last[0], last[1]);
        assertEquals("Plantation XO", text(follow(others, WishEdit.class), R.id.name));
    }

    @Test
    public void historyListsTheRatingsThisDeviceShared() throws Exception {
        shareFromAnotherDevice("Somebody Elses Gin", 4, "8000008");
        rate("Springbank 10", 7, 4, "");
        rate("Kilchoman Machir Bay", 7, 4, "");
        // Only this device's two shares should appear in History. The share from the other device
        // id must not.
        share(stored().get(0)[0]);
        share(stored().get(1)[0]);
        Dashboard tools = open(Dashboard.class, new Intent());
        click(tools, R.id.btn_my);
        String page = get(loadedUrl(follow(tools, History.class)));
        assertTrue(page.contains("Springbank 10") && page.contains("Kilchoman Machir Bay"));
        assertFalse(page.contains("Somebody Elses Gin"));
    }

    @Test
    public void wishItemBarcodeLookupAndAdd() throws Exception {
        WishEdit wish = open(WishEdit.class, new Intent());
        click(wish, R.id.barcode);
        scan(wish, "8000009");
        waitFor(() -> text(wish, R.id.msg_barcode).equals("Barcode not found"));
        // The same sequence as for ratings (not found, name required, add, then found again), run
        // on the wish list screen.
        click(wish, R.id.barcode_add);
        assertEquals("Please enter a name", dialogMessage());
        type(wish, R.id.name, "Pappy Van Winkle");
        click(wish, R.id.barcode_add);
        waitFor(() -> text(wish, R.id.msg_barcode).equals("Barcode added"));

        WishEdit next = open(WishEdit.class, new Intent());
        click(next, R.id.barcode);
        scan(next, "8000009");
        waitFor(() -> text(next, R.id.msg_barcode).equals("Barcode found"));
        assertEquals("Pappy Van Winkle", text(next, R.id.name));
    }

    /** Backs up through Tools->Backup to Server, as nickname and email; returns the screen. */
    static ExportServer backup(String nickname, String email) throws InterruptedException {
        Dashboard tools = open(Dashboard.class, new Intent());
        click(tools, R.id.btn_export);
        ExportServer export = follow(tools, ExportServer.class);
        type(export, R.id.export_name, nickname);
        type(export, R.id.export_email, email);
        // Sends whatever was typed, empty fields included, so callers can test the refusal dialogs
        // and retype into the returned screen.
        click(export, R.id.export_send);
        return export;
    }

    static void addWish(String name, String note) {
        WishEdit wish = open(WishEdit.class, new Intent());
        type(wish, R.id.name, name);
        type(wish, R.id.note, note);
        click(wish, R.id.confirm);
    }

    @Test
    public void backupSendsRatingsWishListAndPhotos() throws Exception {
        rate("Macallan 12", 7, 4, "Sherry");
        rate("Bookers", 1, 5, "Hot");
        addWish("Yamazaki 18", "Someday");
        photo(stored().get(0)[2], "macallan photo");
        // An empty nickname and email are refused one at a time, the name first and then the
        // email.
        ExportServer export = backup("", "");
        assertEquals("Please enter a Name", dialogMessage());
        type(export, R.id.export_name, "Backup Tester");
        click(export, R.id.export_send);
        assertEquals("Please enter an Email Address or something unique", dialogMessage());
        type(export, R.id.export_email, "backup@example.com");
        click(export, R.id.export_send);
        waitFor(() -> text(export, R.id.status).contains("exported"));
        // The counts come from the two ratings and the one wish.
        assertEquals("2 ratings successfully exported\n1 wish list liquors exported", text(export, R.id.status));
        assertEquals("macallan photo", get("http://upload.example/liquor/pics/" + stored().get(0)[2] + ".jpg"));
        String page = get("http://liquor-server.example/liquor/a10/import?nickname=Backup+Tester&email=backup%40example.com");
        // The backup arrives as one string. Each rating is written as category, score, name, note
        // and a trailing empty field, and ratings are joined by ";". Then comes "|", followed by
        // each wish as name, note and 0. A score of 4 is written as 4.0.
        assertEquals("7,4.0,Macallan 12,Sherry,;1,5.0,Bookers,Hot,|Yamazaki 18,Someday,0", bridgeCalls(page, "three").get(0)[0]);
    }

    @Test
    public void backupTurnedDownByTheServerIsReportedAsAFailure() throws Exception {
        rate("Ardbeg 10", 7, 4, "");
        // A 503 from the export endpoint must show in the status as a failure.
        HttpContext busy = serve("/liquor/a10/export.php", 503, "busy");
        try {
            ExportServer export = backup("Busy Tester", "busy@example.com");
            waitFor(() -> text(export, R.id.status).startsWith("Unable to export:"));
        } finally {
            busy.getServer().removeContext(busy);
        }
    }

    /** Opens Tools->Restore from Server. */
    static ImportServer restoreScreen() {
        Dashboard tools = open(Dashboard.class, new Intent());
        click(tools, R.id.btn_import);
        return follow(tools, ImportServer.class);
    }

    /** Asks the restore screen for the backup of nickname and email; returns the server's page. */
    static ImportWeb restore(ImportServer screen, String nickname, String email) {
        type(screen, R.id.import_name, nickname);
        type(screen, R.id.import_email, email);
        click(screen, R.id.import_send);
        // Returns the ImportWeb screen that the send opens, whose page holds the restore button.
        return follow(screen, ImportWeb.class);
    }

    @Test
    public void restoreBringsBackTheRatingsAndWishListAfterABulkDelete() throws Exception {
        rate("Lagavulin 8", 7, 4, "Smoke");
        rate("Blanton's", 1, 4.5f, "Say \"when\"");
        addWish("Jack Daniel's Single Barrel", "");
        addWish("Port Ellen", "Rare");
        ExportServer export = backup("Restore Tester", "restore@example.com");
        waitFor(() -> text(export, R.id.status).contains("exported"));
        Delete delete = open(Delete.class, new Intent());
        // Checking all and deleting removes every rating. The wish list is untouched, as the count
        // of four wishes later shows.
        click(delete, R.id.btn_checkall);
        click(delete, R.id.btn_delete);
        confirm();
        assertEquals(0, stored().size());

        ImportServer asking = restoreScreen();
        type(asking, R.id.import_name, "");
        // A missing name is refused before the email is checked. The email field is never filled,
        // so the next send is refused for the email.
        click(asking, R.id.import_send);
        assertEquals("Please enter a Name", dialogMessage());
        type(asking, R.id.import_name, "Restore Tester");
        click(asking, R.id.import_send);
        assertEquals("Please enter the email address you specified when exporting", dialogMessage());
        ImportWeb web = restore(asking, "Restore Tester", "restore@example.com");
        // The page's first "three" call holds the backup data and the nickname. Replaying it
        // through fromPage starts the import.
        String[] button = bridgeCalls(get(loadedUrl(web)), "three").get(0);
        fromPage(() -> ((ImportWeb.ProxyBridge) bridge(web)).three(button[0], button[1]));
        // The import reports its counts in a toast once it finishes.
        waitFor(() -> "Imported 2 ratings\n2 wish list liquors".equals(ShadowToast.getTextOfLatestToast()));
        String screen = StartTest.print(startApp());
        // Notes come back intact, quotes included, and each rating keeps its category.
        assertTrue(screen, screen.contains("[2 ratings]") && screen.contains("Lagavulin 8 | Scotch. Smoke")
                && screen.contains("Blanton's | Bourbon. Say \"when\""));
        Wishlist wishlist = open(Wishlist.class, new Intent());
        // Four wishes: the two the rating delete left in place plus the two restored. Each one is
        // one of the backed-up names.
        assertEquals(4, wishlist.getListAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertTrue(wishlist.getListAdapter().getItem(i).toString(), Arrays.asList(
                    "Jack Daniel's Single Barrel", "Port Ellen").contains(wishlist.getListAdapter().getItem(i)));
        }
    }

    @Test
    public void restoreImportsNothingFromAnEmptyPartAndRowsWithoutBarcode() throws Exception {
        ImportWeb web = restore(restoreScreen(), "Nobody", "none@example.com");
        // An unknown nickname and email get a page saying no backup was found, yet the bridge can
        // still be called with data directly.
        assertTrue(get(loadedUrl(web)).contains("No backup was found"));
        // A part that starts with "|" holds only wishes and imports no ratings.
        fromPage(() -> ((ImportWeb.ProxyBridge) bridge(web)).three("|Lychee Liqueur,,", "Nobody"));
        waitFor(() -> "Imported 0 ratings\n1 wish list liquors".equals(ShadowToast.getTextOfLatestToast()));
        // A rating part with no "|" section imports one rating, which becomes the only stored row.
        fromPage(() -> ((ImportWeb.ProxyBridge) bridge(web)).three("5,3.0,Chartreuse,,", "Nobody"));
        waitFor(() -> "Imported 1 ratings\n1 wish list liquors".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Chartreuse", stored().get(0)[1]);
    }

    @Test
    public void bulkScanAddsFoundNamesSkipsDuplicatesAndAsksForUnknown() throws Exception {
        get("http://ratings.example/liquor/a10/addBarcode?code=8000010&item=Bulleit+Bourbon");
        Bulk bulk = open(Bulk.class, new Intent());
        // The first code is known to the server, the second repeats it, and the third is unknown.
        String[] codes = {"8000010", "8000010", "8000011"};
        for (String code : codes) {
            click(bulk, R.id.btn_scan);
            scan(bulk, code);
            // A scan is done when its log line ends in a newline, or when it stops to ask for a
            // name.
            waitFor(() -> text(bulk, R.id.txt_log).endsWith("\n") || shown(bulk, R.id.btn_add));
        }
        // The found code adds one and the repeat is skipped. The unknown code waits, with the add
        // button shown and "Item not found" at the end of the log.
        assertEquals("Items added: 1  Items skipped: 1", text(bulk, R.id.header));
        assertTrue(text(bulk, R.id.txt_log).endsWith("Item not found"));
        type(bulk, R.id.txt_name, "Old Forester");
        // Adding with a typed name counts as the second added item.
        click(bulk, R.id.btn_add);
        click(bulk, R.id.btn_scan);
        scan(bulk, "8000012");
        waitFor(() -> shown(bulk, R.id.btn_add));
        // Scanning again while an unknown code still waits for a name counts that code as skipped,
        // making two of each.
        click(bulk, R.id.btn_scan);
        assertEquals("Items added: 2  Items skipped: 2", text(bulk, R.id.header));
        // Stored rows keep scan order: the server's name first, then the typed one.
        assertEquals("Bulleit Bourbon", stored().get(0)[1]);
        assertEquals("Old Forester", stored().get(1)[1]);
    }
}
