/*
 * Runs the same steps as StartNotification with enable false, which turns local notification off
 * and writes the disable value; configByte is not used.
 */
package com.zalraria.ble.com.commands;

import com.marianhello.logging.LoggerManager;

import java.util.UUID;

public class StopNotification extends StartNotification {
    public StopNotification(UUID serviceUuid, UUID characteristicUuid) {
        super(serviceUuid, characteristicUuid);

        this.logger = LoggerManager.getLogger(StopNotification.class);

        this.enable = false;
    }
}
