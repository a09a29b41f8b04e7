/*
 * Subscribes to notifications on the data characteristic, passing a one-byte argument to
 * StartNotification: zero by default, or the low eight bits of a given index, so 300 (0x12C)
 * becomes 0x2C, which is 44.
 */
package com.zalraria.ble.com.commands.reins;

import com.zalraria.ble.com.commands.StartNotification;
import com.marianhello.logging.LoggerManager;

public class StartDataListening extends StartNotification {

    public StartDataListening() {
        super(Constants.IPOS_RPS_SERVICE_UUID, Constants.CHARACTERISTIC_DATA_UUID, (byte)0);
        logger = LoggerManager.getLogger(StartDataListening.class);
    }

    public StartDataListening(int index) {
        super(Constants.IPOS_RPS_SERVICE_UUID, Constants.CHARACTERISTIC_DATA_UUID, (byte)(0x00FF & index) );
        logger = LoggerManager.getLogger(StartDataListening.class);
    }
}
