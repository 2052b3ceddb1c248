/*
 * Owns the SQLite schema and every read and write of the ratings table, and lends its connection
 * to the wish list for restores. open builds a DatabaseHelper, whose onCreate makes all three
 * tables the first time the file is opened; open must be called before any query, and close
 * releases the connection. Inserts and updates share noteValues, so both stamp last_update, while
 * only inserts set puid and date_created. Read methods hand back raw cursors that the caller
 * positions and closes, except fetchLiquor, which positions its own.
 */
package com.syviza.liquorfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/**
 * The ratings table, and the one database that it shares with the wish list (WishDb) and the
 * liquor types (CategoryDb). Every row query returns the columns in the order of COLUMNS, because
 * callers read cursors by position. Text columns hold "" rather than null; -1 stands for no ABV,
 * price or age.
 */
public class DbAdapter {
    public static final String KEY_ROWID = "_id";

    static final String DATABASE_NAME = "liquor";
    /**
     * SQLiteOpenHelper calls onCreate only when the file is new, and onUpgrade only when this
     * number rises.
     */
    static final int DATABASE_VERSION = 1;
    static final String TABLE = "ratings";
    /**
     * Callers read cursors by index: 0 is _id, 1 name, 2 puid, 3 category and 4 rating. Inserting
     * or reordering a name here shifts every caller's positions.
     */
    static final String[] COLUMNS = {KEY_ROWID, "name", "puid", "category", "rating", "date_created",
            "last_update", "note", "barcode", "appearance", "aroma", "taste", "feel", "finish", "balance",
            "abv", "price", "region", "country", "purchased", "text2", "int1"};
    /** ORDER BY clauses in the order of R.array.sort_prefs. */
    static final String[] SORT_ORDERS = {"date_created DESC, _id DESC", "date_created, _id",
            "name COLLATE NOCASE, _id", "rating DESC, name COLLATE NOCASE"};

    /**
     * Has one placeholder per column, so every use binds four copies of the pattern built by like.
     * The four tests are ORed, so a match in any one column is enough.
     */
    private static final String SEARCH = "(name LIKE ? OR note LIKE ? OR region LIKE ? OR country LIKE ?)";

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only name is NOT NULL with a default; any other column that an insert leaves out
            // stays null.
            db.execSQL("CREATE TABLE ratings (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', "
                    + "puid TEXT, category INTEGER, rating REAL, date_created INTEGER, last_update INTEGER, "
                    + "note TEXT, barcode TEXT, appearance TEXT, aroma TEXT, taste TEXT, feel TEXT, finish TEXT, "
                    + "balance TEXT, abv REAL, price REAL, region TEXT, country TEXT, purchased TEXT, text2 TEXT, "
                    + "int1 INTEGER)");
            db.execSQL("CREATE TABLE wish (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', "
                    + "puid TEXT, category INTEGER, rating REAL, date_created INTEGER, last_update INTEGER, "
                    + "note TEXT, barcode TEXT)");
            // CategoryDb.populateDb sets category ids explicitly, so _id here has no
            // AUTOINCREMENT.
            db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY, spinner_id INTEGER, name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /** Only keeps the context: ExportServer and ImportServer build their adapter before onCreate. */
    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public DbAdapter open() {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    static long now() {
        // Seconds since the epoch, not milliseconds. date_created and last_update store this
        // value, so sorting by them orders only to the second.
        return System.currentTimeMillis() / 1000;
    }

    public long createNote(String name, String puid, int category, float rating, String note, String barcode,
            String appearance, String aroma, String taste, String feel, String finish, String balance,
            float abv, float price, String region, String country, String purchased, String grade, int age) {
        ContentValues values = noteValues(name, category, rating, note, barcode, appearance, aroma, taste, feel,
                finish, balance, abv, price, region, country, purchased, grade, age);
        // puid and date_created are set here and never in noteValues, so updateNote leaves a row's
        // puid and creation time unchanged.
        values.put("puid", puid);
        values.put("date_created", now());
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return mDb.insert(TABLE, null, values);
    }

    public boolean updateNote(long rowId, String name, int category, float rating, String note, String barcode,
            String appearance, String aroma, String taste, String feel, String finish, String balance,
            float abv, float price, String region, String country, String purchased, String grade, int age) {
        ContentValues values = noteValues(name, category, rating, note, barcode, appearance, aroma, taste, feel,
                finish, balance, abv, price, region, country, purchased, grade, age);
        // True only when a row with this id existed; a missing id changes nothing and gives false.
        return mDb.update(TABLE, values, "_id = ?", new String[] {String.valueOf(rowId)}) > 0;
    }

    private ContentValues noteValues(String name, int category, float rating, String note, String barcode,
            String appearance, String aroma, String taste, String feel, String finish, String balance,
            float abv, float price, String region, String country, String purchased, String grade, int age) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", category);
        values.put("rating", rating);
        values.put("last_update", now());
        values.put("note", note);
        // Only barcode maps null to "", which keeps it comparable in getCountBarcode and
        // getItemsBarcode. The other strings are stored as given, null included.
        values.put("barcode", barcode == null ? "" : barcode);
        values.put("appearance", appearance);
        values.put("aroma", aroma);
        values.put("taste", taste);
        values.put("feel", feel);
        values.put("finish", finish);
        values.put("balance", balance);
        values.put("abv", abv);
        values.put("price", price);
        values.put("region", region);
        values.put("country", country);
        values.put("purchased", purchased);
        // grade and age have no columns of their own, so they go to the spare text2 and int1
        // columns.
        values.put("text2", grade);
        values.put("int1", age);
        return values;
    }

    public boolean deleteNote(long rowId) {
        return mDb.delete(TABLE, "_id = ?", new String[] {String.valueOf(rowId)}) > 0;
    }

    public Cursor fetchNote(long rowId) {
        return mDb.query(TABLE, COLUMNS, "_id = ?", new String[] {String.valueOf(rowId)}, null, null, null);
    }

    public Cursor getCount() {
        // Gives a single row with one column; the caller moves to it before reading the count.
        return mDb.rawQuery("SELECT count(*) FROM ratings", null);
    }

    public Cursor getCountBarcode(String barcode) {
        return mDb.rawQuery("SELECT count(*) FROM ratings WHERE barcode = ?", new String[] {barcode});
    }

    public Cursor getAverage() {
        // avg ignores null ratings and gives null when the table is empty.
        return mDb.rawQuery("SELECT avg(rating) FROM ratings", null);
    }

    /** Ratings per category id, the largest group first. */
    public Cursor getTop() {
        return group("category");
    }

    public Cursor getRegion() {
        return group("region");
    }

    public Cursor getCountry() {
        return group("country");
    }

    private Cursor group(String column) {
        // Only the fixed column names from getTop, getRegion and getCountry are passed, because
        // the name is joined into the SQL text. Each row holds the value, then its count, with
        // ties broken by value: ratings in Islay, Islay and Speyside give (Islay, 2), then
        // (Speyside, 1).
        return mDb.rawQuery("SELECT " + column + ", count(*) FROM ratings GROUP BY " + column
                + " ORDER BY count(*) DESC, " + column, null);
    }

    public Cursor getItemsAsc() {
        // Orders by _id, which AUTOINCREMENT hands out in rising order, so the oldest row comes
        // first.
        return mDb.query(TABLE, COLUMNS, null, null, null, null, KEY_ROWID);
    }

    public Cursor getItemsSorted(int sort) {
        // sort must be 0 to 3, an index of R.array.sort_prefs; any other value throws
        // ArrayIndexOutOfBoundsException. The _id tiebreak keeps rows created in the same second
        // in a fixed order.
        return mDb.query(TABLE, COLUMNS, null, null, null, null, SORT_ORDERS[sort]);
    }

    /** Ratings whose name, note, region or country contains the text. */
    public Cursor getItemsSearch(String text) {
        // Results are always ordered by name, ignoring case (SORT_ORDERS[2]), whatever the user's
        // sort preference.
        return mDb.query(TABLE, COLUMNS, SEARCH, like(text), null, null, SORT_ORDERS[2]);
    }

    public Cursor getItemsSearchCategory(String text, String category) {
        String[] args = like(text);
        // The category is bound fifth, after the four search patterns, to match the order of the
        // placeholders. It is bound as text but compares numerically, because the column has
        // INTEGER affinity.
        String[] withCategory = {args[0], args[1], args[2], args[3], category};
        return mDb.query(TABLE, COLUMNS, SEARCH + " AND category = ?", withCategory, null, null, SORT_ORDERS[2]);
    }

    private static String[] like(String text) {
        // % and _ in the text act as LIKE wildcards, not literals. Empty text gives %%, which
        // matches every non-null value, and null text gives the pattern %null%.
        String pattern = "%" + text + "%";
        return new String[] {pattern, pattern, pattern, pattern};
    }

    public Cursor getItemsBarcode(String barcode) {
        // Matches the exact barcode; passing "" finds ratings saved without one, since noteValues
        // stores "" for a null barcode.
        return mDb.query(TABLE, COLUMNS, "barcode = ?", new String[] {barcode}, null, null, SORT_ORDERS[2]);
    }

    /**
     * The liquor type (categories row) with this id, positioned on its row; spinnerId -1 takes any
     * spinner position.
     */
    public Cursor fetchLiquor(long rowId, long spinnerId) {
        // Bound values arrive as text, so ? = -1 on its own would compare text with an integer and
        // never hold; the CAST makes the -1 test numeric. fetchLiquor(5, -1) returns row 5
        // whatever its spinner_id, while fetchLiquor(5, 3) returns it only if spinner_id is 3.
        Cursor c = mDb.query("categories", new String[] {KEY_ROWID, "spinner_id", "name"},
                "_id = ? AND (CAST(? AS INTEGER) = -1 OR spinner_id = ?)",
                new String[] {String.valueOf(rowId), String.valueOf(spinnerId), String.valueOf(spinnerId)},
                null, null, null);
        // The result of moveToFirst is ignored. On no match the cursor is empty, so callers test
        // getCount before reading.
        c.moveToFirst();
        return c;
    }

    /** Stores a restored rating; the rest of its fields are not entered. */
    public long addRating(int type, String nickname, String name, String note, float rating, String barcode) {
        // Each restored rating gets a fresh random puid and a date_created of the restore time, so
        // restoring the same data twice makes two rows. -1 marks no ABV, price or age, and the six
        // tasting fields, region, country, purchased and grade are empty.
        return createNote(name, UUID.randomUUID().toString(), type, rating, note, barcode,
                "", "", "", "", "", "", -1, -1, "", "", "", "", -1);
    }

    public Cursor fetchWish(String selection, String[] selectionArgs) {
        // Uses the column order of WishDb.COLUMNS, oldest first by _id. selection and its args go
        // straight into the query, and a null selection returns every wish.
        return mDb.query(WishDb.TABLE, WishDb.COLUMNS, selection, selectionArgs, null, null, KEY_ROWID);
    }

    /** Stores a restored wish list item, with no category and no rating. */
    public long addWish(String name, String note, String barcode) {
        // Writes through this adapter's connection by way of the static WishDb.insert, so no
        // WishDb needs to be opened. Category -1 and rating 0 mark none, and the puid is new each
        // time.
        return WishDb.insert(mDb, name, UUID.randomUUID().toString(), -1, 0, note, barcode);
    }
}
