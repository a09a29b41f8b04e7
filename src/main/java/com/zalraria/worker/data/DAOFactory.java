/*
 * Chooses the storage implementation for each kind of persisted data. Each static method builds a
 * new SQLite-backed DAO for the given context and returns it as its interface type. Callers
 * therefore depend only on the interfaces.
 */
package com.zalraria.worker.data;

import android.content.Context;

import com.zalraria.ble.data.BleDataDAO;
import com.zalraria.ble.data.BleProcessedDataDAO;
import com.zalraria.ble.data.sqlite.SQLiteBleDataDAO;
import com.zalraria.ble.data.sqlite.SQLiteBleProcessedDataDAO;
import com.zalraria.motion.data.GaitMotionDAO;
import com.zalraria.motion.data.MotionDAO;
import com.zalraria.motion.data.sqlite.SQLiteGaitMotionDAO;
import com.zalraria.motion.data.sqlite.SQLiteMotionDAO;
import com.zalraria.worker.data.sqlite.SQLiteConfigurationDAO;
import com.marianhello.bgloc.data.LocationDAO;
import com.marianhello.bgloc.data.sqlite.SQLiteLocationDAO;

/**
 * Holds no state, and each call returns a fresh DAO, so two calls never share an instance.
 */
public abstract class DAOFactory {
    public static MotionDAO createMotionDAO(Context context) {
        return new SQLiteMotionDAO(context);
    }

    public static GaitMotionDAO createGaitMotionDAO(Context context) {
        return new SQLiteGaitMotionDAO(context);
    }

    public static BleDataDAO createBleDataDAO(Context context) {
        return new SQLiteBleDataDAO(context);
    }

    public static BleProcessedDataDAO createBleProcessedDataDAO(Context context) {
        return new SQLiteBleProcessedDataDAO(context);
    }

    public static LocationDAO createLocationDAO(Context context) {
        return new SQLiteLocationDAO(context);
    }

    /**
     * The DAO returned here opens a writable database in its constructor, so the call itself
     * touches the database.
     */
    public static ConfigurationDAO createConfigurationDAO(Context context) {
        return new SQLiteConfigurationDAO(context);
    }
}
