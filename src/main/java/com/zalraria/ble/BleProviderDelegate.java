/*
 * Callbacks through which a BLE provider reports errors, device status changes, raw sample
 * batches, processed samples and training session status, and looks up system services by name.
 */
package com.zalraria.ble;

import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.react.PluginException;

public interface BleProviderDelegate {
    void onError(PluginException exception);

    void onBleDeviceStatusChange(String deviceUuid, BleDeviceStatus status);

    void onBleDataSamples(BackgroundBleDataSample[] samples);

    void onBleProcessedDataSample(BackgroundBleProcessedDataSample dataSample);

    void onTrainingSessionStatusChange(int status, String message);

    Object getSystemService(String name);
}
