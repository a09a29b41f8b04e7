/*
 * Holds one timestamped pair of left and right readings, plus an optional database id and a
 * validity flag, and converts it to and from an Android Parcel, a CSV row and a JSON object, or
 * copies it. CSV and JSON carry only time, left and right, so the id and the validity flag are
 * lost on those round trips, while the Parcel keeps all five fields. Samples sort by time.
 */
package com.zalraria.ble.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundBleDataSample implements Parcelable, Comparable<BackgroundBleDataSample> {

    /**
     * Null until setBleDataSampleId assigns it; it is written with writeValue, so null passes
     * through a Parcel.
     */
    private Long bleDataSampleId = null;

    /**
     * Boxed, so they may hold null; writeValue and readValue carry null through a Parcel, and
     * toJSONObject then leaves the key out.
     */
    private Integer left = 0;
    private Integer right = 0;
    private long time = 0;
    private boolean isValid = true;

    public BackgroundBleDataSample() {
    }

    public BackgroundBleDataSample(Integer left, Integer right) {
        this(left, right, System.currentTimeMillis());
    }

    public BackgroundBleDataSample(Integer left, Integer right, long time) {
        this.left = left;
        this.right = right;
        this.time = time;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    private BackgroundBleDataSample(Parcel in) {
        bleDataSampleId = (Long)in.readValue(Long.class.getClassLoader());
        left = (Integer)in.readValue(Integer.class.getClassLoader());
        right = (Integer)in.readValue(Integer.class.getClassLoader());
        time = in.readLong();
        isValid = in.readInt() != 0;
    }

    /**
     * Shares the Integer and Long references, which is harmless because those types are immutable.
     */
    public BackgroundBleDataSample(final BackgroundBleDataSample sample) {
        bleDataSampleId = sample.bleDataSampleId;
        left = sample.left;
        right = sample.right;
        time = sample.time;
        isValid= sample.isValid;
    }

    // mandatory for implementing Parcelable
    @Override
    public int describeContents() { return 0; }

    // mandatory for implementing Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(bleDataSampleId);
        dest.writeValue(left);
        dest.writeValue(right);
        dest.writeLong(time);
        dest.writeInt(isValid ? 1 : 0);
    }

    // mandatory for implementing Parcelable
    public static final Creator<BackgroundBleDataSample> CREATOR = new Creator<BackgroundBleDataSample>() {
        @Override
        public BackgroundBleDataSample createFromParcel(Parcel in) {
            return new BackgroundBleDataSample(in);
        }

        @Override
        public BackgroundBleDataSample[] newArray(int size) {
            return new BackgroundBleDataSample[size];
        }
    };

    public BackgroundBleDataSample makeClone() {
        return new BackgroundBleDataSample(this);
    }

    public Long getBleDataSampleId() { return bleDataSampleId; }

    public void setBleDataSampleId(Long bleDataSampleId) { this.bleDataSampleId = bleDataSampleId; }

    public Integer getLeft() { return left; }

    public void setLeft(Integer left) { this.left = left; }

    public Integer getRight() { return right; }

    public void setRight(Integer right) { this.right = right; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    public boolean isValid() { return isValid;  }

    public void setValid(boolean valid) { isValid = valid; }

    @Override
    public String toString() {
        return "BGBleData[t=" + time + String.format(" %d,%d", left, right) + " id=" + bleDataSampleId + "]";
    }

    public String toCSV() {
        // Column order is time, left, right, the same order fromCSVrow reads; the id and the
        // validity flag are not written.
        return time + "," + left + "," + right;
    }

    static public BackgroundBleDataSample fromCSVrow(String row) {
        String[] columns = row.split(",");

        // Rows with fewer than three columns yield null, extra columns are ignored, and a
        // non-numeric field throws NumberFormatException. Example: "1000,12,-3" gives time 1000,
        // left 12, right -3, with a null id and isValid true.
        if (columns.length < 3) {
            return null; // error
        }

        return new BackgroundBleDataSample(
                Integer.valueOf(columns[1]),
                Integer.valueOf(columns[2]),
                Long.valueOf(columns[0])
        );
    }

    static public BackgroundBleDataSample[] fromCSV(String csv) {
        // Empty rows are skipped and short rows are dropped, so the result may have fewer entries
        // than lines; order follows the input.
        String[] rows = csv.split("\n");

        List<BackgroundBleDataSample> ret = new ArrayList<>();

        for (String row : rows) {
            if (row.length() == 0)
                continue;

            BackgroundBleDataSample sample = fromCSVrow(row);
            if (sample != null) {
                ret.add(sample);
            }
        }

        return ret.toArray(new BackgroundBleDataSample[0]);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // org.json's put removes the key when the value is null, so a null left or right produces
        // no entry.
        obj.put("left", this.left);
        obj.put("right", this.right);
        obj.put("time", this.time);
        return obj;
    }

    public JSONObject toJSONObjectWithId() throws JSONException {
        JSONObject obj = toJSONObject();
        // With a null id the "id" key is absent rather than null.
        obj.put("id", this.bleDataSampleId);
        return obj;
    }

    // orders samples by time
    @Override
    public int compareTo(BackgroundBleDataSample another) {

        // Only time is compared, so samples with equal times compare as 0 whatever their readings;
        // sorting gives ascending time.
        return Long.compare(getTime(), another.getTime());
    }

}
