/* Replacement for the location library's raw provider (written from this project's callers): reports every fix the LocationManager gives at the config's distanceFilter. */
package com.marianhello.bgloc.provider;

import android.content.Context;
import android.location.Location;

import com.zalraria.worker.Config;

public class RawLocationProvider extends AbstractLocationProvider {

    public RawLocationProvider(Context context) {
        super(context);
        PROVIDER_ID = Config.LOCATION_RAW_PROVIDER;
    }

    @Override
    protected float getMinUpdateDistance() {
        return mConfig.getDistanceFilter();
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location);
    }
}
