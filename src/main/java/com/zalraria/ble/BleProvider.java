/*
 * A worker Provider whose BLE events go to a delegate that callers set.
 */
package com.zalraria.ble;

import com.zalraria.worker.Provider;

public interface BleProvider extends Provider {
    void setDelegate(BleProviderDelegate delegate);
}
