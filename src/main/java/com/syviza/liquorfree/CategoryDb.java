/*
 * Opens the shared liquor database through DbAdapter's helper, then reads or seeds its categories
 * table. Call open before any other method and close when done. populateDb fills the table from
 * the resource array, and spinners read the rows back through getDropdown.
 */
package com.syviza.liquorfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The liquor types (categories), in the database of DbAdapter. Each row's _id and spinner_id are
 * its index in R.array.categories, whose entry 0 is blank (uncategorized).
 */
public class CategoryDb {
    private final Context mCtx;
    private DbAdapter.DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public CategoryDb(Context ctx) {
        this.mCtx = ctx;
    }

    public CategoryDb open() {
        mDbHelper = new DbAdapter.DatabaseHelper(mCtx);
        // Opening also creates all three tables on first use, because the helper's onCreate builds
        // ratings, wish and categories together.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /** _id, spinner_id and name of every type, in spinner order. */
    public Cursor getDropdown() {
        return mDb.query("categories", new String[] {DbAdapter.KEY_ROWID, "spinner_id", "name"},
                null, null, null, null, "spinner_id");
    }

    /** Seeds the types from R.array.categories. */
    public void populateDb() {
        String[] names = mCtx.getResources().getStringArray(R.array.categories);
        for (int i = 0; i < names.length; i++) {
            ContentValues values = new ContentValues();
            values.put(DbAdapter.KEY_ROWID, i);
            values.put("spinner_id", i);
            values.put("name", names[i]);
            // Ids are fixed to the array index, so a second seeding hits the primary key.
            // SQLiteDatabase.insert then returns -1 rather than throwing, and the existing rows
            // stay.
            mDb.insert("categories", null, values);
        }
    }

    public Cursor getCategory(long rowId) {
        // The cursor starts before its row, so the caller must move it first; an unknown id gives
        // an empty cursor.
        return mDb.query("categories", new String[] {"name"}, "_id = ?", new String[] {String.valueOf(rowId)},
                null, null, null);
    }
}
