/*
 * Replacement for the location library's distance filter provider (written from this project's
 * callers): reports a fix once it lies distanceFilter metres from the last one reported, and one
 * stationary location when a fix stays within stationaryRadius of it, until a fix leaves that radius.
 */
package com.marianhello.bgloc.provider;

import android.content.Context;
import android.location.Location;

import com.zalraria.worker.Config;

public class DistanceFilterLocationProvider extends AbstractLocationProvider {

    private Location lastReported;
    private Location stationaryLocation;

    public DistanceFilterLocationProvider(Context context) {
        super(context);
        PROVIDER_ID = Config.LOCATION_DISTANCE_FILTER_PROVIDER;
    }

    /** Every fix is needed, also the near ones that tell of standing still. */
    @Override
    protected float getMinUpdateDistance() {
        return 0;
    }

    @Override
    public void onStart() {
        lastReported = null;
        stationaryLocation = null;
        super.onStart();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (stationaryLocation != null) {
            if (location.distanceTo(stationaryLocation) <= mConfig.getStationaryRadius()) { return; }
            stationaryLocation = null;
        }
        if (lastReported == null || location.distanceTo(lastReported) >= mConfig.getDistanceFilter()) {
            lastReported = location;
            handleLocation(location);
        } else if (location.distanceTo(lastReported) <= mConfig.getStationaryRadius()) {
            stationaryLocation = location;
            handleStationary(location);
        }
    }
}
