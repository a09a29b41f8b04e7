/*
 * Builds the write that sets the measurement mode and transfer mode, packing both codes into a
 * three-byte little-endian payload for the mode characteristic.
 */
package com.zalraria.ble.com.commands.reins;

import com.zalraria.ble.com.commands.Write;
import com.marianhello.logging.LoggerManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetMode extends Write {

    public static final char SM_CM_NONE                 = 0;
    public static final char SM_CM_DUMMY                = 1;
    public static final char SM_CM_FORCE                = 2;
    public static final char SM_CM_9AXIS                = 3;
    public static final char SM_CM_FORCEOFFSETCALIBRATION = 4;

    /** Definition for TM_ (transfer module) -- how to handle measured data */
    public static final char SM_TM_NONE                     = 0;
    public static final char SM_TM_REAL_TIME                = 1;
    public static final char SM_TM_REAL_TIME_WITH_SMALL_BUFFER = 2;
    public static final char SM_TM_BUFFER_AND_SEND_ON_DEMAND    = 3;

    public SetMode(final char cm, final char tm) {
        super(Constants.IPOS_RPS_SERVICE_UUID, Constants.CHARACTERISTIC_MODE_UUID, configToByte(cm, tm) );
        logger = LoggerManager.getLogger(SetMode.class);
    }

    /**
     * putChar fills bytes 0 and 1, then putShort at index 1 overwrites byte 1, so only cm's low
     * byte survives and bytes 1 and 2 hold the low and high byte of the transfer word. Example: cm
     * 2, tm 2 gives 0x1600 + (1 << 4) = 0x1610, so the bytes are 02 10 16. Absolute puts leave the
     * position at 0, so all three bytes stay readable.
     */
    private static ByteBuffer configToByte(final char cm, final char tm) {
        final ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putChar(0, cm);
        buffer.putShort(1, tm!= SM_TM_NONE ? (short)(0x1600 + ((tm - 1) << 4)) : 0x0000);
        return buffer;
    }
}
