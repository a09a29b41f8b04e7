/*
 * Converts between the options object React passes in and a Config, in both directions. fromMap
 * reads the JS map key by key into a fresh Config through typed JSONObject getters, while toMap
 * reads every getter back into a new WritableMap under the same keys and in the same order. toMap
 * routes each value through put, which picks the writable type from the value's runtime class. A
 * config read by fromMap and written back by toMap keeps its key names, though numbers may change
 * form on the way.
 */
package com.zalraria.react;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.zalraria.worker.Config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the options JS passes to a Config and back. The keys are named as Config's fields; fromMap
 * sets only the keys present, so the result can be merged over the stored config.
 */
public class ConfigMapper {

    /**
     * Each present key is read with the getter matching its setter's type and set at once, so a
     * value of the wrong type throws JSONException at that key and no Config is returned; keys not
     * listed here are ignored without error.
     */
    public static Config fromMap(ReadableMap map) throws JSONException {
        // toHashMap turns the bridge map into plain Java maps, lists and boxed values, and
        // wrapping it in a JSONObject gives the has check and the coercing typed getters used
        // below.
        JSONObject options = new JSONObject(map.toHashMap());
        Config config = new Config();
        // stationaryRadius is the only key read with getDouble, so it is the only numeric option
        // whose fraction survives.
        if (options.has("stationaryRadius")) config.setStationaryRadius(options.getDouble("stationaryRadius"));
        // JS numbers reach toHashMap as doubles, and getInt keeps only the integer part: a
        // distanceFilter of 10.7 becomes 10. The same holds for every getInt below.
        if (options.has("distanceFilter")) config.setDistanceFilter(options.getInt("distanceFilter"));
        if (options.has("desiredAccuracy")) config.setDesiredAccuracy(options.getInt("desiredAccuracy"));
        // The JS key is debug while the setter is setDebugging, and the icon keys below likewise
        // differ in word order from their setters, so a rename must keep the JS names as they are.
        if (options.has("debug")) config.setDebugging(options.getBoolean("debug"));
        if (options.has("notificationTitle")) config.setNotificationTitle(options.getString("notificationTitle"));
        if (options.has("notificationText")) config.setNotificationText(options.getString("notificationText"));
        if (options.has("notificationIconLarge")) config.setLargeNotificationIcon(options.getString("notificationIconLarge"));
        if (options.has("notificationIconSmall")) config.setSmallNotificationIcon(options.getString("notificationIconSmall"));
        if (options.has("notificationIconColor")) config.setNotificationIconColor(options.getString("notificationIconColor"));
        if (options.has("stopOnTerminate")) config.setStopOnTerminate(options.getBoolean("stopOnTerminate"));
        if (options.has("startOnBoot")) config.setStartOnBoot(options.getBoolean("startOnBoot"));
        if (options.has("startForeground")) config.setStartForeground(options.getBoolean("startForeground"));
        if (options.has("locationProvider")) config.setLocationProvider(options.getInt("locationProvider"));
        if (options.has("motionProvider")) config.setMotionProvider(options.getInt("motionProvider"));
        if (options.has("bleProvider")) config.setBleProvider(options.getInt("bleProvider"));
        if (options.has("interval")) config.setInterval(options.getInt("interval"));
        if (options.has("fastestInterval")) config.setFastestInterval(options.getInt("fastestInterval"));
        if (options.has("activitiesInterval")) config.setActivitiesInterval(options.getInt("activitiesInterval"));
        if (options.has("stopOnStillActivity")) config.setStopOnStillActivity(options.getBoolean("stopOnStillActivity"));
        if (options.has("gyroInterval")) config.setGyroInterval(options.getInt("gyroInterval"));
        if (options.has("accelerometerInterval")) config.setAccelerometerInterval(options.getInt("accelerometerInterval"));
        // Read as a string, like the notification texts, the icon names and the peripheral UUIDs.
        if (options.has("motionDataScope")) config.setMotionDataScope(options.getString("motionDataScope"));
        if (options.has("motionEventInterval")) config.setMotionEventInterval(options.getInt("motionEventInterval"));
        if (options.has("motionPersistBatchSize")) config.setMotionPersistBatchSize(options.getInt("motionPersistBatchSize"));
        if (options.has("maxLocations")) config.setMaxLocations(options.getInt("maxLocations"));
        if (options.has("maxMotions")) config.setMaxMotions(options.getInt("maxMotions"));
        if (options.has("bleMainPeripheralUuid")) config.setBleMainPeripheralUuid(options.getString("bleMainPeripheralUuid"));
        if (options.has("bleSecondaryPeripheralUuid")) config.setBleSecondaryPeripheralUuid(options.getString("bleSecondaryPeripheralUuid"));
        if (options.has("maxBleData")) config.setMaxBleData(options.getInt("maxBleData"));
        if (options.has("bleDataPersistBatchSize")) config.setBleDataPersistBatchSize(options.getInt("bleDataPersistBatchSize"));
        if (options.has("bleDataEventInterval")) config.setBleDataEventInterval(options.getInt("bleDataEventInterval"));
        if (options.has("gaitEventInterval")) config.setGaitEventInterval(options.getInt("gaitEventInterval"));
        if (options.has("bleIndexSyncEnable")) config.setBleIndexSyncEnable(options.getBoolean("bleIndexSyncEnable"));
        if (options.has("bleIndexSyncPollDiscard")) config.setBleIndexSyncPollDiscard(options.getInt("bleIndexSyncPollDiscard"));
        if (options.has("bleIndexSyncPollSize")) config.setBleIndexSyncPollSize(options.getInt("bleIndexSyncPollSize"));
        if (options.has("bleIndexSyncIndexNotificationInterval")) config.setBleIndexSyncIndexNotificationInterval(options.getInt("bleIndexSyncIndexNotificationInterval"));
        if (options.has("bleIndexSyncWatchdogTimeoutMultiplier")) config.setBleIndexSyncWatchdogTimeoutMultiplier(options.getInt("bleIndexSyncWatchdogTimeoutMultiplier"));
        if (options.has("bleIndexCorrectionEnable")) config.setBleIndexCorrectionEnable(options.getBoolean("bleIndexCorrectionEnable"));
        if (options.has("bleIndexCorrectionPollDiscard")) config.setBleIndexCorrectionPollDiscard(options.getInt("bleIndexCorrectionPollDiscard"));
        if (options.has("bleIndexCorrectionPollSize")) config.setBleIndexCorrectionPollSize(options.getInt("bleIndexCorrectionPollSize"));
        if (options.has("bleIndexCorrectionAcceptableDiscrepancy")) config.setBleIndexCorrectionAcceptableDiscrepancy(options.getInt("bleIndexCorrectionAcceptableDiscrepancy"));
        if (options.has("bleTransmissionAutoSendMeasCount")) config.setBleTransmissionAutoSendMeasCount(options.getInt("bleTransmissionAutoSendMeasCount"));
        // Only keys present in the map have been set; every other field keeps what a new Config
        // gives it.
        return config;
    }

    /**
     * Writes every field that fromMap can set, so the JS side receives the full key set whether or
     * not each field holds a value.
     */
    public static WritableMap toMap(Config config) {
        WritableMap out = Arguments.createMap();
        put(out, "stationaryRadius", config.getStationaryRadius());
        put(out, "distanceFilter", config.getDistanceFilter());
        put(out, "desiredAccuracy", config.getDesiredAccuracy());
        put(out, "debug", config.isDebugging());
        put(out, "notificationTitle", config.getNotificationTitle());
        put(out, "notificationText", config.getNotificationText());
        put(out, "notificationIconLarge", config.getLargeNotificationIcon());
        put(out, "notificationIconSmall", config.getSmallNotificationIcon());
        put(out, "notificationIconColor", config.getNotificationIconColor());
        put(out, "stopOnTerminate", config.getStopOnTerminate());
        put(out, "startOnBoot", config.getStartOnBoot());
        put(out, "startForeground", config.getStartForeground());
        put(out, "locationProvider", config.getLocationProvider());
        put(out, "motionProvider", config.getMotionProvider());
        put(out, "bleProvider", config.getBleProvider());
        put(out, "interval", config.getInterval());
        put(out, "fastestInterval", config.getFastestInterval());
        put(out, "activitiesInterval", config.getActivitiesInterval());
        put(out, "stopOnStillActivity", config.getStopOnStillActivity());
        put(out, "gyroInterval", config.getGyroInterval());
        put(out, "accelerometerInterval", config.getAccelerometerInterval());
        put(out, "motionDataScope", config.getMotionDataScope());
        put(out, "motionEventInterval", config.getMotionEventInterval());
        put(out, "motionPersistBatchSize", config.getMotionPersistBatchSize());
        put(out, "maxLocations", config.getMaxLocations());
        put(out, "maxMotions", config.getMaxMotions());
        put(out, "bleMainPeripheralUuid", config.getBleMainPeripheralUuid());
        put(out, "bleSecondaryPeripheralUuid", config.getBleSecondaryPeripheralUuid());
        put(out, "maxBleData", config.getMaxBleData());
        put(out, "bleDataPersistBatchSize", config.getBleDataPersistBatchSize());
        put(out, "bleDataEventInterval", config.getBleDataEventInterval());
        put(out, "gaitEventInterval", config.getGaitEventInterval());
        put(out, "bleIndexSyncEnable", config.getBleIndexSyncEnable());
        put(out, "bleIndexSyncPollDiscard", config.getBleIndexSyncPollDiscard());
        put(out, "bleIndexSyncPollSize", config.getBleIndexSyncPollSize());
        put(out, "bleIndexSyncIndexNotificationInterval", config.getBleIndexSyncIndexNotificationInterval());
        put(out, "bleIndexSyncWatchdogTimeoutMultiplier", config.getBleIndexSyncWatchdogTimeoutMultiplier());
        put(out, "bleIndexCorrectionEnable", config.getBleIndexCorrectionEnable());
        put(out, "bleIndexCorrectionPollDiscard", config.getBleIndexCorrectionPollDiscard());
        put(out, "bleIndexCorrectionPollSize", config.getBleIndexCorrectionPollSize());
        put(out, "bleIndexCorrectionAcceptableDiscrepancy", config.getBleIndexCorrectionAcceptableDiscrepancy());
        put(out, "bleTransmissionAutoSendMeasCount", config.getBleTransmissionAutoSendMeasCount());
        return out;
    }

    /**
     * Picks the writable type from the runtime class of the boxed value, so primitive getter
     * results arrive autoboxed; the order of the checks decides which branch a value takes.
     */
    private static void put(WritableMap out, String key, Object value) {
        // A null getter result is written as an explicit null, so the key is present in JS with
        // value null rather than missing.
        if (value == null) {
            out.putNull(key);
        } else if (value instanceof Boolean) {
            out.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            out.putInt(key, (Integer) value);
        } else if (value instanceof Number) {
            out.putDouble(key, ((Number) value).doubleValue());
        } else {
            out.putString(key, value.toString());
        }
    }
}
