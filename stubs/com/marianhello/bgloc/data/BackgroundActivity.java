/* Replacement for the location library's activity (written from this project's callers): a detected activity type and its confidence in percent. */
package com.marianhello.bgloc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes confidence and then type to a parcel and reads them back in that order; getActivityString
 * turns any code without a case of its own, such as 6, into "UNKNOWN".
 */
public class BackgroundActivity implements Parcelable {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int confidence;
    private final int type;

    public BackgroundActivity(int confidence, int type) {
        this.confidence = confidence;
        this.type = type;
    }

    private BackgroundActivity(Parcel in) {
        confidence = in.readInt();
        type = in.readInt();
    }

    public int getConfidence() { return confidence; }
    public int getType() { return type; }

    public static String getActivityString(int type) {
        switch (type) {
            case IN_VEHICLE: return "IN_VEHICLE";
            case ON_BICYCLE: return "ON_BICYCLE";
            case ON_FOOT: return "ON_FOOT";
            case STILL: return "STILL";
            case TILTING: return "TILTING";
            case WALKING: return "WALKING";
            case RUNNING: return "RUNNING";
            default: return "UNKNOWN";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(confidence);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<BackgroundActivity> CREATOR = new Parcelable.Creator<BackgroundActivity>() {
        public BackgroundActivity createFromParcel(Parcel in) {
            return new BackgroundActivity(in);
        }

        public BackgroundActivity[] newArray(int size) {
            return new BackgroundActivity[size];
        }
    };

    @Override
    public String toString() {
        return "BackgroundActivity[" + getActivityString(type) + " " + confidence + "%]";
    }
}
