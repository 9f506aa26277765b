/*
 * Keeps one SQLite table of profile image file names with a last-access value. The helper creates
 * the table on first open, drops and recreates it on any version change, and lets callers empty
 * it; this class never inserts or reads rows.
 */
package com.renravo.Tools.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDatabase extends SQLiteOpenHelper {

    private String tableName = "profileImages";

    public CacheDatabase(Context context) {
        super(context, "RenraVo_StrageManager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE =
                "CREATE TABLE " +
                        tableName +
                        " (fileName TEXT PRIMARY KEY, " +
                        "lastAccess LONG)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every cached row, because the table is dropped and rebuilt
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    public int deleteAll() {
        int rows = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            rows = db.delete(tableName, null, null);
        } catch (SQLiteException exception) {
            // A failed open or delete reports zero rows instead of throwing, so callers cannot
            // tell a failure from an already empty table.
            rows = 0;
        }
        return rows;
    }
}
