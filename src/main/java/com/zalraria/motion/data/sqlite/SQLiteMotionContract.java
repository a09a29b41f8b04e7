/*
 * Defines the SQL schema for the sensor reading table: the table and column names plus the create,
 * drop and time-index statements.
 */
package com.zalraria.motion.data.sqlite;

import android.provider.BaseColumns;

import com.zalraria.worker.data.sqlite.SQLiteContract;

public final class SQLiteMotionContract extends SQLiteContract {
	
	public SQLiteMotionContract() {}
	
	/**
	 * BaseColumns supplies _ID; the other names are the columns of the table below.
	 */
	public static abstract class MotionEntry implements BaseColumns {
		public static final String TABLE_NAME = "motion";
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_X = "x";
		public static final String COLUMN_NAME_Y = "y";
		public static final String COLUMN_NAME_Z = "z";
		public static final String COLUMN_NAME_PROVIDER = "provider";
		public static final String COLUMN_NAME_VALID = "valid";
		/**
		 * fake
		 */
		public static final String COLUMN_NAME_NULLABLE = "NULLHACK";
        
    }
	
	/**
	 * Each type suffix starts with a space so it can follow a column name directly.
	 */
	private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";

    /**
     * Coordinates are REAL, the provider label is TEXT, and time and valid are INTEGER, with valid
     * holding a boolean as a number; _ID as INTEGER PRIMARY KEY is SQLite's rowid.
     */
    public static final String SQL_CREATE_MOTION_TABLE =
    	"CREATE TABLE " + MotionEntry.TABLE_NAME + " (" +
        MotionEntry._ID + " INTEGER PRIMARY KEY," +
        MotionEntry.COLUMN_NAME_TIME + INTEGER_TYPE + COMMA_SEP +
        MotionEntry.COLUMN_NAME_X + REAL_TYPE + COMMA_SEP +
        MotionEntry.COLUMN_NAME_Y + REAL_TYPE + COMMA_SEP +
        MotionEntry.COLUMN_NAME_Z + REAL_TYPE + COMMA_SEP +
        MotionEntry.COLUMN_NAME_PROVIDER + TEXT_TYPE +
        COMMA_SEP +
        MotionEntry.COLUMN_NAME_VALID + INTEGER_TYPE +
        " )";

	/**
	 * IF EXISTS keeps the drop from failing when the table is absent.
	 */
	public static final String SQL_DROP_MOTION_TABLE =
			"DROP TABLE IF EXISTS " + MotionEntry.TABLE_NAME;

	/**
	 * Creates the index named time_motion_idx on the time column.
	 */
	public static final String SQL_CREATE_MOTION_TABLE_TIME_IDX =
			"CREATE INDEX " + "time" + "_" + MotionEntry.TABLE_NAME + "_idx" + " ON " +
					MotionEntry.TABLE_NAME + " (" + MotionEntry.COLUMN_NAME_TIME + ")";
}
