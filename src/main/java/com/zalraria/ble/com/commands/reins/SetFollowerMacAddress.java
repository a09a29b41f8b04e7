/*
 * Writes a follower's MAC address to the follower-MAC characteristic: colons are stripped and the
 * remaining hex digits are converted to bytes by ByteConversion.hexStringToBytes.
 */
package com.zalraria.ble.com.commands.reins;

import com.zalraria.ble.com.ByteConversion;
import com.zalraria.ble.com.commands.Write;
import com.marianhello.logging.LoggerManager;

public class SetFollowerMacAddress extends Write {

    public SetFollowerMacAddress(final String followerAddress) {
        super(Constants.IPOS_RPS_SERVICE_UUID, Constants.CHARACTERISTIC_FOLLOWER_MAC_UUID, ByteConversion.hexStringToBytes(followerAddress.replace(":", "")));
        logger = LoggerManager.getLogger(SetFollowerMacAddress.class);
    }
}
