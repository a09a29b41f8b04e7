/*
 * Force limits are ten times a signed 16-bit range, and INVALID_VALUE (-327680) lies just below
 * MIN_VALID_VALUE (-327670).
 */
package com.zalraria.ble.data;

public class Force
{
    public static final Integer MAX_VALID_VALUE = 32767 * 10;
    public static final Integer MIN_VALID_VALUE = -32767 * 10;
    public static final Integer INVALID_VALUE = Short.MIN_VALUE * 10;
}
