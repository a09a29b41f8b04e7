/*
 * Runs each location provider made by LocationProviderFactory under Robolectric, feeding it
 * simulated GPS fixes through the shadow LocationManager and recording what it tells its delegate
 * as plain strings. Every fix lies on the zero meridian, and its latitude is converted back to
 * metres. Each fix is one second after the previous one, so distances and speeds in the expected
 * lists can be read as whole numbers. The tests cover the distance-filter, raw and activity
 * providers, the disabled id, an unknown id and the denied-permission error.
 */
package com.marianhello.bgloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import com.marianhello.bgloc.data.BackgroundActivity;
import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.bgloc.provider.LocationProvider;
import com.marianhello.bgloc.provider.LocationProviderDelegate;
import com.marianhello.bgloc.provider.LocationProviderFactory;
import com.zalraria.react.PluginException;
import com.zalraria.worker.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
    /** Metres per degree of latitude near the equator, near enough for the margins used here. */
    private static final double METRES_PER_DEGREE = 110574;

    /**
     * One entry per delegate call, in order. A location 150 m north is recorded as "location 150".
     */
    private final List<String> events = new ArrayList<>();
    private final LocationProviderDelegate delegate = new LocationProviderDelegate() {
        // The metres come back by reversing the conversion in fix: 150 / METRES_PER_DEGREE *
        // METRES_PER_DEGREE rounds back to 150.
        public void onLocation(BackgroundLocation location) { events.add("location " + Math.round(location.getLatitude() * METRES_PER_DEGREE)); }
        public void onStationary(BackgroundLocation location) { events.add("stationary " + Math.round(location.getLatitude() * METRES_PER_DEGREE)); }
        public void onActivity(BackgroundActivity activity) { events.add(BackgroundActivity.getActivityString(activity.getType())); }
        public void onError(PluginException error) { events.add("error " + error.getCode()); }
    };
    private Application app;
    private LocationManager locationManager;
    private Config config;
    /**
     * A fake clock, advanced 1000 ms by each fix, so the first fix is at 1000 ms, the second at
     * 2000 ms, and so on.
     */
    private long time;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS on the shadow manager, the provider that fix sends every simulated location
        // through.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        config = Config.getDefault();
        // Shared defaults for all tests: requests every 1000 ms, a 100 m distance filter and a 20
        // m stationary radius. Single tests change these before start.
        config.setInterval(1000);
        config.setFastestInterval(0);
        config.setDistanceFilter(100);
        config.setStationaryRadius(20);
    }

    private LocationProvider start(int id) {
        // Permission is granted before the provider is started. factoryIdsAndPermissionErrors
        // repeats these steps by hand to deny it instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationProvider provider = new LocationProviderFactory(app).getInstance(id);
        // The delegate is set before the lifecycle calls, and the config is applied before
        // onStart, so the provider starts with these settings.
        provider.setDelegate(delegate);
        provider.onCreate();
        provider.onConfigure(config);
        provider.onStart();
        return provider;
    }

    /** A fix metres north of the equator, a second after the last one. */
    private void fix(double metres, Float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(metres / METRES_PER_DEGREE);
        location.setLongitude(0);
        time += 1000;
        location.setTime(time);
        // Elapsed realtime matches the fix time, converted to nanoseconds: 2000 ms becomes
        // 2,000,000,000 ns.
        location.setElapsedRealtimeNanos(time * 1000000L);
        if (speed != null) { location.setSpeed(speed); }
        shadowOf(locationManager).simulateLocation(location);
        // Delivery goes through the main looper; idling it runs every pending callback, so the
        // delegate has heard about this fix before the next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void distanceFilterReportsFarFixesAndOneStationaryLocation() {
        start(Config.LOCATION_DISTANCE_FILTER_PROVIDER);
        fix(0, null);
        fix(50, null);   // nearer than the filter, beyond the radius
        fix(150, null);
        fix(160, null);  // within the radius of the last reported
        fix(165, null);  // still there: told once
        fix(300, null);
        // Trace with filter 100 and radius 20: 0 is first and reported; 50 is only 50 m from 0 and
        // dropped; 150 is 150 m away and reported; 160 is 10 m from 150, so stationary; 165 is
        // still inside and nothing new is said; 300 is 150 m on and reported.
        assertEquals(List.of("location 0", "location 150", "stationary 160", "location 300"), events);
    }

    @Test
    public void rawReportsEveryFixUntilStopped() {
        // A filter of 0 lets every fix through, so fixes 1 m apart are all reported.
        config.setDistanceFilter(0);
        LocationProvider provider = start(Config.LOCATION_RAW_PROVIDER);
        fix(0, null);
        fix(1, null);
        fix(2, null);
        provider.onStop();
        // Sent after onStop, this fix must leave no event, and the provider must report that it is
        // no longer started.
        fix(3, null);
        assertEquals(List.of("location 0", "location 1", "location 2"), events);
        assertFalse(provider.isStarted());
    }

    @Test
    public void activityReportsFixesAndActivitiesAndPausesWhileStill() {
        // The expected list shows an activity name emitted before the fix that caused it. After
        // STILL, the GPS request interval switches to activitiesInterval (5000 ms) and no fixes
        // are reported. Once moving, the request returns to the 1000 ms interval.
        config.setStopOnStillActivity(true);
        config.setActivitiesInterval(5000);
        start(Config.LOCATION_ACTIVITY_PROVIDER);
        fix(0, 1.5f);
        fix(2, 1.5f);
        fix(3, 0f);      // still: fixes pause, and come every activitiesInterval
        assertEquals(5000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        fix(3, 0f);
        fix(13, 10f);    // moving again, measured from the fix's own speed
        // Without a speed, the speed comes from the distance and time: 16 - 13 = 3 m over the 1000
        // ms between fix times gives 3 m/s, reported as RUNNING.
        fix(16, null);   // no speed: 3 m in a second, told from the distance
        assertEquals(List.of("WALKING", "location 0", "location 2", "STILL", "IN_VEHICLE", "location 13",
                "RUNNING", "location 16"), events);
        assertEquals(1000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void factoryIdsAndPermissionErrors() {
        // The disabled id still yields a provider that reports being started but sends nothing for
        // a fix.
        LocationProvider disabled = start(Config.LOCATION_DISABLED);
        fix(0, null);
        assertTrue(disabled.isStarted());
        assertTrue(events.isEmpty());
        try {
            // Id 3 maps to no provider, so the factory throws IllegalArgumentException.
            new LocationProviderFactory(app).getInstance(3);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        LocationProvider raw = new LocationProviderFactory(app).getInstance(Config.LOCATION_RAW_PROVIDER);
        // Permission is denied before onStart. Start then reports a single error with code 1000
        // and leaves the provider stopped.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        raw.setDelegate(delegate);
        raw.onCreate();
        raw.onConfigure(config);
        raw.onStart();
        assertEquals(List.of("error 1000"), events);
        assertFalse(raw.isStarted());
    }
}
