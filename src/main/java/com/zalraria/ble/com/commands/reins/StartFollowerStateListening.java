/*
 * Subscribes to notifications on the follower-state characteristic of the same service, passing a
 * zero byte to StartNotification and using its own logger.
 */
package com.zalraria.ble.com.commands.reins;

import com.zalraria.ble.com.commands.StartNotification;
import com.marianhello.logging.LoggerManager;

public class StartFollowerStateListening extends StartNotification {

    public StartFollowerStateListening() {
        super(Constants.IPOS_RPS_SERVICE_UUID, Constants.CHARACTERISTIC_FOLLOWER_STATE_UUID, (byte)0);
        logger = LoggerManager.getLogger(StartFollowerStateListening.class);
    }
}
