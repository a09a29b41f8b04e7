/*
 * Defines the SQL schema for the gait sample table: the table and column names plus the create,
 * drop and time-index statements.
 */
package com.zalraria.motion.data.sqlite;

import android.provider.BaseColumns;

import com.zalraria.worker.data.sqlite.SQLiteContract;

public final class SQLiteGaitMotionContract extends SQLiteContract {
	
	public SQLiteGaitMotionContract() {}
	
	/**
	 * BaseColumns supplies _ID, which the DAO reads back as the motion id.
	 */
	public static abstract class GaitMotionEntry implements BaseColumns {
		public static final String TABLE_NAME = "motion_gait";
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_GAIT = "gait";
		/**
		 * fake
		 */
		public static final String COLUMN_NAME_NULLABLE = "NULLHACK";
        
    }
	
    private static final String COMMA_SEP = ",";
    private static final String INTEGER_TYPE = " INTEGER";

    /**
     * _ID declared as INTEGER PRIMARY KEY becomes SQLite's rowid, so inserts that leave it out get
     * a new id automatically.
     */
    public static final String SQL_CREATE_GAIT_MOTION_TABLE =
    	"CREATE TABLE " + GaitMotionEntry.TABLE_NAME + " (" +
        GaitMotionEntry._ID + " INTEGER PRIMARY KEY," +
        GaitMotionEntry.COLUMN_NAME_TIME + INTEGER_TYPE + COMMA_SEP +
        GaitMotionEntry.COLUMN_NAME_GAIT + INTEGER_TYPE +
        " )";

	public static final String SQL_DROP_GAIT_MOTION_TABLE =
			"DROP TABLE IF EXISTS " + GaitMotionEntry.TABLE_NAME;

	/**
	 * Creates the index named time_motion_gait_idx, which serves the DAO's ORDER BY time reads and
	 * its oldest-first pruning.
	 */
	public static final String SQL_CREATE_GAIT_MOTION_TABLE_TIME_IDX =
			"CREATE INDEX " + "time" + "_" + GaitMotionEntry.TABLE_NAME + "_idx" + " ON " +
					GaitMotionEntry.TABLE_NAME + " (" + GaitMotionEntry.COLUMN_NAME_TIME + ")";
}
