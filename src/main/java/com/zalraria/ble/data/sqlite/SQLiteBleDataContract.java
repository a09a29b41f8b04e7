/*
 * Names the bledata table and its columns, and holds the SQL that creates, indexes and drops it;
 * the SQLite DAO builds every query from these names. Each row is keyed by the BaseColumns _ID and
 * holds a time, a left and a right reading, and a valid flag that the DAO stores as 1 or 0.
 */
package com.zalraria.ble.data.sqlite;

import android.provider.BaseColumns;

import com.zalraria.worker.data.sqlite.SQLiteContract;

public final class SQLiteBleDataContract extends SQLiteContract
{
    public SQLiteBleDataContract()
    {
    }

    /**
     * COLUMN_NAME_NULLABLE is passed as the null-column argument to insertOrThrow; the other names
     * are the real column names used in the create statement below.
     */
    public static abstract class BleDataEntry implements BaseColumns
    {
        public static final String COLUMN_NAME_NULLABLE = "NULLHACK";
        public static final String TABLE_NAME = "bledata";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_LEFT = "left";
        public static final String COLUMN_NAME_RIGHT = "right";
        public static final String COLUMN_NAME_VALID = "valid";
    }

    /**
     * Because _ID is an INTEGER PRIMARY KEY, SQLite makes it the rowid alias, and that is why
     * last_insert_rowid() returns the new row's _ID.
     */
    public static final String SQL_CREATE_BLEDATA_TABLE =
            "CREATE TABLE " + BleDataEntry.TABLE_NAME + " (" +
                    BleDataEntry._ID + " INTEGER PRIMARY KEY," +
                    BleDataEntry.COLUMN_NAME_TIME + " INTEGER," +
                    BleDataEntry.COLUMN_NAME_LEFT + " INTEGER," +
                    BleDataEntry.COLUMN_NAME_RIGHT + " INTEGER," +
                    BleDataEntry.COLUMN_NAME_VALID + " INTEGER" +
                    " )";

    /**
     * This builds an index named time_bledata_idx on time. It serves the DAO's time-ordered reads
     * and its deletion of the oldest rows.
     */
    public static final String SQL_CREATE_BLEDATA_TIME_IDX =
            "CREATE INDEX " + "time_" + BleDataEntry.TABLE_NAME + "_idx" +
                    " ON " + BleDataEntry.TABLE_NAME +
                    " (" + BleDataEntry.COLUMN_NAME_TIME + ")";

    /**
     * IF EXISTS lets the drop run even when the table was never created.
     */
    public static final String SQL_DROP_BLEDATA_TABLE =
            "DROP TABLE IF EXISTS " + BleDataEntry.TABLE_NAME;
}
