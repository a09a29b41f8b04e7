/*
 * Wraps a BLE scan result, keeping the scanned device and its advertisement record. fromScanResult
 * returns null when the result, its record or its device is missing, so the getters can use these
 * fields directly.
 */
package com.zalraria.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.zalraria.ble.legacy.BleDataParser;

public class BleDeviceResult {
    public ScanRecord record;

    private ScanResult scanResult;
    private BluetoothDevice device;

    public static BleDeviceResult fromScanResult(ScanResult scanResult) {
        if (scanResult == null) {
            return null;
        }
        ScanRecord record = scanResult.getScanRecord();
        BluetoothDevice device = scanResult.getDevice();
        if (record == null || device == null) {
            return null;
        }
        return new BleDeviceResult(scanResult, record, device);
    }

    private BleDeviceResult(ScanResult scanResult, ScanRecord record, BluetoothDevice device) {
        this.scanResult = scanResult;
        this.record = record;
        this.device = device;
    }

    public String getAddress() {
        return this.device.getAddress();
    }

    public String getType() {
        // The type always comes from the fixed byte 1, whatever the scan data holds.
        return BleDataParser.getPeripheralTypeForAsyncDynamicEvent((byte) 1);
    }

    public int getRssi() {
        return this.scanResult.getRssi();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean canConnect() {
        // Every wrapped result reports that it can connect.
        return true;
    }
}
