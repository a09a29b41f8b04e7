/* Replacement for the location library's location mapper (written from this project's callers): a location as a bridge map, with its id once stored. */
package com.marianhello.react.data;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.utils.Convert;

public class LocationMapper {
    public static WritableMap toWriteableMap(BackgroundLocation location) {
        WritableMap map = Arguments.createMap();
        // Bridge maps have no long type, so the time goes as a double.
        map.putDouble("time", (double) location.getTime());
        map.putDouble("latitude", location.getLatitude());
        map.putDouble("longitude", location.getLongitude());
        map.putDouble("accuracy", location.getAccuracy());
        map.putDouble("speed", location.getSpeed());
        map.putDouble("bearing", location.getBearing());
        map.putDouble("altitude", location.getAltitude());
        map.putString("provider", location.getProvider());
        return map;
    }

    public static WritableMap toWriteableMapWithId(BackgroundLocation location) {
        WritableMap map = toWriteableMap(location);
        Long locationId = location.getLocationId();
        if (locationId != null) { map.putInt("id", Convert.safeLongToInt(locationId)); }
        return map;
    }
}
