/*
 * Opens a GATT connection and takes it through service discovery and an MTU request, finishing
 * with true once the MTU callback arrives. execute starts the connection and hands the handle to
 * the delegate. The connection-state, services and MTU callbacks then advance each step in turn. A
 * disconnect or a failed discovery ends the command with an error.
 */
package com.zalraria.ble.com.commands;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Build;

import com.marianhello.logging.LoggerManager;

import io.reactivex.rxjava3.core.Flowable;

import java.util.concurrent.TimeUnit;

public class Connect extends Command<Boolean> {
    private BluetoothDevice device;
    /**
     * Requested in onServicesDiscovered; the peer may agree on a smaller value.
     */
    private int mtu = 512;
    /**
     * While false, a failed MTU request still finishes the command successfully.
     */
    private boolean failOnMtu = false;

    public Connect(BluetoothDevice device) {
        this.logger = LoggerManager.getLogger(Connect.class);

        this.device = device;
    }

    @Override
    public Flowable<Boolean> getFlowable() {
        // A 7.5 s timeout bounds the whole sequence; on timeout or any other error the handle
        // stored in the delegate is disconnected.
        return super.getFlowable()
                .timeout(7500, TimeUnit.MILLISECONDS)
                .doOnError((e) -> {
                    if (delegate.getDevice() != null) {
                        delegate.getDevice().disconnect();
                    }
                });
    }

    @Override
    public void execute() {
        logger.debug("execute");

        // An existing connection counts as success without reconnecting.
        if (this.delegate.isConnected()) {
            finish(true);
            return;
        }

        BluetoothGatt gatt;

        // API 26 and later also request the LE 1M and 2M PHYs, API 23 to 25 force LE transport,
        // and older releases use the plain overload; in every case callbacks are delivered to
        // delegate.getBleCallback().
        if (Build.VERSION.SDK_INT >= 26) {
            logger.debug("gatt = device.connectGatt(autoConnect = false, TRANSPORT_LE, PHY_LE_CODED)");
            gatt = this.device.connectGatt(this.delegate.getContext(), false, this.delegate.getBleCallback(), BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK);
        } else if (Build.VERSION.SDK_INT >= 23) {
            logger.debug("gatt = device.connectGatt(autoConnect = false, TRANSPORT_LE)");
            gatt = this.device.connectGatt(this.delegate.getContext(), false, this.delegate.getBleCallback(), BluetoothDevice.TRANSPORT_LE);
        } else {
            logger.debug("gatt = device.connectGatt(autoConnect = false)");
            gatt = this.device.connectGatt(this.delegate.getContext(), false, this.delegate.getBleCallback());
        }

        delegate.setDevice(gatt);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (!isActive()) return;

        if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            logger.debug("onConnectionStateChange; discoverServices");
            // Discovery must finish before the MTU step; its result arrives in
            // onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            this.error(new CommandExecutionFailure("Failed to connect"));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (!isActive()) return;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            gatt.requestMtu(this.mtu);
        } else {
            logger.warn("onServicesDiscovered received: " + status);
            this.error(new CommandExecutionFailure("Failed to get services"));
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (!isActive()) return;

        if (status != BluetoothGatt.GATT_SUCCESS && this.failOnMtu) {
            this.error(new CommandExecutionFailure("Couldn't negotiate MTU with"));
        } else {
            finish(true);
        }
    }
}
