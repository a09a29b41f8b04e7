/*
 * Ends notifications on the data characteristic that StartDataListening subscribes to, through
 * StopNotification, with a logger named after this class.
 */
package com.zalraria.ble.com.commands.reins;

import com.zalraria.ble.com.commands.StopNotification;
import com.marianhello.logging.LoggerManager;

public class StopDataListening extends StopNotification {

    public StopDataListening() {
        super(Constants.IPOS_RPS_SERVICE_UUID, Constants.CHARACTERISTIC_DATA_UUID);
        logger = LoggerManager.getLogger(StopDataListening.class);
    }
}
