/*
 * Drives the background worker module through its bridge calls under Robolectric. configure stores
 * the options it is given, and getConfig reads them back with every unsent key at the default
 * config's value. start and stop bring the foreground service up and take it down. Each test
 * builds a fresh AppHost and waits for each call's Reply. It then pumps the main looper until the
 * module's start or stop event arrives, and only after that reads status or service state.
 */
package com.zalraria.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;


import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.zalraria.AppHost;
import com.zalraria.worker.Config;
import com.zalraria.worker.DataCollectorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkerModuleTest {

    /**
     * Turns off the location, motion and BLE providers, so configure and start need no sensor or
     * permission; both tests start from these options.
     */
    private static WritableMap disabledProviders() {
        WritableMap options = Arguments.createMap();
        options.putInt("locationProvider", Config.LOCATION_DISABLED);
        options.putInt("motionProvider", Config.MOTION_DISABLED);
        options.putInt("bleProvider", Config.BLE_DISABLED);
        return options;
    }

    @Test
    public void configureThenGetConfig() {
        AppHost host = new AppHost();
        WritableMap options = disabledProviders();
        options.putString("notificationTitle", "Training");
        options.putDouble("stationaryRadius", 25.5);
        AppHost.Reply configured = host.callAndWait("configure", options);
        assertTrue(configured.ok);

        AppHost.Reply config = host.callAndWait("getConfig");
        Map<?, ?> map = (Map<?, ?>) config.value();
        assertEquals("Training", map.get("notificationTitle"));
        assertEquals(25.5, (Double) map.get("stationaryRadius"), 0.001);
        assertEquals(Config.MOTION_DISABLED, map.get("motionProvider"));
        // distanceFilter was never sent, so the stored config must hold the default config's value
        // for it.
        assertEquals(Config.getDefault().getDistanceFilter(), map.get("distanceFilter"));

        // The service, read but not started, only keeps a new config until its start.
        DataCollectorService service = host.service();
        assertEquals(Config.LOCATION_DISABLED, (int) service.getConfig().getLocationProvider());
        service.configure(Config.getDefault());
        // Runs pending looper work before the config is read back from the service.
        host.pump();
        assertEquals(Config.getDefault().getLocationProvider(), service.getConfig().getLocationProvider());
    }

    @Test
    public void startAndStopTheService() {
        AppHost host = new AppHost();
        host.callAndWait("configure", disabledProviders());

        AppHost.Reply started = host.callAndWait("start");
        assertTrue(started.ok);
        // The start reply can arrive before the start event. Waiting up to 5000 ms for the event
        // makes checkStatus and the foreground notification reflect a running service.
        host.pumpUntil(() -> !host.events("start").isEmpty(), 5000);
        Map<?, ?> status = (Map<?, ?>) host.callAndWait("checkStatus").value();
        assertEquals(true, status.get("isRunning"));
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());

        AppHost.Reply stopped = host.callAndWait("stop");
        assertTrue(stopped.ok);
        host.pumpUntil(() -> !host.events("stop").isEmpty(), 5000);
        // Read only after the stop event has been seen, by which time the static started flag must
        // be false.
        assertFalse(DataCollectorService.isStarted());
    }
}
