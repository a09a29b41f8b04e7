/*
 * Receives the events of a BLE sensor link: attribute maps, indexed force readings, index and
 * follower-state reports, status changes, and the three kinds of connect or disconnect notice,
 * keyed by device address where one is passed.
 */
package com.zalraria.ble;

import com.zalraria.ble.data.BleDeviceStatus;

import java.util.HashMap;

public interface BleDataDelegate {
    void attributesUpdated(String deviceAddress, HashMap<String, Integer> attributes);

    void sensorDataReceived(long readingIndex, long timestamp, int[] readingData);
    void sensorIndexReceived(long timestamp, long currentIndex);
    void followerStateReceived(long timestamp, int currentState);

    void onStatusChange(String deviceAddress, BleDeviceStatus status);

    void connected(String deviceAddress);

    void disconnected(String deviceAddress);

    void disconnectedUnexpectedly(String deviceAddress);
}
