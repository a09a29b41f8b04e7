/*
 * Holds the app's single SQLite database. getHelper hands out one process-wide helper, which opens
 * the file named DATABASE_NAME at DATABASE_VERSION. The first time the file is created, onCreate
 * builds the configuration table defined here. It then builds the tables and time indexes declared
 * by the motion, gait-motion, BLE raw, BLE processed and location contracts, so every DAO works
 * against one connection pool.
 */
package com.zalraria.worker.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalraria.ble.data.sqlite.SQLiteBleDataContract;
import com.zalraria.ble.data.sqlite.SQLiteBleProcessedDataContract;
import com.zalraria.motion.data.sqlite.SQLiteGaitMotionContract;
import com.zalraria.motion.data.sqlite.SQLiteMotionContract;
import com.marianhello.bgloc.data.sqlite.SQLiteLocationContract;

/**
 * The app's one database, shared by every DAO; one instance per process.
 */
public class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {
    /**
     * This is the file every DAO reaches through getHelper; renaming it makes the next open start
     * from an empty database.
     */
    public static final String DATABASE_NAME = "horsetrainer.db";
    /**
     * Android compares this with the version stored in the file and calls onUpgrade only when the
     * stored version is lower.
     */
    public static final int DATABASE_VERSION = 1;

    /** Exactly the columns that SQLiteConfigurationDAO reads and writes. */
    private static final String SQL_CREATE_CONFIGURATION_TABLE =
            "CREATE TABLE configuration (_id INTEGER PRIMARY KEY, stationary_radius REAL,"
            + " distance_filter INTEGER, desired_accuracy INTEGER, debugging INTEGER,"
            + " notification_title TEXT, notification_text TEXT, notification_icon_large TEXT,"
            + " notification_icon_small TEXT, notification_icon_color TEXT, stop_terminate INTEGER,"
            + " stop_still INTEGER, start_boot INTEGER, start_foreground INTEGER,"
            + " service_provider INTEGER, motion_provider INTEGER, ble_provider INTEGER,"
            + " interval INTEGER, fastest_interval INTEGER, activities_interval INTEGER,"
            + " gyro_interval INTEGER, accelerometer_interval INTEGER, motion_data_scope TEXT,"
            + " motion_event_interval INTEGER, motion_persist_batch_size INTEGER,"
            + " max_locations INTEGER, max_motions INTEGER, ble_main_uuid TEXT,"
            + " ble_secondary_uuid TEXT, max_bledata INTEGER, bledata_persist_batch_size INTEGER,"
            + " bledata_event_interval INTEGER, gait_event_interval INTEGER,"
            + " ble_index_sync_enable INTEGER, ble_index_sync_poll_discard INTEGER,"
            + " ble_index_sync_poll_size INTEGER, ble_index_sync_index_notification_interval INTEGER,"
            + " ble_index_sync_watchdog_timeout_multiplier INTEGER, ble_index_correction_enable INTEGER,"
            + " ble_index_correction_poll_discard INTEGER, ble_index_correction_poll_size INTEGER,"
            + " ble_index_correction_acceptable_discrepancy INTEGER,"
            + " ble_transmission_auto_send_meas_count INTEGER)";

    /**
     * The shared helper, created lazily. TestDatabase closes it and sets it back to null by
     * reflection, so the next getHelper opens a new database.
     */
    private static SQLiteOpenHelper instance;

    /**
     * synchronized, so two threads calling this for the first time get one helper between them. It
     * keeps the application context, because the helper outlives any activity or service that asks
     * for it.
     */
    public static synchronized SQLiteOpenHelper getHelper(Context context) {
        if (instance == null) {
            instance = new SQLiteOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private, so getHelper is the only way to get an instance. The null cursor factory gives
     * SQLite's default cursors.
     */
    private SQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs once, when the file does not exist yet, inside the transaction
        // SQLiteOpenHelper opens around it. A failing statement therefore leaves no tables behind
        // and the open fails. Each index statement comes after its own table's CREATE, because an
        // index needs its table.
        db.execSQL(SQL_CREATE_CONFIGURATION_TABLE);
        db.execSQL(SQLiteMotionContract.SQL_CREATE_MOTION_TABLE);
        db.execSQL(SQLiteMotionContract.SQL_CREATE_MOTION_TABLE_TIME_IDX);
        db.execSQL(SQLiteGaitMotionContract.SQL_CREATE_GAIT_MOTION_TABLE);
        db.execSQL(SQLiteGaitMotionContract.SQL_CREATE_GAIT_MOTION_TABLE_TIME_IDX);
        db.execSQL(SQLiteBleDataContract.SQL_CREATE_BLEDATA_TABLE);
        db.execSQL(SQLiteBleDataContract.SQL_CREATE_BLEDATA_TIME_IDX);
        db.execSQL(SQLiteBleProcessedDataContract.SQL_CREATE_BLEPROCESSEDDATA_TABLE);
        db.execSQL(SQLiteBleProcessedDataContract.SQL_CREATE_BLEPROCESSEDDATA_TIME_IDX);
        // Unlike the other data tables, the location table gets no time index here.
        db.execSQL(SQLiteLocationContract.SQL_CREATE_LOCATION_TABLE);
    }

    /**
     * Empty, so a stored database with an older version keeps its tables exactly as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
