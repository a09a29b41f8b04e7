/*
 * Defines the callbacks through which the plugin reports location, activity, motion, gait and BLE
 * results, errors, and authorization or service status changes to an implementer. sendEvent also
 * lets callers emit any named event with arbitrary parameters.
 */
package com.zalraria.react;

import com.zalraria.ble.BleDeviceResult;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.marianhello.bgloc.data.BackgroundActivity;
import com.marianhello.bgloc.data.BackgroundLocation;

public interface PluginDelegate {
    void onLocationChanged(BackgroundLocation location);
    void onError(PluginException error);
    void onAuthorizationChanged(int status, boolean alwaysAuthorization);
    void onServiceStatusChanged(int status);
    void onStationaryChanged(BackgroundLocation location);
    void onActivityChanged(BackgroundActivity activity);
    void onMotionChanged(BackgroundMotion motion);
    void onGaitMotionChanged(BackgroundGaitMotion motion);
    void onBleDataSampleReceived (BackgroundBleDataSample[] samples);
    void onBleProcessedDataSampleReceived (BackgroundBleProcessedDataSample sample);
    void onDeviceResult(BleDeviceResult result);
    /**
     * Status changes are keyed by session id, so an implementer can tell apart several BLE
     * sessions.
     */
    void onBleDeviceStatusChange(String sessionId, BleDeviceStatus status);
    void onTrainingSessionStatusChange(int level, String resultString);
    void sendEvent(final String eventName, final Object params);
}
