/* Replacement for the location library's provider factory (written from this project's callers), for Config's location provider ids. */
package com.marianhello.bgloc.provider;

import android.content.Context;

import com.zalraria.worker.Config;

public class LocationProviderFactory {

    private final Context mContext;

    public LocationProviderFactory(Context context) {
        mContext = context;
    }

    /**
     * Ids map to providers: 0 distance filter, 1 activity, 2 raw, -1 disabled. Any other id throws
     * IllegalArgumentException.
     */
    public LocationProvider getInstance(Integer id) {
        switch (id) {
            case Config.LOCATION_DISTANCE_FILTER_PROVIDER:
                return new DistanceFilterLocationProvider(mContext);
            case Config.LOCATION_ACTIVITY_PROVIDER:
                return new ActivityLocationProvider(mContext);
            case Config.LOCATION_RAW_PROVIDER:
                return new RawLocationProvider(mContext);
            case Config.LOCATION_DISABLED:
                return new DisabledLocationProvider(mContext);
            default:
                throw new IllegalArgumentException("Provider not found");
        }
    }
}
