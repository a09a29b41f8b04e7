package com.zalraria.ble.com;

/**
 * Hex text of raw characteristic bytes, and back.
 */
public class ByteConversion {

    /**
     * Upper case, two characters a byte, no separator: {0x20, 0x24, 0xFF} gives "2024FF".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * Each pair of hex digits gives one byte, in order: "0aFF" gives {0x0A, 0xFF}.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
