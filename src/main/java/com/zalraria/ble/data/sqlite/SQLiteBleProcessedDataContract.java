/*
 * Names the bleprocesseddata table and its columns, and holds the SQL to create, index and drop
 * it. Each row is keyed by the BaseColumns _ID and holds a time, a valid flag, and minimum,
 * maximum and max-hold values for left and right, all as INTEGER columns.
 */
package com.zalraria.ble.data.sqlite;

import android.provider.BaseColumns;

import com.zalraria.worker.data.sqlite.SQLiteContract;

public final class SQLiteBleProcessedDataContract extends SQLiteContract
{
    public SQLiteBleProcessedDataContract()
    {
    }

    public static abstract class BleProcessedDataEntry implements BaseColumns
    {
        /**
         * This holds the same null-column hack name as the raw data contract.
         */
        public static final String COLUMN_NAME_NULLABLE = "NULLHACK";
        public static final String TABLE_NAME = "bleprocesseddata";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_LEFT_MIN = "left_min";
        public static final String COLUMN_NAME_RIGHT_MIN = "right_min";
        public static final String COLUMN_NAME_LEFT_MAX = "left_max";
        public static final String COLUMN_NAME_RIGHT_MAX = "right_max";
        public static final String COLUMN_NAME_LEFT_MAX_HOLD = "left_max_hold";
        public static final String COLUMN_NAME_RIGHT_MAX_HOLD = "right_max_hold";
        public static final String COLUMN_NAME_VALID = "valid";
    }

    /**
     * Because _ID is an INTEGER PRIMARY KEY, it becomes the table's rowid alias. The columns
     * appear in the same order as the constants above.
     */
    public static final String SQL_CREATE_BLEPROCESSEDDATA_TABLE =
            "CREATE TABLE " + BleProcessedDataEntry.TABLE_NAME + " (" +
                    BleProcessedDataEntry._ID + " INTEGER PRIMARY KEY," +
                    BleProcessedDataEntry.COLUMN_NAME_TIME + " INTEGER," +
                    BleProcessedDataEntry.COLUMN_NAME_LEFT_MIN + " INTEGER," +
                    BleProcessedDataEntry.COLUMN_NAME_RIGHT_MIN + " INTEGER," +
                    BleProcessedDataEntry.COLUMN_NAME_LEFT_MAX + " INTEGER," +
                    BleProcessedDataEntry.COLUMN_NAME_RIGHT_MAX + " INTEGER," +
                    BleProcessedDataEntry.COLUMN_NAME_LEFT_MAX_HOLD + " INTEGER," +
                    BleProcessedDataEntry.COLUMN_NAME_RIGHT_MAX_HOLD + " INTEGER," +
                    BleProcessedDataEntry.COLUMN_NAME_VALID + " INTEGER" +
                    " )";

    /**
     * This yields an index named time_bleprocesseddata_idx. SQLite index names must be unique
     * across the database, and this one does not clash with the raw table's time_bledata_idx.
     */
    public static final String SQL_CREATE_BLEPROCESSEDDATA_TIME_IDX =
            "CREATE INDEX " + "time_" + BleProcessedDataEntry.TABLE_NAME + "_idx" +
            " ON " + BleProcessedDataEntry.TABLE_NAME +
            " (" + BleProcessedDataEntry.COLUMN_NAME_TIME + ")";

    /**
     * IF EXISTS makes the drop a no-op when the table is absent.
     */
    public static final String SQL_DROP_BLEPROCESSEDDATA_TABLE =
            "DROP TABLE IF EXISTS " + BleProcessedDataEntry.TABLE_NAME;
}
