/*
 * Holds settings for location, motion and BLE data collection, plus notification text and icons.
 * Each value sits in a nullable wrapper, so a value that was never set can be told apart from one
 * set explicitly. getDefault fills every field, while a plain new Config leaves them all null;
 * merge copies only the fields the second config has set onto a clone of the first, so defaults
 * can be overlaid with a caller's choices. The object travels between Android components as a
 * Parcelable, either through a Parcel or inside a Bundle under BUNDLE_KEY, and writeToParcel and
 * the Parcel constructor must handle fields in the same order because a Parcel carries no field
 * names.
 */
package com.zalraria.worker;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cloneable is what lets merge call clone(), here the inherited field-by-field copy. The fields
 * hold only Float, Integer, Boolean and String values, so after a clone, setting a field on the
 * copy leaves the original's field unchanged.
 */
public class Config implements Parcelable, Cloneable {
    /* Key used for passing config in a bundle */
    public static final String BUNDLE_KEY = "config";

    /**
     * Codes stored in locationProvider. This class only stores and copies the code and never
     * checks it against these constants, so any int can be set.
     */
    public static final int LOCATION_DISTANCE_FILTER_PROVIDER   = 0;
    public static final int LOCATION_ACTIVITY_PROVIDER          = 1;
    public static final int LOCATION_RAW_PROVIDER               = 2;

    /**
     * Shares the int field with the provider codes above, so it has to stay distinct from 0, 1 and
     * 2.
     */
    public static final int LOCATION_DISABLED                   = -1;

    /**
     * Codes for motionProvider; getDefault chooses MOTION_GAIT_PROVIDER, which is 1.
     */
    public static final int MOTION_RAW_PROVIDER         = 0;
    public static final int MOTION_GAIT_PROVIDER        = 1;

    /**
     * Kept outside the range of the motion provider codes so the single field can hold either.
     */
    public static final int MOTION_DISABLED             = -1;

    /**
     * Codes for bleProvider; getDefault chooses BLE_RAW_PROVIDER, which is 0.
     */
    public static final int BLE_RAW_PROVIDER            = 0;
    public static final int BLE_TRAINING_PROVIDER       = 1;

    /**
     * Kept outside the range of the BLE provider codes so the single field can hold either.
     */
    public static final int BLE_DISABLED                = -1;

    /**
     * getDefault uses the normal scope, but setMotionDataScope stores any string, null included,
     * without checking it against these two.
     */
    public static final String MOTION_DATA_SCOPE_NORMAL  = "normal";
    public static final String MOTION_DATA_SCOPE_FULL    = "full";

    /**
     * Scalars will be null to indicate whether they have been set at all.  This allows the
     * .merge() method in {@link #merge} to know which values were explicitly set and which
     * used defaults
     */
    private Float stationaryRadius;
    /**
     * Written with writeInt, so this and every other Integer field must be non-null before
     * writeToParcel runs; unboxing a null there throws a NullPointerException.
     */
    private Integer distanceFilter;
    private Integer desiredAccuracy;

    /**
     * Boolean fields go through writeValue and readValue, so a null survives a parcel round trip.
     * debug differs because writeToParcel writes isDebugging, which turns null into false.
     */
    private Boolean debug;
    /**
     * Title and text count as set whenever they are non-null, so an empty string here still
     * overrides the other config in merge.
     */
    private String notificationTitle;
    private String notificationText;
    /**
     * The icon names and color count as set only when non-empty, so the empty strings from
     * getDefault read as unset and merge never copies them.
     */
    private String notificationIconLarge;
    private String notificationIconSmall;
    private String notificationIconColor;
    private Boolean stopOnTerminate;
    private Boolean startOnBoot;
    private Boolean startForeground;
    /**
     * Holds one of the LOCATION_ codes, including LOCATION_DISABLED; the setter also accepts null,
     * which marks the provider as unset.
     */
    private Integer locationProvider;
    private Integer motionProvider;
    private Integer bleProvider;
    /**
     * Stored as milliseconds in getDefault, where 1000 * 60 * 10 gives 600000 and the fastest
     * interval 1000 * 60 * 2 gives 120000.
     */
    private Integer interval;
    private Integer fastestInterval;
    private Integer activitiesInterval;
    private Boolean stopOnStillActivity;

    private Integer gyroInterval;
    private Integer accelerometerInterval;

    /**
     * Unlike the notification setters, setMotionDataScope does not turn the text "null" into an
     * empty string.
     */
    private String motionDataScope;
    private Integer motionEventInterval;
    private Integer motionPersistBatchSize;

    private Integer maxLocations;
    private Integer maxMotions;

    /**
     * Only null counts as unset for the UUIDs, so the empty string from getDefault is a set value
     * and merge copies it like any other.
     */
    private String bleMainPeripheralUuid;
    private String bleSecondaryPeripheralUuid;

    private Integer maxBleData;
    private Integer bleDataPersistBatchSize;
    private Integer bleDataEventInterval;

    private Integer gaitEventInterval;

    /**
     * Sync and correction settings each come as a group headed by an enable flag; this class
     * stores the flag and the counts independently and does not check one against the other.
     */
    private Boolean bleIndexSyncEnable;
    private Integer bleIndexSyncPollDiscard;
    private Integer bleIndexSyncPollSize;
    private Integer bleIndexSyncIndexNotificationInterval;
    private Integer bleIndexSyncWatchdogTimeoutMultiplier;

    private Boolean bleIndexCorrectionEnable;
    private Integer bleIndexCorrectionPollDiscard;
    private Integer bleIndexCorrectionPollSize;
    private Integer bleIndexCorrectionAcceptableDiscrepancy;

    /**
     * A null here is legal in memory but, like every Integer field, cannot be written to a parcel.
     */
    private Integer bleTransmissionAutoSendMeasCount;

    /**
     * Leaves every field null, so each has method returns false. Passed as the second argument to
     * merge, such a config overrides only the fields set on it afterwards.
     */
    public Config() {}

    /**
     * Rebuilds a config from a parcel written by writeToParcel, reading fields in exactly the
     * order they were written. Adding, removing or reordering a field on one side without the
     * other shifts every later read and mixes up values.
     */
    private Config(Parcel in) {
        // readFloat and readInt always yield a value, so after a round trip each numeric field
        // counts as set.
        setStationaryRadius(in.readFloat());
        setDistanceFilter(in.readInt());
        setDesiredAccuracy(in.readInt());
        // Boolean values arrive through readValue, so a null written by writeValue comes back as
        // null and the flag stays unset.
        setDebugging((Boolean)in.readValue(null));
        // Strings pass through the setters, so a stored text "null" becomes an empty string on the
        // way in.
        setNotificationTitle(in.readString());
        setNotificationText(in.readString());
        setLargeNotificationIcon(in.readString());
        setSmallNotificationIcon(in.readString());
        setNotificationIconColor(in.readString());
        setStopOnTerminate((Boolean)in.readValue(null));
        setStartOnBoot((Boolean) in.readValue(null));
        setStartForeground((Boolean) in.readValue(null));
        // Provider codes come back through readInt, so a disabled value of -1 round-trips
        // unchanged.
        setLocationProvider(in.readInt());
        setMotionProvider(in.readInt());
        setBleProvider(in.readInt());
        setInterval(in.readInt());
        setFastestInterval(in.readInt());
        setActivitiesInterval(in.readInt());
        setStopOnStillActivity((Boolean) in.readValue(null));

        setGyroInterval(in.readInt());
        setAccelerometerInterval(in.readInt());

        // setMotionDataScope applies no conversion, so the scope comes back as written.
        setMotionDataScope(in.readString());
        setMotionEventInterval(in.readInt());
        setMotionPersistBatchSize(in.readInt());
        setMaxLocations(in.readInt());
        setMaxMotions(in.readInt());

        // UUID setters apply no conversion, so a null or empty UUID is restored as it was sent.
        setBleMainPeripheralUuid(in.readString());
        setBleSecondaryPeripheralUuid(in.readString());

        setMaxBleData(in.readInt());
        setBleDataPersistBatchSize(in.readInt());
        setBleDataEventInterval(in.readInt());

        setGaitEventInterval(in.readInt());

        setBleIndexSyncEnable((Boolean) in.readValue(null));
        setBleIndexSyncPollDiscard(in.readInt());
        setBleIndexSyncPollSize(in.readInt());
        setBleIndexSyncIndexNotificationInterval(in.readInt());
        setBleIndexSyncWatchdogTimeoutMultiplier(in.readInt());

        setBleIndexCorrectionEnable((Boolean) in.readValue(null));
        setBleIndexCorrectionPollDiscard(in.readInt());
        setBleIndexCorrectionPollSize(in.readInt());
        setBleIndexCorrectionAcceptableDiscrepancy(in.readInt());

        // Last value read, which has to match the final write in writeToParcel.
        setBleTransmissionAutoSendMeasCount(in.readInt());
    }

    /**
     * Builds a config with every field set, the usual base for merge. Since no field is left null,
     * the result can go through writeToParcel without a null being unboxed.
     */
    public static Config getDefault() {
        Config config = new Config();

        config.stationaryRadius             = 50f;
        config.distanceFilter               = 500;
        config.desiredAccuracy              = 100;
        config.debug                        = false;
        config.notificationTitle            = "Background tracking";
        config.notificationText             = "ENABLED";
        // These empty strings are non-null, yet hasLargeNotificationIcon, hasSmallNotificationIcon
        // and hasNotificationIconColor report them as absent because those checks also need
        // non-empty text.
        config.notificationIconLarge        = "";
        config.notificationIconSmall        = "";
        config.notificationIconColor        = "";
        // The defaults pick the distance-filter location provider, the gait motion provider and
        // the raw BLE provider.
        config.locationProvider             = LOCATION_DISTANCE_FILTER_PROVIDER;
        config.motionProvider               = MOTION_GAIT_PROVIDER;
        config.bleProvider                  = BLE_RAW_PROVIDER;
        config.interval                     = 1000 * 60 * 10; // 10 min
        config.fastestInterval              = 1000 * 60 * 2; // 2 min
        config.activitiesInterval           = 10000;
        config.stopOnTerminate              = true;
        config.startOnBoot                  = false;
        config.startForeground              = true;
        config.stopOnStillActivity          = true;
        config.gyroInterval                 = 1000;
        config.accelerometerInterval        = 1000;
        config.motionDataScope              = MOTION_DATA_SCOPE_NORMAL;
        config.motionEventInterval          = 1000;
        config.motionPersistBatchSize       = 100;
        config.maxLocations                 = 10000;
        config.maxMotions                   = 10000;

        // Empty UUID strings count as set, so merging a default config as the second argument
        // would replace the first config's UUIDs with empty strings.
        config.bleMainPeripheralUuid        = "";
        config.bleSecondaryPeripheralUuid   = "";
        config.maxBleData                   = 10000;
        config.bleDataPersistBatchSize      = 250;
        // A stored 0 is still a set value, distinct from null, for the has methods and for merge.
        config.bleDataEventInterval         = 0;

        config.gaitEventInterval            = 0;

        // Both enable flags default to true, and the sync and correction groups get separate poll
        // sizes of 40 and 20 with the same discard of 10.
        config.bleIndexSyncEnable           = true;
        config.bleIndexSyncPollDiscard      = 10;
        config.bleIndexSyncPollSize         = 40;
        config.bleIndexSyncIndexNotificationInterval = 125;
        config.bleIndexSyncWatchdogTimeoutMultiplier = 2;

        config.bleIndexCorrectionEnable     = true;
        config.bleIndexCorrectionPollDiscard = 10;
        config.bleIndexCorrectionPollSize   = 20;
        config.bleIndexCorrectionAcceptableDiscrepancy = 5;

        config.bleTransmissionAutoSendMeasCount     = 20;

        return config;
    }

    /**
     * Serializes fields in a fixed order that the Parcel constructor reads back; the flags
     * argument is ignored.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // getStationaryRadius returns a Float that writeFloat unboxes, so a null radius cannot be
        // written; the same holds for each writeInt call below.
        out.writeFloat(getStationaryRadius());
        out.writeInt(getDistanceFilter());
        out.writeInt(getDesiredAccuracy());
        // isDebugging maps a null debug to false, so the parcel always carries a Boolean here and
        // the receiver sees debug as set.
        out.writeValue(isDebugging());
        // writeString keeps null, so an unset string arrives as null on the other side.
        out.writeString(getNotificationTitle());
        out.writeString(getNotificationText());
        out.writeString(getLargeNotificationIcon());
        out.writeString(getSmallNotificationIcon());
        out.writeString(getNotificationIconColor());
        // writeValue records the type along with the value, which lets a null Boolean travel and
        // come back as null.
        out.writeValue(getStopOnTerminate());
        out.writeValue(getStartOnBoot());
        out.writeValue(getStartForeground());
        out.writeInt(getLocationProvider());
        out.writeInt(getMotionProvider());
        out.writeInt(getBleProvider());
        out.writeInt(getInterval());
        out.writeInt(getFastestInterval());
        out.writeInt(getActivitiesInterval());
        out.writeValue(getStopOnStillActivity());

        out.writeInt(getGyroInterval());
        out.writeInt(getAccelerometerInterval());

        out.writeString(getMotionDataScope());
        out.writeInt(getMotionEventInterval());
        out.writeInt(getMotionPersistBatchSize());
        out.writeInt(getMaxLocations());
        out.writeInt(getMaxMotions());

        out.writeString(getBleMainPeripheralUuid());
        out.writeString(getBleSecondaryPeripheralUuid());

        out.writeInt(getMaxBleData());
        out.writeInt(getBleDataPersistBatchSize());
        out.writeInt(getBleDataEventInterval());

        out.writeInt(getGaitEventInterval());

        out.writeValue(getBleIndexSyncEnable());
        out.writeInt(getBleIndexSyncPollDiscard());
        out.writeInt(getBleIndexSyncPollSize());
        out.writeInt(getBleIndexSyncIndexNotificationInterval());
        out.writeInt(getBleIndexSyncWatchdogTimeoutMultiplier());

        out.writeValue(getBleIndexCorrectionEnable());
        out.writeInt(getBleIndexCorrectionPollDiscard());
        out.writeInt(getBleIndexCorrectionPollSize());
        out.writeInt(getBleIndexCorrectionAcceptableDiscrepancy());

        // Last value written; a new field must be appended here and read at the same position in
        // the Parcel constructor.
        out.writeInt(getBleTransmissionAutoSendMeasCount());
    }

    /**
     * Returns 0 because the parcel holds only numbers, strings and Boolean values, with no file
     * descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Both setter overloads take primitives, so setStationaryRadius cannot reset the field to
     * null; once set, hasStationaryRadius stays true.
     */
    public boolean hasStationaryRadius() { return (this.stationaryRadius != null); }
    public Float getStationaryRadius() { return this.stationaryRadius; }
    public void setStationaryRadius(float stationaryRadius){ this.stationaryRadius = stationaryRadius; }
    /**
     * Narrows a double to the nearest float. merge passes a Float, which Java resolves to the
     * float overload by unboxing.
     */
    public void setStationaryRadius(double stationaryRadius){ this.stationaryRadius = (float)stationaryRadius; }

    public boolean hasDesiredAccuracy() { return (this.desiredAccuracy != null); }
    public Integer getDesiredAccuracy() { return this.desiredAccuracy; }
    /**
     * Accepts null, which clears the value so the field counts as unset again.
     */
    public void setDesiredAccuracy(Integer desiredAccuracy){ this.desiredAccuracy = desiredAccuracy; }

    public boolean hasDistanceFilter() { return (this.distanceFilter != null); }
    public Integer getDistanceFilter() { return this.distanceFilter; }
    public void setDistanceFilter(Integer distanceFilter){ this.distanceFilter = distanceFilter; }

    public boolean hasDebug() { return (this.debug != null); }
    /**
     * Returns false for both null and false, so callers cannot use it to tell unset from off;
     * hasDebug does that.
     */
    public Boolean isDebugging() { return (this.debug != null && this.debug == true); }
    public void setDebugging(Boolean debug){ this.debug = debug; }

    /**
     * Counts as set only when non-null and non-empty, unlike the title and text checks, so an
     * empty color never overrides another config in merge.
     */
    public Boolean hasNotificationIconColor() {
        return (this.notificationIconColor != null && !this.notificationIconColor.isEmpty());
    }
    public String getNotificationIconColor() { return this.notificationIconColor; }
    public void setNotificationIconColor(String notificationIconColor){
        // The literal text "null" becomes an empty string, which the has check treats as unset;
        // for example, setting "null" on the second config and merging leaves the first config's
        // color in place.
        if ("null".equals(notificationIconColor)) { notificationIconColor = ""; }
        this.notificationIconColor = notificationIconColor;
    }
    public boolean hasNotificationTitle() { return (this.notificationTitle != null); }
    public String getNotificationTitle() { return this.notificationTitle; }
    public void setNotificationTitle(String notificationTitle){
        // The text "null" becomes an empty string, but hasNotificationTitle checks only for null,
        // so that empty title is still copied by merge.
        if ("null".equals(notificationTitle)) { notificationTitle = ""; }
        this.notificationTitle = notificationTitle;
    }
    public boolean hasNotificationText() { return (this.notificationText != null); }
    public String getNotificationText() { return this.notificationText; }
    public void setNotificationText(String notificationText){
        if ("null".equals(notificationText)) { notificationText = ""; }
        this.notificationText = notificationText;
    }
    /**
     * Same non-empty rule as the icon color, so the empty default reads as unset.
     */
    public Boolean hasLargeNotificationIcon() {
        return (this.notificationIconLarge != null && !this.notificationIconLarge.isEmpty());
    }
    public String getLargeNotificationIcon() {
        return this.notificationIconLarge;
    }
    public void setLargeNotificationIcon(String icon){
        // Same "null" to empty-string mapping as the other notification setters.
        if ("null".equals(icon)) { icon = ""; }
        this.notificationIconLarge = icon;
    }
    public Boolean hasSmallNotificationIcon() {
        return (this.notificationIconSmall != null && !this.notificationIconSmall.isEmpty());
    }
    public String getSmallNotificationIcon() {
        return this.notificationIconSmall;
    }
    public void setSmallNotificationIcon(String icon){
        if ("null".equals(icon)) { icon = ""; }
        this.notificationIconSmall = icon;
    }

    public boolean hasStopOnTerminate() { return (this.stopOnTerminate != null); }
    public Boolean getStopOnTerminate() { return this.stopOnTerminate; }
    /**
     * Accepts null, which marks the flag unset; writeValue can carry that null through a parcel.
     */
    public void setStopOnTerminate(Boolean stopOnTerminate){ this.stopOnTerminate = stopOnTerminate; }

    public boolean hasStartOnBoot() { return (this.startOnBoot != null); }
    public Boolean getStartOnBoot() { return this.startOnBoot; }
    public void setStartOnBoot(Boolean startOnBoot){ this.startOnBoot = startOnBoot; }

    public boolean hasStartForeground() { return (this.startForeground != null); }
    public Boolean getStartForeground() { return this.startForeground; }
    public void setStartForeground(Boolean startForeground){ this.startForeground = startForeground; }

    public boolean hasLocationProvider() { return (this.locationProvider != null); }
    public Integer getLocationProvider() { return this.locationProvider; }
    public void setLocationProvider(Integer locationProvider){ this.locationProvider = locationProvider; }

    public boolean hasMotionProvider() { return (this.motionProvider != null); }
    public Integer getMotionProvider() { return this.motionProvider; }
    public void setMotionProvider(Integer motionProvider){ this.motionProvider = motionProvider; }

    public boolean hasBleProvider() { return (this.bleProvider != null); }
    public Integer getBleProvider() { return this.bleProvider; }
    public void setBleProvider(Integer bleProvider){ this.bleProvider = bleProvider; }

    public boolean hasInterval() { return (this.interval != null); }
    public Integer getInterval() { return this.interval; }
    public void setInterval(Integer interval){ this.interval = interval; }

    public boolean hasFastestInterval() { return (this.fastestInterval != null); }
    public Integer getFastestInterval() { return this.fastestInterval; }
    public void setFastestInterval(Integer interval){ this.fastestInterval = interval; }

    public boolean hasActivitiesInterval() { return (this.activitiesInterval != null); }
    public Integer getActivitiesInterval() { return this.activitiesInterval; }
    public void setActivitiesInterval(Integer interval){ this.activitiesInterval = interval; }

    public boolean hasStopOnStillActivity() { return (this.stopOnStillActivity != null); }
    public Boolean getStopOnStillActivity() { return this.stopOnStillActivity; }
    public void setStopOnStillActivity(Boolean stopOnStillActivity){ this.stopOnStillActivity = stopOnStillActivity; }

    public boolean hasGyroInterval() { return (this.gyroInterval != null); }
    public Integer getGyroInterval() { return this.gyroInterval; }
    public void setGyroInterval(Integer interval){ this.gyroInterval = interval; }

    public boolean hasAccelerometerInterval() { return (this.accelerometerInterval != null); }
    public Integer getAccelerometerInterval() { return this.accelerometerInterval; }
    public void setAccelerometerInterval(Integer interval){ this.accelerometerInterval = interval; }

    public boolean hasMotionDataScope() { return (this.motionDataScope != null); }
    public String getMotionDataScope() { return this.motionDataScope; }
    /**
     * Stores the scope as given; a null makes hasMotionDataScope false, and writeString carries it
     * as null.
     */
    public void setMotionDataScope(String motionDataScope){ this.motionDataScope = motionDataScope; }

    public boolean hasMotionEventInterval() { return (this.motionEventInterval != null); }
    public Integer getMotionEventInterval() { return this.motionEventInterval; }
    public void setMotionEventInterval(Integer motionEventInterval){ this.motionEventInterval = motionEventInterval; }

    public boolean hasMotionPersistBatchSize() { return (this.motionPersistBatchSize != null); }
    public Integer getMotionPersistBatchSize() { return this.motionPersistBatchSize; }
    public void setMotionPersistBatchSize(Integer motionPersistBatchSize){ this.motionPersistBatchSize = motionPersistBatchSize; }

    public boolean hasMaxLocations() { return (this.maxLocations != null); }
    public Integer getMaxLocations() { return this.maxLocations; }
    public void setMaxLocations(Integer maxLocations){ this.maxLocations = maxLocations; }

    public boolean hasMaxMotions() { return (this.maxMotions != null); }
    public Integer getMaxMotions() { return this.maxMotions; }
    public void setMaxMotions(Integer maxMotions){ this.maxMotions = maxMotions; }

    /**
     * Only null counts as unset, so an empty UUID is a set value.
     */
    public boolean hasBleMainPeripheralUuid() { return (this.bleMainPeripheralUuid != null); }
    public String getBleMainPeripheralUuid() { return this.bleMainPeripheralUuid; }
    public void setBleMainPeripheralUuid(String bleMainPeripheralUuid){ this.bleMainPeripheralUuid = bleMainPeripheralUuid; }

    public boolean hasBleSecondaryPeripheralUuid() { return (this.bleSecondaryPeripheralUuid != null); }
    public String getBleSecondaryPeripheralUuid() { return this.bleSecondaryPeripheralUuid; }
    public void setBleSecondaryPeripheralUuid(String bleSecondaryPeripheralUuid){ this.bleSecondaryPeripheralUuid = bleSecondaryPeripheralUuid; }

    public boolean hasMaxBleData() { return (this.maxBleData != null); }
    public Integer getMaxBleData() { return this.maxBleData; }
    public void setMaxBleData(Integer maxBleData){ this.maxBleData = maxBleData; }

    public boolean hasBleDataPersistBatchSize() { return (this.bleDataPersistBatchSize != null); }
    public Integer getBleDataPersistBatchSize() { return this.bleDataPersistBatchSize; }
    public void setBleDataPersistBatchSize(Integer bleDataPersistBatchSize){ this.bleDataPersistBatchSize = bleDataPersistBatchSize; }

    public boolean hasBleDataEventInterval() { return (this.bleDataEventInterval != null); }
    public Integer getBleDataEventInterval() { return this.bleDataEventInterval; }
    public void setBleDataEventInterval(Integer interval){ this.bleDataEventInterval = interval; }

    public boolean hasGaitEventInterval() { return (this.gaitEventInterval != null); }
    public Integer getGaitEventInterval() { return this.gaitEventInterval; }
    public void setGaitEventInterval(Integer interval){ this.gaitEventInterval = interval; }

    /**
     * Returns a boxed Boolean, unlike most has methods, but the value comes from a comparison and
     * so is never null.
     */
    public Boolean hasBleIndexSyncEnable() { return (this.bleIndexSyncEnable != null); }
    public Boolean getBleIndexSyncEnable() { return this.bleIndexSyncEnable; }
    public void setBleIndexSyncEnable(Boolean enable) { this.bleIndexSyncEnable = enable; }

    public Boolean hasBleIndexSyncPollDiscard() { return (this.bleIndexSyncPollDiscard != null); }
    public Integer getBleIndexSyncPollDiscard() { return this.bleIndexSyncPollDiscard; }
    public void setBleIndexSyncPollDiscard(Integer discard) { this.bleIndexSyncPollDiscard = discard; }

    public Boolean hasBleIndexSyncPollSize() { return (this.bleIndexSyncPollSize != null); }
    public Integer getBleIndexSyncPollSize() { return this.bleIndexSyncPollSize; }
    public void setBleIndexSyncPollSize(Integer size) { this.bleIndexSyncPollSize = size; }

    public Boolean hasBleIndexSyncIndexNotificationInterval() { return (this.bleIndexSyncIndexNotificationInterval != null); }
    public Integer getBleIndexSyncIndexNotificationInterval() { return this.bleIndexSyncIndexNotificationInterval; }
    public void setBleIndexSyncIndexNotificationInterval(Integer interval) { this.bleIndexSyncIndexNotificationInterval = interval; }

    public Boolean hasBleIndexSyncWatchdogTimeoutMultiplier() { return (this.bleIndexSyncWatchdogTimeoutMultiplier != null); }
    public Integer getBleIndexSyncWatchdogTimeoutMultiplier() { return this.bleIndexSyncWatchdogTimeoutMultiplier; }
    public void setBleIndexSyncWatchdogTimeoutMultiplier(Integer multiplier) { this.bleIndexSyncWatchdogTimeoutMultiplier = multiplier; }

    public Boolean hasBleIndexCorrectionEnable() { return (this.bleIndexCorrectionEnable != null); }
    public Boolean getBleIndexCorrectionEnable() { return this.bleIndexCorrectionEnable; }
    public void setBleIndexCorrectionEnable(Boolean enable) { this.bleIndexCorrectionEnable = enable; }

    public Boolean hasBleIndexCorrectionPollDiscard() { return (this.bleIndexCorrectionPollDiscard != null); }
    public Integer getBleIndexCorrectionPollDiscard() { return this.bleIndexCorrectionPollDiscard; }
    public void setBleIndexCorrectionPollDiscard(Integer discard) { this.bleIndexCorrectionPollDiscard = discard; }

    public Boolean hasBleIndexCorrectionPollSize() { return (this.bleIndexCorrectionPollSize != null); }
    public Integer getBleIndexCorrectionPollSize() { return this.bleIndexCorrectionPollSize; }
    public void setBleIndexCorrectionPollSize(Integer size) { this.bleIndexCorrectionPollSize = size; }

    public Boolean hasBleIndexCorrectionAcceptableDiscrepancy() { return (this.bleIndexCorrectionAcceptableDiscrepancy != null); }
    public Integer getBleIndexCorrectionAcceptableDiscrepancy() { return this.bleIndexCorrectionAcceptableDiscrepancy; }
    public void setBleIndexCorrectionAcceptableDiscrepancy(Integer size) { this.bleIndexCorrectionAcceptableDiscrepancy = size; }

    /**
     * Like the other Integer fields, this value has to be non-null before the config is written to
     * a parcel.
     */
    public Boolean hasBleTransmissionAutoSendMeasCount() { return (this.bleTransmissionAutoSendMeasCount != null); }
    public Integer getBleTransmissionAutoSendMeasCount() { return this.bleTransmissionAutoSendMeasCount; }
    public void setBleTransmissionAutoSendMeasCount(Integer measCount) { this.bleTransmissionAutoSendMeasCount = measCount; }

    /**
     * Lists fields in a fixed order that differs from the parcel order. Unset values print as
     * "null", except the debug flag, which prints false through isDebugging.
     */
    @Override
    public String toString() {
        // Appending a null wrapper writes the text null, so building this string does not throw on
        // a config with no fields set.
        return new StringBuffer()
                .append("Config[")
                .append("distanceFilter=").append(getDistanceFilter())
                .append(" stationaryRadius=").append(getStationaryRadius())
                .append(" desiredAccuracy=").append(getDesiredAccuracy())
                .append(" interval=").append(getInterval())
                .append(" fastestInterval=").append(getFastestInterval())
                .append(" activitiesInterval=").append(getActivitiesInterval())
                .append(" isDebugging=").append(isDebugging())
                .append(" stopOnTerminate=").append(getStopOnTerminate())
                .append(" stopOnStillActivity=").append(getStopOnStillActivity())
                .append(" startOnBoot=").append(getStartOnBoot())
                .append(" startForeground=").append(getStartForeground())
                .append(" locationProvider=").append(getLocationProvider())
                .append(" motionProvider=").append(getMotionProvider())
                .append(" bleProvider=").append(getBleProvider())
                .append(" nTitle=").append(getNotificationTitle())
                .append(" nText=").append(getNotificationText())
                .append(" nIconLarge=").append(getLargeNotificationIcon())
                .append(" nIconSmall=").append(getSmallNotificationIcon())
                .append(" nIconColor=").append(getNotificationIconColor())

                .append(" gyroInterval=").append(getGyroInterval())
                .append(" accelerometerInterval=").append(getAccelerometerInterval())
                .append(" motionDataScope=").append(getMotionDataScope())
                .append(" motionEventInterval=").append(getMotionEventInterval())
                .append(" motionPersistBatchSize=").append(getMotionPersistBatchSize())
                .append(" maxLocations=").append(getMaxLocations())
                .append(" maxMotions=").append(getMaxMotions())

                .append(" bleMainPeripheralUuid=").append(getBleMainPeripheralUuid())
                .append(" bleSecondaryPeripheralUuid=").append(getBleSecondaryPeripheralUuid())
                .append(" maxBleData=").append(getMaxBleData())
                .append(" bleDataPersistBatchSize=").append(getBleDataPersistBatchSize())
                .append(" bleDataEventInterval=").append(getBleDataEventInterval())

                .append(" gaitEventInterval=").append(getGaitEventInterval())

                .append(" bleIndexSyncEnable=").append(getBleIndexSyncEnable())
                .append(" bleIndexSyncPollDiscard=").append(getBleIndexSyncPollDiscard())
                .append(" bleIndexSyncPollSize=").append(getBleIndexSyncPollSize())
                .append(" bleIndexSyncIndexNotificationInterval=").append(getBleIndexSyncIndexNotificationInterval())
                .append(" bleIndexSyncWatchdogTimeoutMultiplier=").append(getBleIndexSyncWatchdogTimeoutMultiplier())

                .append(" bleIndexCorrectionEnable=").append(getBleIndexCorrectionEnable())
                .append(" bleIndexCorrectionPollDiscard=").append(getBleIndexCorrectionPollDiscard())
                .append(" bleIndexCorrectionPollSize=").append(getBleIndexCorrectionPollSize())
                .append(" bleIndexCorrectionAcceptableDiscrepancy=").append(getBleIndexCorrectionAcceptableDiscrepancy())

                .append(" bleTransmissionAutoSendMeasCount=").append(getBleTransmissionAutoSendMeasCount())

                .append("]")
                .toString();
    }

    /**
     * implement Parcel Creator
     */
    public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
        // Called by the platform to rebuild a config from a parcel; it delegates to the private
        // constructor, which expects data laid out by writeToParcel.
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        // Allocates an array of null slots for the platform to fill; no configs are created.
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    /**
     * Writes this config into a parcel taken from the platform pool and returns it; the caller
     * owns that parcel and should recycle it when done.
     */
    public Parcel toParcel() {
        Parcel parcel = Parcel.obtain();
        this.writeToParcel(parcel, 0);
        // Rewinds the read position to the start; without this, a reader such as
        // CREATOR.createFromParcel would begin at the end of the written data.
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Wraps this config in a new Bundle under BUNDLE_KEY, so a receiver reads it back with
     * getParcelable and that same key.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_KEY, this);
        return bundle;
    }

    /**
     * Returns a new config holding config1's values, with each field that config2 has set
     * replacing config1's value. For example, merging getDefault() with a new Config whose
     * distance filter was set to 100 gives distanceFilter 100 while interval stays 600000. Neither
     * argument may be null.
     */
    public static Config merge(Config config1, Config config2) throws CloneNotSupportedException {
        // Cloning first leaves config1 unchanged. Config implements Cloneable, so this call does
        // not throw the declared CloneNotSupportedException.
        Config config = (Config)config1.clone();

        if (config2.hasStationaryRadius()) {
            config.setStationaryRadius(config2.getStationaryRadius());
        }
        if (config2.hasDistanceFilter()) {
            config.setDistanceFilter(config2.getDistanceFilter());
        }
        if (config2.hasDesiredAccuracy()) {
            config.setDesiredAccuracy(config2.getDesiredAccuracy());
        }
        // hasDebug tests only for null, so an explicit false in config2 overrides a true in
        // config1, and isDebugging then yields that false.
        if (config2.hasDebug()) {
            config.setDebugging(config2.isDebugging());
        }
        // An empty title on config2 replaces config1's title, because only null counts as unset
        // here.
        if (config2.hasNotificationTitle()) {
            config.setNotificationTitle(config2.getNotificationTitle());
        }
        if (config2.hasNotificationText()) {
            config.setNotificationText(config2.getNotificationText());
        }
        if (config2.hasStopOnTerminate()) {
            config.setStopOnTerminate(config2.getStopOnTerminate());
        }
        if (config2.hasStartOnBoot()) {
            config.setStartOnBoot(config2.getStartOnBoot());
        }
        // A LOCATION_DISABLED code is a set value, so config2 can switch off a provider that
        // config1 enabled.
        if (config2.hasLocationProvider()) {
            config.setLocationProvider(config2.getLocationProvider());
        }
        if (config2.hasMotionProvider()) {
            config.setMotionProvider(config2.getMotionProvider());
        }
        if (config2.hasBleProvider()) {
            config.setBleProvider(config2.getBleProvider());
        }
        if (config2.hasInterval()) {
            config.setInterval(config2.getInterval());
        }
        if (config2.hasFastestInterval()) {
            config.setFastestInterval(config2.getFastestInterval());
        }
        if (config2.hasActivitiesInterval()) {
            config.setActivitiesInterval(config2.getActivitiesInterval());
        }
        // The icons and color use non-empty checks, so an empty value in config2 leaves config1's
        // value in place.
        if (config2.hasNotificationIconColor()) {
            config.setNotificationIconColor(config2.getNotificationIconColor());
        }
        if (config2.hasLargeNotificationIcon()) {
            config.setLargeNotificationIcon(config2.getLargeNotificationIcon());
        }
        if (config2.hasSmallNotificationIcon()) {
            config.setSmallNotificationIcon(config2.getSmallNotificationIcon());
        }
        // Boolean flags copy only when non-null, so an explicit false carries over but a flag
        // config2 never set does not.
        if (config2.hasStartForeground()) {
            config.setStartForeground(config2.getStartForeground());
        }
        if (config2.hasStopOnStillActivity()) {
            config.setStopOnStillActivity(config2.getStopOnStillActivity());
        }

        if (config2.hasGyroInterval()) {
            config.setGyroInterval(config2.getGyroInterval());
        }
        if (config2.hasAccelerometerInterval()) {
            config.setAccelerometerInterval(config2.getAccelerometerInterval());
        }
        if (config2.hasMotionDataScope()) {
            config.setMotionDataScope(config2.getMotionDataScope());
        }
        if (config2.hasMotionEventInterval()) {
            config.setMotionEventInterval(config2.getMotionEventInterval());
        }
        if (config2.hasMotionPersistBatchSize()) {
            config.setMotionPersistBatchSize(config2.getMotionPersistBatchSize());
        }
        if (config2.hasMaxLocations()) {
            config.setMaxLocations(config2.getMaxLocations());
        }
        if (config2.hasMaxMotions()) {
            config.setMaxMotions(config2.getMaxMotions());
        }

        // UUIDs count as set when non-null, so an empty string in config2 replaces config1's UUID.
        if (config2.hasBleMainPeripheralUuid()) {
            config.setBleMainPeripheralUuid(config2.getBleMainPeripheralUuid());
        }
        if (config2.hasBleSecondaryPeripheralUuid()) {
            config.setBleSecondaryPeripheralUuid(config2.getBleSecondaryPeripheralUuid());
        }
        if (config2.hasMaxBleData()) {
            config.setMaxBleData(config2.getMaxBleData());
        }
        if (config2.hasBleDataPersistBatchSize()) {
            config.setBleDataPersistBatchSize(config2.getBleDataPersistBatchSize());
        }
        if (config2.hasBleDataEventInterval()) {
            config.setBleDataEventInterval(config2.getBleDataEventInterval());
        }

        // A 0 in config2 is non-null and so replaces config1's interval.
        if (config2.hasGaitEventInterval()) {
            config.setGaitEventInterval(config2.getGaitEventInterval());
        }

        if (config2.hasBleIndexSyncEnable()) {
            config.setBleIndexSyncEnable(config2.getBleIndexSyncEnable());
        }
        if (config2.hasBleIndexSyncPollDiscard()) {
            config.setBleIndexSyncPollDiscard(config2.getBleIndexSyncPollDiscard());
        }
        if (config2.hasBleIndexSyncPollSize()) {
            config.setBleIndexSyncPollSize(config2.getBleIndexSyncPollSize());
        }
        if (config2.hasBleIndexSyncIndexNotificationInterval()) {
            config.setBleIndexSyncIndexNotificationInterval(config2.getBleIndexSyncIndexNotificationInterval());
        }
        if (config2.hasBleIndexSyncWatchdogTimeoutMultiplier()) {
            config.setBleIndexSyncWatchdogTimeoutMultiplier(config2.getBleIndexSyncWatchdogTimeoutMultiplier());
        }
        if (config2.hasBleIndexCorrectionEnable()) {
            config.setBleIndexCorrectionEnable(config2.getBleIndexCorrectionEnable());
        }
        if (config2.hasBleIndexCorrectionPollDiscard()) {
            config.setBleIndexCorrectionPollDiscard(config2.getBleIndexCorrectionPollDiscard());
        }
        if (config2.hasBleIndexCorrectionPollSize()) {
            config.setBleIndexCorrectionPollSize(config2.getBleIndexCorrectionPollSize());
        }
        if (config2.hasBleIndexCorrectionAcceptableDiscrepancy()) {
            config.setBleIndexCorrectionAcceptableDiscrepancy(config2.getBleIndexCorrectionAcceptableDiscrepancy());
        }

        if (config2.hasBleTransmissionAutoSendMeasCount()) {
            config.setBleTransmissionAutoSendMeasCount(config2.getBleTransmissionAutoSendMeasCount());
        }

        // The result is a separate object, so later setters on it do not affect config1 or
        // config2.
        return config;
    }
}
