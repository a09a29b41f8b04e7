/* Replacement for the location library's location (written from this project's callers): one GPS fix, and its id once stored. */
package com.marianhello.bgloc.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Copies a platform Location's fields once, when it is built, and leaves only the id to be set
 * later. writeToParcel and the parcel constructor must keep the same field order, so a new field
 * goes into both at the same place.
 */
public class BackgroundLocation implements Parcelable {
    private Long locationId = null;
    private final long time;
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final float speed;
    private final float bearing;
    private final double altitude;
    private final String provider;

    public BackgroundLocation(Location location) {
        time = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        speed = location.getSpeed();
        bearing = location.getBearing();
        altitude = location.getAltitude();
        provider = location.getProvider();
    }

    private BackgroundLocation(Parcel in) {
        // a flag precedes the id so that a missing id survives the round trip
        locationId = in.readInt() != 0 ? in.readLong() : null;
        time = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readFloat();
        speed = in.readFloat();
        bearing = in.readFloat();
        altitude = in.readDouble();
        provider = in.readString();
    }

    public Long getLocationId() { return locationId; }
    public void setLocationId(Long locationId) { this.locationId = locationId; }
    public long getTime() { return time; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getAccuracy() { return accuracy; }
    public float getSpeed() { return speed; }
    public float getBearing() { return bearing; }
    public double getAltitude() { return altitude; }
    public String getProvider() { return provider; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (locationId != null) {
            dest.writeInt(1);
            dest.writeLong(locationId);
        } else {
            dest.writeInt(0);
        }
        dest.writeLong(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(accuracy);
        dest.writeFloat(speed);
        dest.writeFloat(bearing);
        dest.writeDouble(altitude);
        dest.writeString(provider);
    }

    public static final Parcelable.Creator<BackgroundLocation> CREATOR = new Parcelable.Creator<BackgroundLocation>() {
        public BackgroundLocation createFromParcel(Parcel in) {
            return new BackgroundLocation(in);
        }

        public BackgroundLocation[] newArray(int size) {
            return new BackgroundLocation[size];
        }
    };

    @Override
    public String toString() {
        return "BackgroundLocation[id=" + locationId + " " + provider + " " + latitude + "," + longitude
                + " acc=" + accuracy + " speed=" + speed + " bearing=" + bearing + " alt=" + altitude
                + " time=" + time + "]";
    }
}
