/*
 * Creates a new BleProvider for a Config provider id on each call. An unknown id throws
 * IllegalArgumentException.
 */
package com.zalraria.ble;

import android.content.Context;

import com.zalraria.ble.legacy.RawBleProvider;
import com.zalraria.worker.Config;

public class BleProviderFactory {
    private Context mContext;

    public BleProviderFactory(Context context) {
        mContext = context;
    }

    public BleProvider getInstance(Integer providerId) {
        // Switching on the Integer unboxes it, so a null id throws NullPointerException before any
        // case is checked.
        switch (providerId) {
            case Config.BLE_TRAINING_PROVIDER:
                return new TrainingBleProvider(mContext);
            case Config.BLE_DISABLED:
                return new DisabledBleProvider(mContext);
            case Config.BLE_RAW_PROVIDER:
                return new RawBleProvider(mContext);
            default:
                throw new IllegalArgumentException("Provider not found");
        }
    }
}
