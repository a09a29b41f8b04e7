/*
 * Stores a Config as one row of the SQLite table configuration and reads it back.
 * persistConfiguration turns the Config into ContentValues with _id pinned to 1 and calls replace,
 * so every save overwrites the same row. retrieveConfiguration queries the listed columns, and
 * hydrate maps the first row onto a default Config. Both paths use the database handle that a
 * constructor sets, so no method works until construction has finished.
 */
package com.zalraria.worker.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalraria.worker.Config;
import com.zalraria.worker.data.ConfigurationDAO;

import org.json.JSONException;

public class SQLiteConfigurationDAO implements ConfigurationDAO {

    /**
     * Log tag is the fully qualified class name.
     */
    private static final String TAG = SQLiteConfigurationDAO.class.getName();
    /**
     * Shared by every query and write in this class, and this class never closes it.
     */
    private SQLiteDatabase db;

    /**
     * Gets a writable database from the helper returned by SQLiteOpenHelper.getHelper, so the same
     * handle serves both reads and replace writes.
     */
    public SQLiteConfigurationDAO(Context context) {
        SQLiteOpenHelper helper = SQLiteOpenHelper.getHelper(context);
        this.db = helper.getWritableDatabase();
    }

    /**
     * Uses a database the caller already opened, and the caller stays responsible for closing it.
     */
    public SQLiteConfigurationDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the stored Config, or null when the table has no rows. The projection must contain
     * every column that hydrate reads, because getColumnIndex returns -1 for a name missing from
     * it and the cursor getter then fails.
     */
    @Override
    public Config retrieveConfiguration() throws JSONException {
        String[] columns = new String[] {
            "_id",
            "stationary_radius",
            "distance_filter",
            "desired_accuracy",
            "debugging",
            "notification_title",
            "notification_text",
            "notification_icon_large",
            "notification_icon_small",
            "notification_icon_color",
            "stop_terminate",
            "stop_still",
            "start_boot",
            "start_foreground",
            "service_provider",
            "motion_provider",
            "ble_provider",
            "interval",
            "fastest_interval",
            "activities_interval",
            "gyro_interval",
            "accelerometer_interval",
            "motion_data_scope",
            "motion_event_interval",
            "motion_persist_batch_size",
            "max_locations",
            "max_motions",
            "ble_main_uuid",
            "ble_secondary_uuid",
            "max_bledata",
            "bledata_persist_batch_size",
            "bledata_event_interval",
            "gait_event_interval",
            "ble_index_sync_enable",
            "ble_index_sync_poll_discard",
            "ble_index_sync_poll_size",
            "ble_index_sync_index_notification_interval",
            "ble_index_sync_watchdog_timeout_multiplier",
            "ble_index_correction_enable",
            "ble_index_correction_poll_discard",
            "ble_index_correction_poll_size",
            "ble_index_correction_acceptable_discrepancy",
            "ble_transmission_auto_send_meas_count",
        };

        Config config = null;
        Cursor cursor = null;

        try {
            // There is no selection or ordering, so every row is read but only the first one is
            // used. That matches the single row that persistConfiguration keeps at _id 1.
            cursor = db.query("configuration", columns, null, null, null, null, null);
            // moveToFirst is false on an empty table, which leaves config null.
            if (cursor.moveToFirst()) {
                config = hydrate(cursor);
            }
        } finally {
            // The cursor is closed even when hydrate throws, so a failing row does not leave it
            // open.
            if (cursor != null) cursor.close();
        }

        return config;
    }

    /**
     * Writes the row with _id 1 through replace, which removes any existing row with that _id and
     * then inserts the new values. Saving twice still leaves exactly one row. Returns true when
     * replace gives a row id and false when it reports -1 on error. A null config throws
     * NullPointerException in getContentValues before the database is touched.
     */
    @Override
    public boolean persistConfiguration(Config config) throws NullPointerException {
        // NULLHACK is the nullColumnHack column, which is only used when the values are empty, and
        // getContentValues always fills them.
        long rowId = db.replace("configuration", "NULLHACK", getContentValues(config));
        Log.d(TAG, "Configuration persisted with rowId = " + rowId);
        return rowId > -1;
    }

    /**
     * Starts from Config.getDefault() and overwrites fields from the cursor's current row, so
     * Config fields without a column keep their defaults. A flag is true only when the stored
     * integer is exactly 1: a stored 0 or 2 both read as false.
     */
    private Config hydrate(Cursor c) throws JSONException  {
        Config config = Config.getDefault();
        // Only stationary_radius is read as a float. The other columns are read as int or String.
        config.setStationaryRadius(c.getFloat(c.getColumnIndex("stationary_radius")));
        config.setDistanceFilter(c.getInt(c.getColumnIndex("distance_filter")));
        config.setDesiredAccuracy(c.getInt(c.getColumnIndex("desired_accuracy")));
        config.setDebugging(c.getInt(c.getColumnIndex("debugging")) == 1);
        config.setNotificationTitle(c.getString(c.getColumnIndex("notification_title")));
        config.setNotificationText(c.getString(c.getColumnIndex("notification_text")));
        // Columns are looked up by name, so the order of these calls does not have to follow the
        // projection array.
        config.setSmallNotificationIcon(c.getString(c.getColumnIndex("notification_icon_small")));
        config.setLargeNotificationIcon(c.getString(c.getColumnIndex("notification_icon_large")));
        config.setNotificationIconColor(c.getString(c.getColumnIndex("notification_icon_color")));
        config.setStopOnTerminate(c.getInt(c.getColumnIndex("stop_terminate")) == 1);
        config.setStopOnStillActivity(c.getInt(c.getColumnIndex("stop_still")) == 1);
        config.setStartOnBoot(c.getInt(c.getColumnIndex("start_boot")) == 1);
        config.setStartForeground(c.getInt(c.getColumnIndex("start_foreground")) == 1);
        // The service_provider column feeds the location provider setting.
        config.setLocationProvider(c.getInt(c.getColumnIndex("service_provider")));
        config.setMotionProvider(c.getInt(c.getColumnIndex("motion_provider")));
        config.setBleProvider(c.getInt(c.getColumnIndex("ble_provider")));
        config.setInterval(c.getInt(c.getColumnIndex("interval")));
        config.setFastestInterval(c.getInt(c.getColumnIndex("fastest_interval")));
        config.setActivitiesInterval(c.getInt(c.getColumnIndex("activities_interval")));
        config.setGyroInterval(c.getInt(c.getColumnIndex("gyro_interval")));
        config.setAccelerometerInterval(c.getInt(c.getColumnIndex("accelerometer_interval")));
        config.setMotionDataScope(c.getString(c.getColumnIndex("motion_data_scope")));
        config.setMotionEventInterval(c.getInt(c.getColumnIndex("motion_event_interval")));
        config.setMotionPersistBatchSize(c.getInt(c.getColumnIndex("motion_persist_batch_size")));
        config.setMaxLocations(c.getInt(c.getColumnIndex("max_locations")));
        config.setMaxMotions(c.getInt(c.getColumnIndex("max_motions")));
        config.setBleMainPeripheralUuid(c.getString(c.getColumnIndex("ble_main_uuid")));
        config.setBleSecondaryPeripheralUuid(c.getString(c.getColumnIndex("ble_secondary_uuid")));
        config.setMaxBleData(c.getInt(c.getColumnIndex("max_bledata")));
        config.setBleDataPersistBatchSize(c.getInt(c.getColumnIndex("bledata_persist_batch_size")));
        config.setBleDataEventInterval(c.getInt(c.getColumnIndex("bledata_event_interval")));
        config.setGaitEventInterval(c.getInt(c.getColumnIndex("gait_event_interval")));
        config.setBleIndexSyncEnable(c.getInt(c.getColumnIndex("ble_index_sync_enable")) == 1);
        config.setBleIndexSyncPollDiscard(c.getInt(c.getColumnIndex("ble_index_sync_poll_discard")));
        config.setBleIndexSyncPollSize(c.getInt(c.getColumnIndex("ble_index_sync_poll_size")));
        config.setBleIndexSyncIndexNotificationInterval(c.getInt(c.getColumnIndex("ble_index_sync_index_notification_interval")));
        config.setBleIndexSyncWatchdogTimeoutMultiplier(c.getInt(c.getColumnIndex("ble_index_sync_watchdog_timeout_multiplier")));
        config.setBleIndexCorrectionEnable(c.getInt(c.getColumnIndex("ble_index_correction_enable")) == 1);
        config.setBleIndexCorrectionPollDiscard(c.getInt(c.getColumnIndex("ble_index_correction_poll_discard")));
        config.setBleIndexCorrectionPollSize(c.getInt(c.getColumnIndex("ble_index_correction_poll_size")));
        config.setBleIndexCorrectionAcceptableDiscrepancy(c.getInt(c.getColumnIndex("ble_index_correction_acceptable_discrepancy")));
        config.setBleTransmissionAutoSendMeasCount(c.getInt(c.getColumnIndex("ble_transmission_auto_send_meas_count")));
        return config;
    }

    /**
     * Builds one entry for each column in the projection of retrieveConfiguration. A new Config
     * field needs a put here, a name in that array and a setter call in hydrate, or it is lost
     * after a save and reload.
     */
    private ContentValues getContentValues(Config config) throws NullPointerException {
        ContentValues values = new ContentValues();
        // A fixed _id of 1 makes replace always target the same row.
        values.put("_id", 1);
        values.put("stationary_radius", config.getStationaryRadius());
        values.put("distance_filter", config.getDistanceFilter());
        values.put("desired_accuracy", config.getDesiredAccuracy());
        // Booleans are stored as 1 or 0 to match the == 1 test in hydrate. For example, debugging
        // true is written as 1 and read back as true.
        values.put("debugging", config.isDebugging() ? 1 : 0);
        values.put("notification_title", config.getNotificationTitle());
        values.put("notification_text", config.getNotificationText());
        values.put("notification_icon_small", config.getSmallNotificationIcon());
        values.put("notification_icon_large", config.getLargeNotificationIcon());
        values.put("notification_icon_color", config.getNotificationIconColor());
        values.put("stop_terminate", config.getStopOnTerminate() ? 1 : 0);
        values.put("stop_still", config.getStopOnStillActivity() ? 1 : 0);
        values.put("start_boot", config.getStartOnBoot() ? 1 : 0);
        values.put("start_foreground", config.getStartForeground() ? 1 : 0);
        // The location provider is saved under service_provider, the same column that hydrate
        // reads for setLocationProvider.
        values.put("service_provider", config.getLocationProvider());
        values.put("motion_provider", config.getMotionProvider());
        values.put("ble_provider", config.getBleProvider());
        values.put("interval", config.getInterval());
        values.put("fastest_interval", config.getFastestInterval());
        values.put("activities_interval", config.getActivitiesInterval());
        values.put("gyro_interval", config.getGyroInterval());
        values.put("accelerometer_interval", config.getAccelerometerInterval());
        values.put("motion_data_scope", config.getMotionDataScope());
        values.put("motion_event_interval", config.getMotionEventInterval());
        values.put("motion_persist_batch_size", config.getMotionPersistBatchSize());
        values.put("max_locations", config.getMaxLocations());
        values.put("max_motions", config.getMaxMotions());
        values.put("ble_main_uuid", config.getBleMainPeripheralUuid());
        values.put("ble_secondary_uuid", config.getBleSecondaryPeripheralUuid());
        values.put("max_bledata", config.getMaxBleData());
        values.put("bledata_persist_batch_size", config.getBleDataPersistBatchSize());
        values.put("bledata_event_interval", config.getBleDataEventInterval());
        values.put("gait_event_interval", config.getGaitEventInterval());
        values.put("ble_index_sync_enable", config.getBleIndexSyncEnable());
        values.put("ble_index_sync_poll_discard", config.getBleIndexSyncPollDiscard());
        values.put("ble_index_sync_poll_size", config.getBleIndexSyncPollSize());
        values.put("ble_index_sync_index_notification_interval", config.getBleIndexSyncIndexNotificationInterval());
        values.put("ble_index_sync_watchdog_timeout_multiplier", config.getBleIndexSyncWatchdogTimeoutMultiplier());
        values.put("ble_index_correction_enable", config.getBleIndexCorrectionEnable());
        values.put("ble_index_correction_poll_discard", config.getBleIndexCorrectionPollDiscard());
        values.put("ble_index_correction_poll_size", config.getBleIndexCorrectionPollSize());
        values.put("ble_index_correction_acceptable_discrepancy", config.getBleIndexCorrectionAcceptableDiscrepancy());
        values.put("ble_transmission_auto_send_meas_count", config.getBleTransmissionAutoSendMeasCount());
        return values;
    }
}
