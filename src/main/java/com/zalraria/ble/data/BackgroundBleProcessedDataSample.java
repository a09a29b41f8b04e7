/*
 * Holds one timestamped set of six readings, a maximum, a minimum and a held maximum for each of
 * left and right, plus an optional database id and a validity flag. It converts to and from an
 * Android Parcel, CSV rows and JSON, and can copy itself. CSV and JSON keep only the time and the
 * six readings, while the Parcel also keeps the id and the flag. Unlike the raw sample, it does
 * not implement Comparable.
 */
package com.zalraria.ble.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundBleProcessedDataSample implements Parcelable {

    /**
     * Null until setBleDataSampleId sets it; it is the only nullable field, so it alone goes
     * through writeValue in the Parcel.
     */
    private Long bleDataSampleId = null;

    /**
     * Primitive ints, so they are never null and travel through a Parcel with plain writeInt and
     * readInt.
     */
    private int maxLeft = 0;
    private int minLeft = 0;
    private int maxHoldLeft = 0;
    private int maxRight = 0;
    private int minRight = 0;
    private int maxHoldRight = 0;
    private long time = 0;
    /**
     * Defaults to true and is carried only by the Parcel and the copy constructor.
     */
    private boolean isValid = true;

    public BackgroundBleProcessedDataSample() {
    }

    public BackgroundBleProcessedDataSample(int maxLeft, int minLeft, int maxHoldLeft, int maxRight, int minRight, int maxHoldRight) {
        // Stamps the sample with the current wall-clock time in milliseconds.
        this(maxLeft, minLeft, maxHoldLeft, maxRight, minRight, maxHoldRight, System.currentTimeMillis());
    }

    public BackgroundBleProcessedDataSample(int maxLeft, int minLeft, int maxHoldLeft, int maxRight, int minRight, int maxHoldRight, long time) {
        this.maxLeft = maxLeft;
        this.minLeft = minLeft;
        this.maxHoldLeft = maxHoldLeft;
        this.maxRight = maxRight;
        this.minRight = minRight;
        this.maxHoldRight = maxHoldRight;
        this.time = time;
    }

    /**
     * Must read in the same order writeToParcel writes: id, the six readings, time, then the flag
     * as 1 or 0.
     */
    private BackgroundBleProcessedDataSample(Parcel in) {
        bleDataSampleId = (Long)in.readValue(Long.class.getClassLoader());
        maxLeft = in.readInt();
        minLeft = in.readInt();
        maxHoldLeft = in.readInt();
        maxRight = in.readInt();
        minRight = in.readInt();
        maxHoldRight = in.readInt();
        time = in.readLong();
        isValid = in.readInt() != 0;
    }

    /**
     * Copies every field, including the id and the flag; makeClone delegates here.
     */
    public BackgroundBleProcessedDataSample(final BackgroundBleProcessedDataSample sample) {
        bleDataSampleId = sample.bleDataSampleId;
        maxLeft = sample.maxLeft;
        minLeft = sample.minLeft;
        maxHoldLeft = sample.maxHoldLeft;
        maxRight = sample.maxRight;
        minRight = sample.minRight;
        maxHoldRight = sample.maxHoldRight;
        time = sample.time;
        isValid = sample.isValid;
    }

    // mandatory for implementing Parcelable
    @Override
    public int describeContents() { return 0; }

    // mandatory for implementing Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(bleDataSampleId);
        dest.writeInt(maxLeft);
        dest.writeInt(minLeft);
        dest.writeInt(maxHoldLeft);
        dest.writeInt(maxRight);
        dest.writeInt(minRight);
        dest.writeInt(maxHoldRight);
        dest.writeLong(time);
        dest.writeInt(isValid ? 1 : 0);
    }

    // mandatory for implementing Parcelable
    public static final Creator<BackgroundBleProcessedDataSample> CREATOR = new Creator<BackgroundBleProcessedDataSample>() {
        @Override
        public BackgroundBleProcessedDataSample createFromParcel(Parcel in) {
            return new BackgroundBleProcessedDataSample(in);
        }

        @Override
        public BackgroundBleProcessedDataSample[] newArray(int size) {
            return new BackgroundBleProcessedDataSample[size];
        }
    };

    public BackgroundBleProcessedDataSample makeClone() {
        return new BackgroundBleProcessedDataSample(this);
    }

    public Long getBleDataSampleId() { return bleDataSampleId; }

    public void setBleDataSampleId(Long bleDataSampleId) { this.bleDataSampleId = bleDataSampleId; }

    public int getMinLeft() { return minLeft; }

    public void setMinLeft(int minLeft) { this.minLeft = minLeft; }

    public int getMaxLeft() { return maxLeft; }

    public void setMaxLeft(int maxLeft) { this.maxLeft = maxLeft; }

    public int getMaxHoldLeft() { return maxHoldLeft; }

    public void setMaxHoldLeft(int maxHoldLeft) { this.maxHoldLeft = maxHoldLeft; }

    public int getMinRight() { return minRight; }

    public void setMinRight(int minRight) { this.minRight = minRight; }

    public int getMaxRight() { return maxRight; }

    public void setMaxRight(int maxRight) { this.maxRight = maxRight; }

    public int getMaxHoldRight() { return maxHoldRight; }

    public void setMaxHoldRight(int maxHoldRight) { this.maxHoldRight = maxHoldRight; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    public boolean isValid() { return isValid;  }

    public void setValid(boolean valid) { isValid = valid; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BGBleData[");

        sb.append(String.format(" %d,%d,%d,%d,%d,%d", maxLeft, minLeft, maxHoldLeft, maxRight, minRight, maxHoldRight));

        sb.append(" id=").append(bleDataSampleId);

        // Zero is the default time from the no-argument constructor, so it is shown as a marker
        // instead of a number.
        if(time == 0) {
            sb.append(" t=?!?");
        } else {
            sb.append(" t=").append(time);
        }

        sb.append("]");

        return sb.toString();
    }

    public String toCSV() {
        // Column order is time, then maxLeft, minLeft, maxHoldLeft, maxRight, minRight,
        // maxHoldRight, matching the indexes fromCSVrow reads.
        return time + "," + maxLeft + "," + minLeft + "," + maxHoldLeft + "," + maxRight + "," + minRight + "," + maxHoldRight;
    }

    static public BackgroundBleProcessedDataSample fromCSVrow(String row) {
        String[] columns = row.split(",");

        // Fewer than seven columns yields null, extra columns are ignored, and any non-numeric
        // field throws NumberFormatException. Example: "500,9,1,8,7,2,6" gives time 500, maxLeft
        // 9, minLeft 1, maxHoldLeft 8, maxRight 7, minRight 2, maxHoldRight 6.
        if (columns.length < 7) {
            return null;
        }

        return new BackgroundBleProcessedDataSample(
                Integer.parseInt(columns[1]),
                Integer.parseInt(columns[2]),
                Integer.parseInt(columns[3]),
                Integer.parseInt(columns[4]),
                Integer.parseInt(columns[5]),
                Integer.parseInt(columns[6]),
                Long.valueOf(columns[0])
        );
    }

    static public BackgroundBleProcessedDataSample[] fromCSV(String csv) {
        // Skips empty rows and drops the rows fromCSVrow rejects, keeping input order, so the
        // array can be shorter than the line count.
        String[] rows = csv.split("\n");

        List<BackgroundBleProcessedDataSample> ret = new ArrayList<>();

        for (String row : rows) {
            if (row.length() == 0)
                continue;

            BackgroundBleProcessedDataSample sample = fromCSVrow(row);
            if (sample != null) {
                ret.add(sample);
            }
        }

        return ret.toArray(new BackgroundBleProcessedDataSample[0]);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // Keys are named, so the order of the puts, which lists minRight before maxRight, does not
        // affect readers; the id and the validity flag are left out.
        obj.put("maxLeft", this.maxLeft);
        obj.put("minLeft", this.minLeft);
        obj.put("maxHoldLeft", this.maxHoldLeft);
        obj.put("minRight", this.minRight);
        obj.put("maxRight", this.maxRight);
        obj.put("maxHoldRight", this.maxHoldRight);
        obj.put("time", this.time);
        return obj;
    }

    public JSONObject toJSONObjectWithId() throws JSONException {
        JSONObject obj = toJSONObject();
        // org.json's put drops the key for a null value, so a sample whose id is null has no "id"
        // entry.
        obj.put("id", this.bleDataSampleId);
        return obj;
    }
}
