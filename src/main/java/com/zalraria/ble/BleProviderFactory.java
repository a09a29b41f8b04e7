package com.zalraria.ble;

import android.content.Context;

import com.zalraria.ble.legacy.RawBleProvider;

public class BleProviderFactory {
    private Context mContext;

    public BleProviderFactory(Context context) {
        mContext = context;
    }

    /**
     * Each call returns a new provider. Unknown ids throw IllegalArgumentException, and a null id
     * throws NullPointerException on unboxing.
     */
    public BleProvider getInstance(Integer providerId) {
        switch (providerId) {
            case 1:
                return new TrainingBleProvider(mContext);
            case -1:
                return new DisabledBleProvider(mContext);
            case 0:
                return new RawBleProvider(mContext);
            default:
                throw new IllegalArgumentException("Provider not found");
        }
    }
}
