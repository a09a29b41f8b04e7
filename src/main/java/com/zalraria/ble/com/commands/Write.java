/*
 * Writes a byte payload to one characteristic as a write-with-response request. execute looks up
 * the service and characteristic, checks write support and queues the write. The command stays
 * pending until onCharacteristicWrite reports the status, since no timeout is applied here.
 */
package com.zalraria.ble.com.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.marianhello.logging.LoggerManager;

import java.nio.ByteBuffer;
import java.util.UUID;

public class Write extends Command<Boolean> {
    protected boolean enable = true;

    private UUID serviceUuid;
    private UUID characteristicUuid;
    private byte[] data = new byte[0];

    public Write(UUID serviceUuid, UUID characteristicUuid, ByteBuffer buffer) {
        this.logger = LoggerManager.getLogger(Write.class);

        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        // array() takes the whole backing array and ignores position and limit:
        // ByteBuffer.allocate(8) holding 3 put bytes still writes 8 bytes. Buffers without an
        // accessible array throw here.
        this.data = buffer.array();
    }
    public Write(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        this.logger = LoggerManager.getLogger(Write.class);

        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.data = data;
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

        // Only PROPERTY_WRITE is accepted, so write-without-response characteristics fail here.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            this.error(new CommandExecutionFailure("Characteristic not capable of write"));
            return;
        }

        // The default write type asks for a response, which produces the onCharacteristicWrite
        // callback that ends the command.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(data);

        // A true return only means the request was queued; the outcome comes in the callback.
        if (!delegate.getDevice().writeCharacteristic(characteristic)) {
            this.error(new CommandExecutionFailure("Unable to write to characteristic"));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!isActive()) return;

        if (status == 0) {
            finish(true);
        } else {
            this.error(new CommandExecutionFailure("Write has failed"));
        }
    }
}
