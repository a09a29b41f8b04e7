/*
 * Holds one classified gait sample: a gait code, the wall-clock millisecond time it was taken, and
 * an optional database id. It travels between Android components as a Parcelable or is written out
 * as JSON. The ClassifiedGait.Gait constructors turn an enum constant into one of the int codes
 * below. writeToParcel and the private Parcel constructor must write and read the fields in the
 * same order.
 */
package com.zalraria.motion.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalraria.gaitdetector.ClassifiedGait;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGaitMotion implements Parcelable {
	
	/**
	 * Key under which an instance is stored in a Bundle.
	 */
	public static final String BUNDLE_GAIT_KEY = "gait_motion";

	/**
	 * Gait codes kept in the gait field and the database column; GAIT_UNKNOWN is the fallback for
	 * any gait the constructors do not map.
	 */
	public static final int GAIT_UNKNOWN = 0;
	public static final int GAIT_WALK = 1;
	public static final int GAIT_TROT = 2;
	public static final int GAIT_CANTER = 3;
	public static final int GAIT_STAND = 4;
	
	/**
	 * Null means no database id; hydrated rows set it from the row's _ID.
	 */
	private Long motionId = null;
	private int gait = GAIT_UNKNOWN;
	/**
	 * Zero means no time was set; toString prints "t=?!?" for it.
	 */
	private long time = 0L;

	public BackgroundGaitMotion() {
	}
	
	public BackgroundGaitMotion(int gait) {
		super();
		this.gait = gait;
		this.time = System.currentTimeMillis();
	}

	private BackgroundGaitMotion(Parcel source) {
		super();
		// a flag precedes the id so that a missing id survives the round trip
		motionId = source.readInt() != 0 ? source.readLong() : null;
		gait = source.readInt();
		time = source.readLong();
	}
	
	public BackgroundGaitMotion(BackgroundGaitMotion srcMotion) {
		super();
		motionId = srcMotion.motionId;
		gait = srcMotion.gait;
		time = srcMotion.time;
	}
	
	public BackgroundGaitMotion(ClassifiedGait.Gait gaitType) {
		this(gaitType, System.currentTimeMillis());
	}

	/**
	 * Maps WALK, TROT, CANTER and STAND to their codes and every other constant to GAIT_UNKNOWN,
	 * so WALK becomes 1.
	 */
	public BackgroundGaitMotion(ClassifiedGait.Gait gaitType, long withTime) {
		super();
		switch (gaitType) {
		case WALK: gait = GAIT_WALK; break;
		case TROT: gait = GAIT_TROT; break;
		case CANTER: gait = GAIT_CANTER; break;
		case STAND: gait = GAIT_STAND; break;
		default: gait = GAIT_UNKNOWN; break;
		}
		this.time = withTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes flag 1 followed by the id, or flag 0 alone, so the reader knows whether a long
		// follows.
		if (motionId != null) {
			dest.writeInt(1);
			dest.writeLong(motionId);
		} else {
			dest.writeInt(0);
		}
		dest.writeInt(gait);
		dest.writeLong(time);
	}
	
	public static final Parcelable.Creator<BackgroundGaitMotion> CREATOR = new Parcelable.Creator<BackgroundGaitMotion>() {
		
		@Override
		public BackgroundGaitMotion[] newArray(int size) {
			return new BackgroundGaitMotion[size];
		}
		
		@Override
		public BackgroundGaitMotion createFromParcel(Parcel source) {
			return new BackgroundGaitMotion(source);
		}
	};
	
	public BackgroundGaitMotion makeClone() {
		return new BackgroundGaitMotion(this);
	}
	
	public Long getMotionId() {
		return motionId;
	}

	public void setMotionId(Long motionId) {
		this.motionId = motionId;
	}

	public int getGait() {
		return gait;
	}

	public void setGait(int gait) {
		this.gait = gait;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder()
			.append("BGGaitMotion[")
			.append(gait)
			.append(" id=").append(motionId);
		if (time == 0) {
			sb.append(" t=?!?");
		} else {
			sb.append(" t=").append(time);
		}
		return sb.append("]").toString();
	}
	
	/**
	 * Emits only the gait and the time.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("gait", gait);
		json.put("time", time);
		return json;
	}
	
	public JSONObject toJSONObjectWithId() throws JSONException {
		JSONObject json = toJSONObject();
		// With a null motionId, org.json's put removes the key instead of storing null, so the
		// output then matches toJSONObject.
		json.put("id", motionId);
		return json;
	}
	
}
