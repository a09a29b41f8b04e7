/*
 * Exercises location tracking and the app lifecycle through the module on a Robolectric
 * LocationManager. Fixes injected with simulateLocation become location, stationary and activity
 * events and also stored rows. getCurrentLocation answers from the last known fix, from a fresh
 * fix or with an error. Pause, resume and destroy bind, unbind or stop the service. setUp gives
 * each test a new AppHost with GPS enabled, start configures and waits for the start event, and
 * feed injects a fix and pumps the looper. Distances are encoded as latitude north of the equator
 * and are read back in whole metres.
 */
package com.zalraria.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.marianhello.bgloc.provider.LocationProvider;
import com.zalraria.AppHost;
import com.zalraria.worker.Config;
import com.zalraria.worker.DataCollectorService;
import com.zalraria.worker.Provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Location, switchMode and the app's lifecycle through the module, as JS and Android drive it. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndLifecycleTest {
    /** Metres per degree of latitude near the equator. */
    private static final double METRES_PER_DEGREE = 110574;

    /**
     * Both fields are rebuilt before each test. lm is the host application's LocationManager; its
     * shadow injects fixes and toggles providers and location.
     */
    private AppHost host;
    private LocationManager lm;

    @Before
    public void setUp() {
        host = new AppHost();
        lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Start options with motion and BLE off, a 1000 ms interval and fastestInterval 0, so only the
     * chosen location provider yields data.
     */
    private static WritableMap options(int locationProvider) {
        WritableMap options = Arguments.createMap();
        options.putInt("locationProvider", locationProvider);
        options.putInt("motionProvider", Config.MOTION_DISABLED);
        options.putInt("bleProvider", Config.BLE_DISABLED);
        options.putInt("interval", 1000);
        options.putInt("fastestInterval", 0);
        return options;
    }

    private void start(WritableMap options) {
        assertTrue(host.callAndWait("configure", options).ok);
        assertTrue(host.callAndWait("start").ok);
        host.pumpUntil(() -> !host.events("start").isEmpty(), 5000);
    }

    /** A GPS fix metres north of the equator, aged ageMillis. */
    private static Location fix(double metres, long ageMillis, Float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Latitude is metres divided by METRES_PER_DEGREE, so 500 m gives about 0.004522 degrees.
        // Longitude is fixed, so only the northward distance varies between fixes.
        location.setLatitude(metres / METRES_PER_DEGREE);
        location.setLongitude(8.5);
        // Both the wall-clock time and the elapsed-realtime time, in nanoseconds (milliseconds
        // times 1000000), are set back by ageMillis. The fix therefore reads as that old whichever
        // clock a maximumAge check uses.
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMillis) * 1000000L);
        // A null speed leaves the fix with no speed set.
        if (speed != null) {
            location.setSpeed(speed);
        }
        return location;
    }

    private void feed(Location location) {
        shadowOf(lm).simulateLocation(location);
        host.pump();
    }

    /**
     * The inverse of fix: latitude times METRES_PER_DEGREE, rounded, so 0.004522 degrees reads
     * back as 500. It expects latitude to be a Double in the map.
     */
    private static long metres(Object locationMap) {
        return Math.round((Double) ((Map<?, ?>) locationMap).get("latitude") * METRES_PER_DEGREE);
    }

    /**
     * Pumps until at least count events with that name have arrived, or 5000 ms pass, then returns
     * the count-th one, counting from 1. For example, waitFor("location", 2) returns the second
     * location event.
     */
    private Map<?, ?> waitFor(String event, int count) {
        host.pumpUntil(() -> host.events(event).size() >= count, 5000);
        return (Map<?, ?>) host.events(event).get(count - 1);
    }

    @Test
    public void fixesBecomeEventsAndStoredLocations() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WritableMap options = options(Config.LOCATION_DISTANCE_FILTER_PROVIDER);
        // With distanceFilter 100 and stationaryRadius 20, the second fix lies 10 m from the
        // first, which is inside the radius. It therefore comes back as a stationary event, not a
        // location event.
        options.putInt("distanceFilter", 100);
        options.putDouble("stationaryRadius", 20);
        start(options);

        feed(fix(0, 0, null));
        Map<?, ?> location = waitFor("location", 1);
        feed(fix(10, 0, null));
        Map<?, ?> stationary = waitFor("stationary", 1);
        assertEquals(0, metres(location));
        // Event ids are Integers, and the stored rows below carry the same ids.
        assertTrue(location.get("id") instanceof Integer);
        assertEquals(10, metres(stationary));

        WritableMap which = Arguments.createMap();
        which.putBoolean("location", true);
        Map<?, ?> data = (Map<?, ?>) host.callAndWait("getCollectedData", which).value();
        List<?> stored = (List<?>) data.get("locations");
        // Both the first fix and the stationary one are stored, in the order they arrived.
        assertEquals(2, stored.size());
        assertEquals(location.get("id"), ((Map<?, ?>) stored.get(0)).get("id"));
        assertEquals(stationary.get("id"), ((Map<?, ?>) stored.get(1)).get("id"));
        assertEquals(10, metres(stored.get(1)));

        // A provider changed while running is rebuilt and started: the activity provider tells of activities.
        WritableMap activityProvider = Arguments.createMap();
        activityProvider.putInt("locationProvider", Config.LOCATION_ACTIVITY_PROVIDER);
        assertTrue(host.callAndWait("configure", activityProvider).ok);
        host.pump();
        // A fix moving at 10 m/s makes the activity provider report IN_VEHICLE with confidence
        // 100. The same fix is also emitted as the second location event.
        feed(fix(500, 0, 10f));
        Map<?, ?> activity = waitFor("activity", 1);
        assertEquals("IN_VEHICLE", activity.get("type"));
        assertEquals(100, activity.get("confidence"));
        assertEquals(500, metres(waitFor("location", 2)));

        // Stopping and awaiting the stop event ends the service this test started.
        assertTrue(host.callAndWait("stop").ok);
        host.pumpUntil(() -> !host.events("stop").isEmpty(), 5000);
    }

    @Test
    public void currentLocationFromLastKnownFreshFixOrError() {
        // The last known fix is 5000 ms old, within maximumAge 60000, so the reply is that 100 m
        // fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(100, 5000, null));
        WritableMap options = Arguments.createMap();
        options.putInt("timeout", 500);
        options.putInt("maximumAge", 60000);
        options.putBoolean("enableHighAccuracy", true);
        AppHost.Reply young = host.callAndWait("getCurrentLocation", options);
        assertTrue(young.ok);
        assertEquals(100, metres(young.value()));

        // Too old: one fresh fix, given while it waits.
        options.putInt("maximumAge", 1000);
        options.putInt("timeout", 10000);
        AppHost.Reply fresh = new AppHost.Reply();
        // Uses call rather than callAndWait, so the reply stays open while the test waits for the
        // GPS request and then feeds a fix.
        host.call("getCurrentLocation", options, fresh.success, fresh.error);
        // Feeding only once a GPS request is registered makes the 200 m fix answer that pending
        // request.
        host.pumpUntil(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 5000);
        feed(fix(200, 0, null));
        host.pumpUntil(() -> fresh.answered, 5000);
        assertTrue(fresh.ok);
        assertEquals(200, metres(fresh.value()));
        // Once answered, the GPS request is removed.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // None within the timeout.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(100, 5000, null));
        // The 5000 ms old last fix exceeds maximumAge 1000, and no fix is fed within the 300 ms
        // timeout. The call therefore fails with code 1003 and the message checked below.
        options.putInt("timeout", 300);
        AppHost.Reply none = host.callAndWait("getCurrentLocation", options);
        assertFalse(none.ok);
        Map<?, ?> error = (Map<?, ?>) none.value();
        assertEquals(1003, error.get("code"));
        assertEquals("Location not available", error.get("message"));
    }

    @Test
    public void locationServicesAndAuthorizationChanges() {
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the network provider off and GPS still enabled, the module still reports location
        // services as enabled.
        assertEquals(true, host.callAndWait("areLocationServicesEnabled").value());

        // After location is switched off and the looper pumped, there is one authorization event
        // with value 0 and one location_status_change event with value false.
        shadowOf(lm).setLocationEnabled(false);
        host.pump();
        assertEquals(false, host.callAndWait("areLocationServicesEnabled").value());
        assertEquals(List.of(0), host.events("authorization"));
        assertEquals(List.of(false), host.events("location_status_change"));

        // A permission granted while paused is noticed on resume.
        host.activity.pause();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.activity.resume();
        host.pump();
        // Resume adds authorization 1, since the permission is now held. It also adds another
        // location_status_change false, because location is still off.
        assertEquals(List.of(0, 1), host.events("authorization"));
        assertEquals(List.of(false, false), host.events("location_status_change"));
        // The service was never started, so resume binds nothing.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // A second pause and resume with nothing changed adds no authorization event.
        host.activity.pause();
        host.activity.resume();
        assertEquals(2, host.events("authorization").size());
    }

    @Test
    public void settingsScreens() {
        host.call("showLocationSettings");
        Intent location = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
        // Both settings intents carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((location.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        host.call("showAppSettings");
        Intent app = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), app.getData());
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void switchModeReachesTheProviders() throws Exception {
        start(options(Config.LOCATION_DISABLED));
        // No provider acts on a command: a proxy around the running one records what reaches it.
        Field field = DataCollectorService.class.getDeclaredField("locationProvider");
        field.setAccessible(true);
        LocationProvider running = (LocationProvider) field.get(host.service());
        List<String> commands = new ArrayList<>();
        // The proxy forwards every call to the running provider and records onCommand's two
        // arguments as "command:argument".
        field.set(host.service(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LocationProvider.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onCommand")) {
                        commands.add(args[0] + ":" + args[1]);
                    }
                    return method.invoke(running, args);
                }));

        // switchMode with 1 must reach the provider exactly once, as CMD_SWITCH_MODE with argument
        // 1.
        assertTrue(host.callAndWait("switchMode", 1).ok);
        host.pump();
        assertEquals(List.of(Provider.CMD_SWITCH_MODE + ":1"), commands);
    }

    @Test
    public void pauseAndResumeWhileRunningThenDestroyKeepsIt() {
        // The host starts unbound, and start binds the module to the service once.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        WritableMap options = options(Config.LOCATION_DISABLED);
        options.putBoolean("stopOnTerminate", false);
        start(options);
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        // Pause emits background and unbinds but leaves the service started. Resume then emits
        // foreground and binds again.
        host.activity.pause();
        host.pump();
        assertEquals(1, host.events("background").size());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertTrue(DataCollectorService.isStarted());

        host.activity.resume();
        host.pump();
        assertEquals(1, host.events("foreground").size());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        // With stopOnTerminate false, destroying the activity unbinds within 300 ms of run time,
        // and the service stays started.
        host.activity.pause().stop().destroy();
        host.runFor(300);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertTrue(DataCollectorService.isStarted());
    }

    @Test
    public void destroyStopsTheServiceWithStopOnTerminate() {
        WritableMap options = options(Config.LOCATION_DISABLED);
        options.putBoolean("stopOnTerminate", true);
        start(options);
        // With stopOnTerminate true, destroy stops the service. The stop and the unbinding are
        // each awaited for up to 5000 ms.
        host.activity.pause().stop().destroy();
        host.pumpUntil(() -> !DataCollectorService.isStarted(), 5000);
        host.pumpUntil(() -> shadowOf(host.app).getBoundServiceConnections().isEmpty(), 5000);
    }
}
