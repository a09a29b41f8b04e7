/* Replacement for the location library's location table (written from this project's callers), on the app's shared database. */
package com.marianhello.bgloc.data.sqlite;

import android.provider.BaseColumns;

import com.zalraria.worker.data.sqlite.SQLiteContract;

public final class SQLiteLocationContract extends SQLiteContract {

    public SQLiteLocationContract() {}

    public static abstract class LocationEntry implements BaseColumns {
        public static final String TABLE_NAME = "location";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_ACCURACY = "accuracy";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_BEARING = "bearing";
        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_NAME_PROVIDER = "provider";
        public static final String COLUMN_NAME_VALID = "valid";
    }

    public static final String SQL_CREATE_LOCATION_TABLE =
        "CREATE TABLE " + LocationEntry.TABLE_NAME + " (" +
        LocationEntry._ID + " INTEGER PRIMARY KEY," +
        LocationEntry.COLUMN_NAME_TIME + " INTEGER," +
        LocationEntry.COLUMN_NAME_LATITUDE + " REAL," +
        LocationEntry.COLUMN_NAME_LONGITUDE + " REAL," +
        LocationEntry.COLUMN_NAME_ACCURACY + " REAL," +
        LocationEntry.COLUMN_NAME_SPEED + " REAL," +
        LocationEntry.COLUMN_NAME_BEARING + " REAL," +
        LocationEntry.COLUMN_NAME_ALTITUDE + " REAL," +
        LocationEntry.COLUMN_NAME_PROVIDER + " TEXT," +
        LocationEntry.COLUMN_NAME_VALID + " INTEGER" +
        " )";
}
