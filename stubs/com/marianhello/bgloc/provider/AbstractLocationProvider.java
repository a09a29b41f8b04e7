/*
 * Replacement for the location library's provider base (written from this project's callers): takes
 * GPS fixes from Android's LocationManager at the config's interval and fastestInterval, reports
 * through the delegate, and reports a SecurityException as code 1000.
 */
package com.marianhello.bgloc.provider;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;

import com.marianhello.bgloc.data.BackgroundActivity;
import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.logging.LoggerManager;
import com.zalraria.react.PluginException;
import com.zalraria.worker.AbstractProvider;
import com.zalraria.worker.BackgroundFacade;
import com.zalraria.worker.Config;

public abstract class AbstractLocationProvider extends AbstractProvider implements LocationProvider, LocationListenerCompat {

    protected LocationProviderDelegate mDelegate;
    protected LocationManager locationManager;
    protected boolean isStarted = false;

    protected AbstractLocationProvider(Context context) {
        super(context);
        logger = LoggerManager.getLogger(getClass());
    }

    public void setDelegate(LocationProviderDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onCreate() {
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The least distance in metres between two fixes that the LocationManager hands over. */
    protected abstract float getMinUpdateDistance();

    @Override
    public void onStart() {
        if (isStarted) { return; }
        isStarted = requestUpdates(mConfig.getInterval());
    }

    /** Asks for GPS fixes every interval ms (replacing an earlier request); false on a SecurityException. */
    protected boolean requestUpdates(long interval) {
        LocationRequestCompat request = new LocationRequestCompat.Builder(interval)
                .setMinUpdateIntervalMillis(Math.min(mConfig.getFastestInterval(), interval))
                .setMinUpdateDistanceMeters(getMinUpdateDistance())
                .build();
        try {
            // GPS fixes need ACCESS_FINE_LOCATION: refused here as the LocationManager would.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("ACCESS_FINE_LOCATION is not granted");
            }
            LocationManagerCompat.requestLocationUpdates(locationManager, LocationManager.GPS_PROVIDER, request, this, Looper.getMainLooper());
            return true;
        } catch (SecurityException e) {
            logger.error("Security exception: {}", e.getMessage());
            handleSecurityException(e);
            return false;
        }
    }

    @Override
    public void onStop() {
        if (!isStarted) { return; }
        try {
            LocationManagerCompat.removeUpdates(locationManager, this);
        } catch (SecurityException e) {
            handleSecurityException(e);
        } finally {
            isStarted = false;
        }
    }

    @Override
    public void onConfigure(Config config) {
        mConfig = config;
        // Restart so the new intervals and distances take effect.
        if (isStarted) {
            onStop();
            onStart();
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onDestroy() {
        onStop();
    }

    protected void handleLocation(Location location) {
        mDelegate.onLocation(new BackgroundLocation(location));
    }

    protected void handleStationary(Location location) {
        mDelegate.onStationary(new BackgroundLocation(location));
    }

    protected void handleActivity(BackgroundActivity activity) {
        mDelegate.onActivity(activity);
    }

    protected void handleSecurityException(SecurityException e) {
        if (mDelegate != null) {
            mDelegate.onError(new PluginException(e.getMessage(), BackgroundFacade.ERROR_PERMISSION_DENIED));
        }
    }
}
