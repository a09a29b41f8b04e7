/*
 * Callback contract for receiving each processed BLE data sample.
 */
package com.zalraria.ble;

import com.zalraria.ble.data.BackgroundBleProcessedDataSample;

public interface BleProcessedDataDelegate {
    void onProcessedSample(BackgroundBleProcessedDataSample dataSample);
}
