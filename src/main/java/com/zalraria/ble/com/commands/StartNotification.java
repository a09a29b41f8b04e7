/*
 * Turns characteristic notifications on, or off when enable is false, by enabling them locally and
 * writing the Client Characteristic Configuration descriptor. execute checks service,
 * characteristic, notify support and descriptor in order and fails at the first missing piece.
 * Success comes from onDescriptorWrite or, if that never arrives, from a 7 s fallback. Whichever
 * fires second is ignored because the emitter is already cleared.
 */
package com.zalraria.ble.com.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.marianhello.logging.LoggerManager;

import java.util.UUID;

public class StartNotification extends Command<Boolean> {
    /**
     * Standard 16-bit 0x2902 descriptor UUID expanded onto the Bluetooth base UUID.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected boolean enable = true;

    private UUID serviceUuid;
    private UUID characteristicUuid;
    /**
     * Second byte of the enabled descriptor value; the default 0 yields the standard enable value.
     */
    private byte configByte = 0;

    public StartNotification(UUID serviceUuid, UUID characteristicUuid) {
        this.logger = LoggerManager.getLogger(StartNotification.class);

        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public StartNotification(UUID serviceUuid, UUID characteristicUuid, byte configByte) {
        this.logger = LoggerManager.getLogger(StartNotification.class);

        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.configByte = configByte;
    }

    @Override
    public void execute() {
        logger.debug("execute");

        BluetoothGattService service = delegate.getDevice().getService(this.serviceUuid);

        if (service == null) {
            this.error(new CommandExecutionFailure("Unable to locate service"));
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.characteristicUuid);
        if (characteristic == null) {
            this.error(new CommandExecutionFailure("Unable to get characteristic"));
            return;
        }

        // Only PROPERTY_NOTIFY is checked, so indicate-only characteristics are rejected.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            this.error(new CommandExecutionFailure("Characteristic not capable of notify"));
            return;
        }

        // This only routes notifications locally; the peripheral starts sending only after the
        // descriptor write.
        if (!delegate.getDevice().setCharacteristicNotification(characteristic, this.enable)) {
            this.error(new CommandExecutionFailure("Characteristic notification could not be set"));
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            this.error(new CommandExecutionFailure("Unable to get descriptor"));
            return;
        }

        final byte[] disabledState = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        // Example: configByte 0 gives {0x01, 0x00}, the same as ENABLE_NOTIFICATION_VALUE, while
        // configByte 0x01 gives {0x01, 0x01}.
        descriptor.setValue(this.enable ? new byte[]{BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0], this.configByte} : disabledState);

        if (!delegate.getDevice().writeDescriptor(descriptor)) {
            this.error(new CommandExecutionFailure("Could not write to descriptor"));
            return;
        }

        // Fallback: finishes with true after 7 s even if no descriptor-write callback comes.
        final Handler pauseHandler = new Handler(this.delegate.getContext().getMainLooper());
        pauseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(true);
            }
        }, 7000L);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (!isActive()) return;

        // Status 0 is GATT_SUCCESS.
        if (status == 0) {
            finish(true);
        } else {
            this.error(new CommandExecutionFailure("Couldn't start listening for characteristic in: " + descriptor.getUuid().toString()));
        }
    }
}
