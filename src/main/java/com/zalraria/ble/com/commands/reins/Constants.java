/*
 * Gathers the values that the command classes in this package share: one service UUID, the
 * characteristic UUIDs those commands read, write or subscribe to, and small integer and char
 * codes for follower state, connection state, measurement mode and transfer handling. Every UUID
 * uses the same base and differs only in its first group, so a new characteristic fits into that
 * numbering next to its neighbours.
 */
package com.zalraria.ble.com.commands.reins;

import java.util.UUID;

public class Constants {
    // Service UUID
    public final static UUID IPOS_RPS_SERVICE_UUID					= UUID.fromString("00001533-2121-feed-1523-785faecb1d32");
    /**
     * The characteristics fall into two numbered blocks, 0x154x and 0x155x, all under
     * IPOS_RPS_SERVICE_UUID, and the command classes always pass that service UUID together with
     * one of these.
     */
    public final static UUID CHARACTERISTIC_BUILD_VERSION_UUID 		= UUID.fromString("00001540-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_MODE_UUID 				= UUID.fromString("00001541-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_MAC_ADDRESS_UUID 		= UUID.fromString("00001542-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_FOLLOWER_MAC_UUID 		= UUID.fromString("00001543-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_FOLLOWER_STATE_UUID 	= UUID.fromString("00001544-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_DATA_UUID 				= UUID.fromString("00001550-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_INDEX_UUID 				= UUID.fromString("00001551-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_INDEX_OFFSET_UUID 		= UUID.fromString("00001552-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_FORCE_SCALE_UUID 		= UUID.fromString("00001553-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_AUTO_CALIB_UUID 		= UUID.fromString("00001554-2121-feed-1523-785faecb1d32");
    public final static UUID CHARACTERISTIC_IDENTIFY_UUID 			= UUID.fromString("00001555-2121-feed-1523-785faecb1d32");

    public static final int FOLLOWER_STATE_NOT_CONNECTED = 0;
    public static final int FOLLOWER_STATE_CONNECTED = 1;
    public static final int FOLLOWER_STATE_MODE_SYNC = 2;
    public static final int FOLLOWER_STATE_DATA_SYNC = 3;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /* Definition for CM_ (operation modes) -- the actual measurement to perform */
    public static final char SM_CM_NONE                 = 0;
    /**
     * SetMode declares the same mode and transfer codes with identical values, so a change here
     * must be mirrored there; SetMode.configToByte is what turns them into payload bytes.
     */
    public static final char SM_CM_DUMMY                = 1;
    public static final char SM_CM_FORCE                = 2;
    public static final char SM_CM_9AXIS                = 3;
    public static final char SM_CM_FORCEOFFSETCALIBRATION = 4;

    /** Definition for TM_ (transfer module) -- how to handle measured data */
    public static final char SM_TM_NONE                     = 0;
    /**
     * SetMode.configToByte writes zero for SM_TM_NONE, while codes 1 to 3 become the words 0x1600,
     * 0x1610 and 0x1620.
     */
    public static final char SM_TM_REAL_TIME                = 1;
    public static final char SM_TM_REAL_TIME_WITH_SMALL_BUFFER = 2;
    public static final char SM_TM_BUFFER_AND_SEND_ON_DEMAND    = 3;
}
