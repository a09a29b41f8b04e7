/*
 * Specialises the communicator for one device type. Connection, MTU, PHY and RSSI events update
 * one reused BleDeviceStatus, which is then reported to a BleDataDelegate. Notifications from the
 * service matching Constants.IPOS_RPS_SERVICE_UUID are decoded into follower state, sensor index
 * or force samples. The parser is chosen by characteristic UUID, and for the data characteristic
 * also by payload length.
 */
package com.zalraria.ble.com;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zalraria.ble.BleDataDelegate;
import com.zalraria.ble.com.commands.reins.Constants;
import com.zalraria.ble.data.BleDeviceStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReinsBleDeviceCommunication extends BleDeviceCommunication {

    private BleDataDelegate delegate;
    /**
     * The same instance is updated and passed to onStatusChange each time, so it carries the
     * latest MTU, PHY and RSSI together with the status.
     */
    private BleDeviceStatus lastStatus = new BleDeviceStatus();
    /**
     * Starts at 0, which equals BluetoothProfile.STATE_DISCONNECTED, so a first disconnect is not
     * reported as unexpected.
     */
    private int lastConnectionState = 0;

    public ReinsBleDeviceCommunication(Context context, BleDataDelegate delegate) {
        super(context);
        this.delegate = delegate;
    }

    @Override
    protected void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.handleConnectionStateChange(gatt, status, newState);

        // Known states are then replaced with the BleDeviceStatus codes: 1 connecting, 2 connected, 3
        // disconnecting, 4 disconnected. Any other state keeps its raw value.
        lastStatus.setStatus(newState);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            delegate.connected(gatt.getDevice().getAddress());
            lastStatus.setStatus(BleDeviceStatus.STATUS_CONNECTED);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            delegate.disconnected(gatt.getDevice().getAddress());
            // A disconnect counts as unexpected only when the previous event was CONNECTED and
            // there was no DISCONNECTING in between. For example, CONNECTED to DISCONNECTED fires
            // it, while CONNECTED to DISCONNECTING to DISCONNECTED does not.
            if (lastConnectionState == BluetoothProfile.STATE_CONNECTED) {
                delegate.disconnectedUnexpectedly(gatt.getDevice().getAddress());
            }
            lastStatus.setStatus(BleDeviceStatus.STATUS_DISCONNECTED);
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            lastStatus.setStatus(BleDeviceStatus.STATUS_CONNECTING);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            lastStatus.setStatus(BleDeviceStatus.STATUS_DISCONNECTING);
        }


        // The state is saved only after the checks above, so those checks compare against the
        // previous event.
        lastConnectionState = newState;
        delegate.onStatusChange(gatt.getDevice().getAddress(), lastStatus);
    }

    @Override
    protected void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The time is taken on receipt, before parsing, and becomes the timestamp of every value
        // decoded from this notification.
        Long timestamp = System.currentTimeMillis();
        byte[] data = characteristic.getValue();

        // A notification with no value is dropped without reaching the delegate.
        if (data != null) {
            parseMessage(gatt.getDevice(),
                    characteristic.getService().getUuid().toString(),
                    characteristic.getUuid().toString(),
                    timestamp,
                    data);
        }
    }

    @Override
    protected void handleMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.handleMtuChanged(gatt, mtu, status);
        lastStatus.setMtu(mtu);
        delegate.onStatusChange(gatt.getDevice().getAddress(), lastStatus);
    }

    @Override
    protected void handlePhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.handlePhyUpdate(gatt, txPhy, rxPhy, status);
        lastStatus.setPhy(txPhy, rxPhy);
        delegate.onStatusChange(gatt.getDevice().getAddress(), lastStatus);
    }

    @Override
    protected void handlePhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.handlePhyRead(gatt, txPhy, rxPhy, status);
        lastStatus.setPhy(txPhy, rxPhy);
        delegate.onStatusChange(gatt.getDevice().getAddress(), lastStatus);
    }

    @Override
    protected void handleReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.handleReadRemoteRssi(gatt, rssi, status);
        lastStatus.setRssi(rssi);
        delegate.onStatusChange(gatt.getDevice().getAddress(), lastStatus);
    }

    private void parseMessage(BluetoothDevice device, String serviceUuid, String characteristicUuid, Long timestamp, byte[] data) {

        // UUIDs are compared as lower-cased strings. Notifications from any other service or
        // characteristic are ignored.
        if (serviceUuid.toLowerCase().equals(Constants.IPOS_RPS_SERVICE_UUID.toString().toLowerCase())) {
            if (characteristicUuid.toLowerCase().equals(Constants.CHARACTERISTIC_DATA_UUID.toString().toLowerCase())) {
                parseData(timestamp, data);
            } else if (characteristicUuid.toLowerCase().equals(Constants.CHARACTERISTIC_INDEX_UUID.toString().toLowerCase())) {
                parseIndex(timestamp, data);
            } else if (characteristicUuid.toLowerCase().equals(Constants.CHARACTERISTIC_FOLLOWER_STATE_UUID.toString().toLowerCase())) {
                parseFollowerState(timestamp, data);
            }
        }
    }

    private void parseFollowerState(long timestamp, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Only the first byte is read, and any bytes after it are ignored.
        byte state = buffer.get(0);
        delegate.followerStateReceived(timestamp, state);
    }

    private void parseIndex(long timestamp, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the first eight bytes as a little-endian long, so the payload needs at least eight
        // bytes.
        long index = buffer.getLong();
        delegate.sensorIndexReceived(timestamp, index);
    }

    private void parseData(long timestamp, byte[] data) {
        // A payload of exactly two bytes takes the calibration path. Any other length is read as
        // force data.
        if (data.length == 2) {
            // offset calibration status
            parseOffsetCalibrationStatus(data);
        } else {
            parseForceData(timestamp, data);
        }
    }

    private void parseForceData(long timestamp, byte[] data) {
        // The layout is an 8-byte little-endian index followed by signed 16-bit samples. Each
        // sample is multiplied by 10.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long index = buffer.getLong(0);
        // For example, a 14-byte payload gives (14 - 8) / 2 = 3 forces, read at offsets 8, 10 and
        // 12. With an odd length such as 13, the last byte is ignored.
        int[] forces = new int[(data.length - 8) / 2];

        for (int i = 8; i < data.length - 1; i = i + 2) {
            forces[(i - 8) / 2] = buffer.getShort(i) * 10;
        }
        delegate.sensorDataReceived(index, timestamp, forces);
    }

    private void parseOffsetCalibrationStatus(byte[] data) {
    }
}
