/*
 * Reads and writes the wish table through its own DbAdapter.DatabaseHelper connection to the
 * shared database, and open must come before any other call. Inserts go through the static insert,
 * which takes any open database, so DbAdapter.addWish can reuse it. insert and update share
 * values, which stamps last_update, while only insert adds puid and date_created.
 */
package com.syviza.liquorfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The wish list table, in the database of DbAdapter. Row queries return the columns in the order
 * of COLUMNS.
 */
public class WishDb {
    static final String TABLE = "wish";
    /**
     * Callers read by index, as with DbAdapter.COLUMNS: 0 is _id, 1 name, 2 puid, 3 category, 4
     * rating, 7 note and 8 barcode.
     */
    static final String[] COLUMNS = {DbAdapter.KEY_ROWID, "name", "puid", "category", "rating",
            "date_created", "last_update", "note", "barcode"};

    private final Context mCtx;
    private DbAdapter.DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public WishDb(Context ctx) {
        this.mCtx = ctx;
    }

    public WishDb open() {
        mDbHelper = new DbAdapter.DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    static long insert(SQLiteDatabase db, String name, String puid, int category, float rating, String note,
            String barcode) {
        ContentValues values = values(name, category, rating, note, barcode);
        values.put("puid", puid);
        values.put("date_created", DbAdapter.now());
        // Returns the new row id, or -1 if the insert fails.
        return db.insert(TABLE, null, values);
    }

    private static ContentValues values(String name, int category, float rating, String note, String barcode) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", category);
        values.put("rating", rating);
        values.put("last_update", DbAdapter.now());
        values.put("note", note);
        // A null barcode becomes "", as in DbAdapter.noteValues; name and note go in as given.
        values.put("barcode", barcode == null ? "" : barcode);
        return values;
    }

    public long createNote(String name, String puid, int category, float rating, String note, String upc) {
        // The upc argument lands in the barcode column.
        return insert(mDb, name, puid, category, rating, note, upc);
    }

    public boolean updateNote(long rowId, String name, int category, float rating, String note, String upc) {
        // Leaves puid and date_created alone, since values sets neither of them; gives false when
        // no row has this id.
        return mDb.update(TABLE, values(name, category, rating, note, upc), "_id = ?",
                new String[] {String.valueOf(rowId)}) > 0;
    }

    public boolean deleteNote(long rowId) {
        return mDb.delete(TABLE, "_id = ?", new String[] {String.valueOf(rowId)}) > 0;
    }

    public Cursor fetchNote(long rowId) {
        return mDb.query(TABLE, COLUMNS, "_id = ?", new String[] {String.valueOf(rowId)}, null, null, null);
    }

    public Cursor getCount() {
        return mDb.rawQuery("SELECT count(*) FROM wish", null);
    }

    public Cursor getItemsAsc() {
        return mDb.query(TABLE, COLUMNS, null, null, null, null, DbAdapter.KEY_ROWID);
    }

    /** In the order that R.array.sort_prefs names. */
    public Cursor getItemsSorted(int sort) {
        // The wish table has every column these clauses use (date_created, _id, name and rating),
        // so all four orders work; sort must be 0 to 3.
        return mDb.query(TABLE, COLUMNS, null, null, null, null, DbAdapter.SORT_ORDERS[sort]);
    }
}
