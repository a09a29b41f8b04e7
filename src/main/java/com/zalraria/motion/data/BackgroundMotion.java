/*
 * Holds one three-axis sensor reading: a provider label, x, y and z values, the wall-clock
 * millisecond time it was captured, a validity flag and an optional database id. Readings are
 * built from an Android SensorEvent, copied, sent between components as a Parcelable, or written
 * out as JSON. writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.zalraria.motion.data;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundMotion implements Parcelable {
	
	public static final String BUNDLE_GYRO_KEY = "gyro_motion";
	
	public static final String BUNDLE_ACCELEROMETER_KEY = "accelerometer_motion";

	/**
	 * Provider labels stored in the provider field and the database column.
	 */
	public static final String PROVIDER_GYRO = "GYROSCOPE";
	public static final String PROVIDER_ACCELEROMETER = "ACCELEROMETER";
	
	public static final String PROVIDER_MAGNETIC_FIELD = "MAGNETIC_FIELD";
	public static final String PROVIDER_GEOMAGNETIC_ROTATION = "GEOMAGNETIC_ROTATION";
	public static final String PROVIDER_ORIENTATION = "ORIENTATION";
	public static final String PROVIDER_GRAVITY = "GRAVITY";
	
	private Long motionId = null;
	/**
	 * Stays "UNKNOWN" when no checked provider is given and the sensor type is not one the
	 * constructor maps.
	 */
	private String provider = "UNKNOWN";
	private double x = 0.0;
	private double y = 0.0;
	private double z = 0.0;
	private long time = 0L;
	/**
	 * Defaults to true; only setValid or a parcel changes it.
	 */
	private boolean isValid = true;
	
	
	public BackgroundMotion() {
	}
	
	/**
	 * Uses the first three entries of event.values, so the event must carry at least three values.
	 */
	public BackgroundMotion(SensorEvent event) {
		this(event, event.values[0], event.values[1], event.values[2]);
	}
	
	public BackgroundMotion(SensorEvent event, double x, double y, double z) {
		this(event, x, y, z, null);
	}
	
	/**
	 * A non-null checkedProvider overrides the sensor type. Otherwise TYPE_LINEAR_ACCELERATION is
	 * labelled ACCELEROMETER, and gyroscope, magnetic field, geomagnetic rotation vector and
	 * gravity each get their own label. The time is the current wall clock, not event.timestamp.
	 */
	public BackgroundMotion(SensorEvent event, double x, double y, double z, String checkedProvider) {
		Sensor sensor = event.sensor;
		if (checkedProvider != null) {
			this.provider = checkedProvider;
		} else {
			switch (sensor.getType()) {
			case Sensor.TYPE_LINEAR_ACCELERATION: this.provider = PROVIDER_ACCELEROMETER; break;
			case Sensor.TYPE_GYROSCOPE: this.provider = PROVIDER_GYRO; break;
			case Sensor.TYPE_MAGNETIC_FIELD: this.provider = PROVIDER_MAGNETIC_FIELD; break;
			case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR: this.provider = PROVIDER_GEOMAGNETIC_ROTATION; break;
			case Sensor.TYPE_GRAVITY: this.provider = PROVIDER_GRAVITY; break;
			}
		}
		this.x = x;
		this.y = y;
		this.z = z;
		this.time = System.currentTimeMillis();
	}

	/**
	 * Reads in the order writeToParcel writes: id flag and id, provider, x, y, z, time, then the
	 * validity int.
	 */
	private BackgroundMotion(Parcel source) {
		super();
		// a flag precedes the id so that a missing id survives the round trip
		motionId = source.readInt() != 0 ? source.readLong() : null;
		provider = source.readString();
		x = source.readDouble();
		y = source.readDouble();
		z = source.readDouble();
		time = source.readLong();
		isValid = (source.readInt() != 0);
	}

	public BackgroundMotion(BackgroundMotion srcMotion) {
		super();
		motionId = srcMotion.motionId;
		provider = srcMotion.provider;
		x = srcMotion.x;
		y = srcMotion.y;
		z = srcMotion.z;
		time = srcMotion.time;
		isValid = srcMotion.isValid;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (motionId != null) {
			dest.writeInt(1);
			dest.writeLong(motionId);
		} else {
			dest.writeInt(0);
		}
		dest.writeString(provider);
		dest.writeDouble(x);
		dest.writeDouble(y);
		dest.writeDouble(z);
		dest.writeLong(time);
		// Validity travels as an int, 1 for true and 0 for false, and is read back as true for any
		// nonzero value.
		dest.writeInt(isValid?1:0);
	}
	
	public static final Parcelable.Creator<BackgroundMotion> CREATOR = new Parcelable.Creator<BackgroundMotion>() {
		
		@Override
		public BackgroundMotion[] newArray(int size) {
			return new BackgroundMotion[size];
		}
		
		@Override
		public BackgroundMotion createFromParcel(Parcel source) {
			return new BackgroundMotion(source);
		}
	};
	
	public BackgroundMotion makeClone() {
		return new BackgroundMotion(this);
	}
	
	public Long getMotionId() {
		return motionId;
	}

	public void setMotionId(Long motionId) {
		this.motionId = motionId;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	@Override
	public String toString() {
		// Coordinates use six decimals and the default locale, so the decimal separator can differ
		// between devices.
		StringBuilder sb = new StringBuilder()
			.append("BGMotion[")
			.append(provider)
			.append(String.format(" %.6f,%.6f,%.6f",x,y,z))
			.append(" id=").append(motionId);
		if (time == 0) {
			sb.append(" t=?!?");
		} else {
			sb.append(" t=").append(time);
		}
		return sb.append("]").toString();
	}
	
	/**
	 * 2 * 60 * 1,000,000,000L = 120,000,000,000 ns; the long literal keeps the product from
	 * overflowing int.
	 */
	private static final long TWO_MINUTES_IN_NANOS = 2 * 60 * 1000000000L;
	
	/**
	 * Leaves out the id and the validity flag.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("provider", provider);
		json.put("x", x);
		json.put("y", y);
		json.put("z", z);
		json.put("time", time);
		return json;
	}
	
	public JSONObject toJSONObjectWithId() throws JSONException {
		JSONObject json = toJSONObject();
		json.put("id", motionId);
		return json;
	}
	
}
