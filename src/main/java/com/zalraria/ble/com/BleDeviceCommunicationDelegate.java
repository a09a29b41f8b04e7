/*
 * Gives a Command access to its communicator's context, GATT handle, connection state and shared
 * callback.
 */
package com.zalraria.ble.com;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public interface BleDeviceCommunicationDelegate {
    BluetoothGatt getDevice();
    void setDevice(BluetoothGatt device);
    boolean isConnected();
    Context getContext();
    BleDeviceCommunication.BleCallback getBleCallback();
}
