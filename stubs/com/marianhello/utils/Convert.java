/* Replacement for the location library's utils (written from this project's callers). */
package com.marianhello.utils;

public class Convert {
    public static int safeLongToInt(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }
}
