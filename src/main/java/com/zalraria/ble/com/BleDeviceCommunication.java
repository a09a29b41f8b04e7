/*
 * Runs Bluetooth GATT work through one active Command at a time. exec makes a command current,
 * cancelling any earlier one, and returns its Flowable cut to one item; when that item or an error
 * arrives, the slot is cleared. The inner BleCallback records the connection state, calls the
 * protected handle hooks that subclasses override, and then forwards each event to the current
 * command. Commands get this object as their delegate, and use it to reach the context, the stored
 * GATT handle, the connection state and the shared callback.
 */
package com.zalraria.ble.com;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zalraria.ble.com.commands.Command;
import com.marianhello.logging.LoggerManager;

import io.reactivex.rxjava3.core.Flowable;

import org.slf4j.Logger;

public class BleDeviceCommunication implements BleDeviceCommunicationDelegate {
    private final Context context;
    /**
     * The one command that receives GATT events; null when idle. Both exec and the callbacks read
     * and replace it.
     */
    private Command currentCmd = null;
    private BluetoothGatt connectedDevice;
    /**
     * One callback instance for the object's lifetime, so every connection made with it reports
     * through the same hooks.
     */
    private BleCallback bleCallback = new BleCallback();
    private Logger logger;
    /**
     * Raw BluetoothProfile state from the latest onConnectionStateChange. It stays 0 until the
     * first event arrives.
     */
    private int connectionState;

    public BleDeviceCommunication(Context context) {
        logger = LoggerManager.getLogger(BleDeviceCommunication.class);
        logger.debug("Creating BleDeviceCommunication");
        this.context = context;
    }

    /**
     * Callers get back the command's Flowable. Subscribers see at most its first item, because
     * take(1) completes the stream right after it.
     */
    public Flowable exec(final Command cmd) {
        // Only one command may be current, so any earlier command is cancelled before it is
        // replaced.
        if (currentCmd != null) {
            logger.warn("Canceling {}, new cmd: {}", currentCmd, cmd);
            currentCmd.cancel();
        }
        logger.trace("SET CMD");
        currentCmd = cmd;
        cmd.setDelegate(this);
        return cmd.getFlowable().take(1).doOnNext(o -> {
            // The slot is cleared only if it still holds this command. If a later exec has already
            // installed another command, that newer command stays current.
            if (this.currentCmd == cmd) {
                this.currentCmd = null;
            }
            logger.trace("UNSET CMD: {}" , cmd);
        })
        .doOnError(o -> {
            if (this.currentCmd == cmd) {
                this.currentCmd = null;
            }
            logger.trace("UNSET CMD ERR: {}, {}" , cmd, o);
        });
    }

    /**
     * Cancels the current command but keeps the reference. The GATT handle is not closed here.
     */
    public void destroy() {
        if (currentCmd != null) {
            logger.warn("Canceling {} on destroy", currentCmd);
            currentCmd.cancel();
        }
    }

    @Override
    public BluetoothGatt getDevice() {
        return connectedDevice;
    }

    @Override
    public void setDevice(BluetoothGatt device) {
        this.connectedDevice = device;
    }

    @Override
    public boolean isConnected() {
        // True only when the most recent connection event reported STATE_CONNECTED. Before any
        // event has arrived it is false.
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public BleCallback getBleCallback() {
        return bleCallback;
    }

    public class BleCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            logger.trace("[{}] onConnectionStateChange {} {}, cmd: {}", gatt.getDevice().getAddress(), status, newState, currentCmd);
            // The state is stored before the hook and the command run, so isConnected already
            // reflects newState inside both.
            connectionState = newState;
            handleConnectionStateChange(gatt, status, newState);
            if (currentCmd != null)
                currentCmd.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            logger.trace("onMtuChanged, mtu: {}, success: {}, cmd: {}", mtu, status == BluetoothGatt.GATT_SUCCESS, currentCmd);
            handleMtuChanged(gatt, mtu, status);
            if (currentCmd != null)
                currentCmd.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            logger.trace("[{}] onServicesDiscovered {}, cmd: {}", gatt.getDevice().getAddress(), status, currentCmd);
            // Service discovery, characteristic read, characteristic write and descriptor write
            // have no subclass hook and go straight to the command.
            if (currentCmd != null)
                currentCmd.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            logger.trace("[{}] onCharacteristicChanged, cmd: {}", gatt.getDevice().getAddress(), currentCmd);
            handleCharacteristicChanged(gatt, characteristic);
            if (currentCmd != null)
                currentCmd.onCharacteristicChanged(gatt, characteristic);
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            logger.trace("[{}] onCharacteristicRead {}, cmd: {}", gatt.getDevice().getAddress(), status, currentCmd);
            if (currentCmd != null)
                currentCmd.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            logger.trace("[{}] onCharacteristicWrite {}, cmd: {}", gatt.getDevice().getAddress(), status, currentCmd);
            if (currentCmd != null)
                currentCmd.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            logger.trace("[{}] onDescriptorWrite {}, cmd: {}", gatt.getDevice().getAddress(), status, currentCmd);
            if (currentCmd != null)
                currentCmd.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            logger.trace("[{}] onPhyUpdate {} {} {}, cmd: {}", gatt.getDevice().getAddress(), txPhy, rxPhy, status, currentCmd);
            handlePhyUpdate(gatt, txPhy, rxPhy, status);
            if (currentCmd != null)
                currentCmd.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            logger.trace("[{}] onPhyRead {} {} {}, cmd: {}", gatt.getDevice().getAddress(), txPhy, rxPhy, status, currentCmd);
            handlePhyRead(gatt, txPhy, rxPhy, status);
            if (currentCmd != null)
                currentCmd.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            logger.trace("[{}] onReadRemoteRssi {} {}, cmd: {}", gatt.getDevice().getAddress(), rssi, status, currentCmd);
            handleReadRemoteRssi(gatt, rssi, status);
            if (currentCmd != null)
                currentCmd.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            // The raw values are converted to the units the Bluetooth specification uses: interval
            // counts 1.25 ms steps and timeout counts 10 ms steps. An interval of 24 logs 30.0 ms
            // and a timeout of 500 logs 5000 ms. This event is only logged and is not forwarded to
            // the command.
            logger.trace("[{}] onConnectionUpdated, interval: {}ms, latency: {}events, timeout: {}ms, success: {}", gatt.getDevice().getAddress(), interval * 1.25, latency, timeout * 10, status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * The handle hooks are empty here and run on the GATT callback thread before the current
     * command sees the same event.
     */
    protected void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {}

    protected void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {}

    protected void handleMtuChanged(BluetoothGatt gatt, int mtu, int status){}

    protected void handlePhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status){}

    protected void handlePhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status){}

    protected void handleReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){}
}
