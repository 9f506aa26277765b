/*
 * Keeps the user's favorite trips in a local SQLite table with one row per trip id, where the data
 * column holds the trip serialized by TripInfo.toJson and read back with TripInfo.fromJson.
 * initInstance stores a shared helper in the static instance field, which stays null until it is
 * called. Each operation opens the database through the helper and catches SQLiteException, so
 * callers get -1, null, an empty list or 0 instead of an exception, and deleteTrip simply returns.
 */
package com.renravo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renravo.model.TripInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Storing user favorite trips
 */
public class FavoriteTripDatabase extends SQLiteOpenHelper {
    /**
     * Public and mutable. It is replaced on every initInstance call.
     */
    public static FavoriteTripDatabase instance;

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "RenraVo_Favorite";

    // Favorites table name
    private String tableName = "favorites";

    //FavoriteTripDatabase Table Columns names
    private static final String key_trip_id = "tripId";
    /**
     * Column holding the JSON form of the whole trip.
     */
    private static final String key_data = "data";


    public FavoriteTripDatabase(Context context) {
        // Raising DATABASE_VERSION triggers onUpgrade, which drops the table and loses every
        // stored favorite before recreating it.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    public static void initInstance(Context context) {
        instance = new FavoriteTripDatabase(context);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {

            // The primary key on tripId makes a second insert with the same id fail instead of
            // adding a duplicate row.
            String CREATE_FAVORITES_TABLE = "CREATE TABLE " + tableName + " ("
                    + key_trip_id + " LONG PRIMARY KEY, "
                    + key_data + " TEXT)";

            db.execSQL(CREATE_FAVORITES_TABLE);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + tableName);

        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new trip
    public long insertTrip(TripInfo trip) {
        SQLiteDatabase db = null;
        long id = -1;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(key_trip_id, trip.id);
            values.put(key_data, trip.toJson());
            // insert returns the new row id, or -1 on failure such as a trip id that is already
            // stored.
            id = db.insert(tableName, null, values);
        } catch (SQLiteException e) {
            Log.e("********************", e.getMessage());
        } finally {
            // insertTrip closes its connection in finally, whether or not the insert succeeded.
            if (db != null)
                db.close(); // Closing database connection
        }
        return id;
    }

    // Getting single trip
    public TripInfo getTrip(long id) {
        TripInfo trip = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(tableName, new String[]{key_trip_id,
                    key_data}, key_trip_id + "=?",
                    new String[]{String.valueOf(id)}, null, null, null, null);
            // Only the first matching row is read. Column 1 is the JSON data, which is
            // deserialized into the returned trip.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                trip = TripInfo.fromJson(cursor.getString(1));
            }
            if (cursor != null)
                cursor.close();
        } catch (SQLiteException e) {
        }
        return trip;
    }

    // Getting All trips
    public List<TripInfo> getAllTrips() {
        List<TripInfo> favoritesTrips = new ArrayList<TripInfo>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + tableName;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    TripInfo trip = TripInfo.fromJson(cursor.getString(1)); // column 1 is trip data
                    // Adding trip to list
                    favoritesTrips.add(trip);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only when no exception occurred before this point.
            cursor.close();
        } catch (SQLiteException e) {
        }
        return favoritesTrips;
    }

    // Updating single trip
    public int updateTrip(long tripId, TripInfo trip) {
        int updateCount = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Both columns are rewritten. The key stays tripId, so the row keeps its id while its
            // JSON is replaced.
            values.put(key_trip_id, tripId);
            values.put(key_data, trip.toJson());
            // updating row

            updateCount = db.update(tableName, values, key_trip_id + " = ?",
                    new String[]{String.valueOf(tripId)});
        } catch (SQLiteException e) {
        }
        return updateCount;
    }

    // Deleting single trip
    public void deleteTrip(long tripId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(tableName, key_trip_id + " = ?",
                    new String[]{String.valueOf(tripId)});
        } catch (SQLiteException e) {
        }
    }

    // Deleting all trips
    public int deleteAllTrips() {
        int deleteCount = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The where clause "1" matches every row, so delete returns the number of favorites
            // removed, e.g. 4 when four were stored.
            deleteCount = db.delete(tableName, "1", null);
        } catch (SQLiteException e) {
        }
        return deleteCount;
    }


}
