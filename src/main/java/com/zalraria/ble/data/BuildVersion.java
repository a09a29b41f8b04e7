package com.zalraria.ble.data;

import com.zalraria.ble.com.ByteConversion;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Represents the current running software build.
 */
public class BuildVersion {

    private int major;
    private int minor;
    private Date buildDate;
    private long buildMillis;
    private String formattedString;

    /**
     * Returns an instance of this class as represented in the bytes of the given
     * ByteBuffer.
     * @param bb The byte buffer returned by a bluetooth characteristic.
     * @return a version with major and minor identifiers, and a build date.
     */
    public static BuildVersion fromByteBuffer(ByteBuffer bb) {
        // The date is read from the hex text of the raw bytes, so each date digit is one hex
        // nibble. The whole backing array is used, whatever the buffer's position.
        String hexString = ByteConversion.bytesToHexString(bb.array());

        // 'FF' matches a literal FF between the date and the time in the hex text, as in the dummy
        // string below.
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd'FF'HHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // the UTC build date follows the first three bytes of the hex string
        ParsePosition pp = new ParsePosition(6);
        Date buildDate = sdf.parse(hexString, pp);

        // Major and minor are the first two bytes as signed values, so a byte of 0x80 gives -128.
        return new BuildVersion(bb.get(0), bb.get(1), buildDate, hexString);
    }

    /**
     * Used to create a version in case the real version is unknown.
     * @return
     */
    public static BuildVersion createDummy() {
        // With -1/-1, isAtLeast is false for any non-negative version. The epoch date matches the
        // date part of the string.
        return new BuildVersion(-1, -1, new Date(0), "FFFFFF19700101FF000000");
    }

    private BuildVersion(int major, int minor, Date buildDate, String hexString) {
        this.major = major;
        this.minor = minor;
        this.buildDate = buildDate;
        this.buildMillis = buildDate.getTime();
        this.formattedString = hexString;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public Date getBuildDate() {
        return buildDate;
    }

    public long getBuildMillis() {
        return buildMillis;
    }

    /**
     * Returns true if this version is greater than or equal to the given version.
     * @param major
     * @param minor
     * @return
     */
    public boolean isAtLeast(int major, int minor) {
        // For version 2.3, isAtLeast(2, 1) is true and isAtLeast(3, 0) is false.
        return this.major > major || (this.major == major && this.minor >= minor);
    }

    @Override
    public String toString() {
        return formattedString;
    }
}
