/* Replacement for the location library's disabled provider (written from this project's callers): asks for no fixes and only tracks its started state. */
package com.marianhello.bgloc.provider;

import android.content.Context;
import android.location.Location;

import com.zalraria.worker.Config;

public class DisabledLocationProvider extends AbstractLocationProvider {

    public DisabledLocationProvider(Context context) {
        super(context);
        PROVIDER_ID = Config.LOCATION_DISABLED;
    }

    @Override
    protected float getMinUpdateDistance() {
        return 0;
    }

    @Override
    public void onStart() {
        isStarted = true;
    }

    @Override
    public void onStop() {
        isStarted = false;
    }

    @Override
    public void onLocationChanged(Location location) {
    }
}
