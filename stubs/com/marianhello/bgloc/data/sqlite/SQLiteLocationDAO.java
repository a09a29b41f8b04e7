/* Replacement for the location library's SQLite location storage (written from this project's callers), on the app's shared database. */
package com.marianhello.bgloc.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.bgloc.data.LocationDAO;
import com.marianhello.bgloc.data.sqlite.SQLiteLocationContract.LocationEntry;
import com.zalraria.worker.data.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class SQLiteLocationDAO implements LocationDAO {
    private final SQLiteDatabase db;

    public SQLiteLocationDAO(Context context) {
        db = SQLiteOpenHelper.getHelper(context).getWritableDatabase();
    }

    public Collection<BackgroundLocation> getValidLocations() {
        Collection<BackgroundLocation> locations = new ArrayList<>();
        String[] columns = {LocationEntry._ID, LocationEntry.COLUMN_NAME_TIME, LocationEntry.COLUMN_NAME_LATITUDE,
                LocationEntry.COLUMN_NAME_LONGITUDE, LocationEntry.COLUMN_NAME_ACCURACY, LocationEntry.COLUMN_NAME_SPEED,
                LocationEntry.COLUMN_NAME_BEARING, LocationEntry.COLUMN_NAME_ALTITUDE, LocationEntry.COLUMN_NAME_PROVIDER};
        try (Cursor cursor = db.query(LocationEntry.TABLE_NAME, columns, LocationEntry.COLUMN_NAME_VALID + " = ?",
                new String[]{"1"}, null, null, LocationEntry.COLUMN_NAME_TIME + " ASC, " + LocationEntry._ID + " ASC")) {
            while (cursor.moveToNext()) {
                Location fix = new Location(cursor.getString(8));
                fix.setTime(cursor.getLong(1));
                fix.setLatitude(cursor.getDouble(2));
                fix.setLongitude(cursor.getDouble(3));
                fix.setAccuracy(cursor.getFloat(4));
                fix.setSpeed(cursor.getFloat(5));
                fix.setBearing(cursor.getFloat(6));
                fix.setAltitude(cursor.getDouble(7));
                BackgroundLocation location = new BackgroundLocation(fix);
                location.setLocationId(cursor.getLong(0));
                locations.add(location);
            }
        }
        return locations;
    }

    public long persistLocation(BackgroundLocation location, int maxRows) {
        long id;
        db.beginTransactionNonExclusive();
        try {
            // Oldest rows go first, so that with the new one the table holds at most maxRows.
            long overflow = DatabaseUtils.queryNumEntries(db, LocationEntry.TABLE_NAME) + 1 - maxRows;
            if (overflow > 0) {
                db.execSQL("DELETE FROM " + LocationEntry.TABLE_NAME + " WHERE " + LocationEntry._ID + " IN (SELECT "
                        + LocationEntry._ID + " FROM " + LocationEntry.TABLE_NAME + " ORDER BY "
                        + LocationEntry.COLUMN_NAME_TIME + ", " + LocationEntry._ID + " LIMIT ?)", new Object[]{overflow});
            }
            ContentValues values = new ContentValues();
            values.put(LocationEntry.COLUMN_NAME_TIME, location.getTime());
            values.put(LocationEntry.COLUMN_NAME_LATITUDE, location.getLatitude());
            values.put(LocationEntry.COLUMN_NAME_LONGITUDE, location.getLongitude());
            values.put(LocationEntry.COLUMN_NAME_ACCURACY, location.getAccuracy());
            values.put(LocationEntry.COLUMN_NAME_SPEED, location.getSpeed());
            values.put(LocationEntry.COLUMN_NAME_BEARING, location.getBearing());
            values.put(LocationEntry.COLUMN_NAME_ALTITUDE, location.getAltitude());
            values.put(LocationEntry.COLUMN_NAME_PROVIDER, location.getProvider());
            values.put(LocationEntry.COLUMN_NAME_VALID, 1);
            id = db.insertOrThrow(LocationEntry.TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    public void deleteAllLocations() {
        db.delete(LocationEntry.TABLE_NAME, null, null);
    }

    public StringBuilder getLocationsAsCsv() {
        StringBuilder csv = new StringBuilder("Time,Latitude,Longitude,Accuracy (m),Speed (m/s),Bearing (deg),Altitude (m),Provider\n");
        for (BackgroundLocation location : getValidLocations()) {
            // Locale.US keeps '.' as the decimal mark, so a comma never splits a value.
            csv.append(String.format(Locale.US, "%d,%f,%f,%f,%f,%f,%f,%s\n", location.getTime(), location.getLatitude(),
                    location.getLongitude(), location.getAccuracy(), location.getSpeed(), location.getBearing(),
                    location.getAltitude(), location.getProvider()));
        }
        return csv;
    }
}
