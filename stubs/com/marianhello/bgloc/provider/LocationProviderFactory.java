/* Replacement for the location library's provider factory (written from this project's callers), for Config's location provider ids. */
package com.marianhello.bgloc.provider;

import android.content.Context;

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
            case 0:
                return new DistanceFilterLocationProvider(mContext);
            case 1:
                return new ActivityLocationProvider(mContext);
            case 2:
                return new RawLocationProvider(mContext);
            case -1:
                return new DisabledLocationProvider(mContext);
            default:
                throw new IllegalArgumentException("Provider not found");
        }
    }
}
