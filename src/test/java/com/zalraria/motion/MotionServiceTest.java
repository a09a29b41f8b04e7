/*
 * Runs the motion providers inside the service, driven through the JS bridge. start configures
 * location and BLE as disabled, sets both sensor intervals to zero, a 200 ms motion event interval
 * and the chosen scope, then starts the service and pumps until the "start" event arrives. move
 * sends one gravity and one magnetic reading, then pairs of gyro and linear-acceleration events
 * every 20 ms of real time, pumping the host each round. collected reads stored rows back through
 * getCollectedData. The tests check event throttling, which motions are stored and pushed as CSV,
 * gait reporting, and that a disabled provider registers no listener.
 */
package com.zalraria.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;
import com.zalraria.AppHost;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.worker.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The motion providers as the service runs them: JS configures and starts, the phone's sensors feed them. */
@RunWith(RobolectricTestRunner.class)
public class MotionServiceTest {

    /**
     * Rebuilt by start in every test, so no state carries over between tests.
     */
    private AppHost host;
    private SensorManager sensors;

    /** Adds the phone's sensors (before the provider is created), configures and starts the service. */
    private void start(int motionProvider, String scope) {
        host = new AppHost();
        sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        WritableMap options = Arguments.createMap();
        options.putInt("locationProvider", Config.LOCATION_DISABLED);
        options.putInt("bleProvider", Config.BLE_DISABLED);
        options.putInt("motionProvider", motionProvider);
        options.putInt("gyroInterval", 0);
        options.putInt("accelerometerInterval", 0);
        options.putInt("motionEventInterval", 200);
        options.putString("motionDataScope", scope);
        assertTrue(host.callAndWait("configure", options).ok);
        assertTrue(host.callAndWait("start").ok);
        // Waiting for the "start" event, for at most 5000 ms, keeps move from sending sensor
        // events before the service reports that it has started.
        host.pumpUntil(() -> !host.events("start").isEmpty(), 5000);
    }

    private void send(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    /** Gravity and magnetic readings, then a moving device (gyro and linear acceleration every 20 ms); returns the rounds. */
    private int move(long millis) throws InterruptedException {
        // Gravity and magnetic come first, so every later linear acceleration can be turned into
        // the earth frame. In the full scope these two readings also become stored rows.
        send(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        long end = System.currentTimeMillis() + millis;
        int rounds = 0;
        // Each round sends one gyro and one linear-acceleration event, so 2 × rounds motions are
        // expected. The round count depends on wall-clock time, which is why move returns it.
        for (; System.currentTimeMillis() < end; rounds++) {
            send(Sensor.TYPE_GYROSCOPE, rounds % 7, 1, 0);
            send(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, (float) Math.sin(rounds));
            // Pumping in every round lets the service handle the work posted by that round's
            // events.
            host.pump();
            Thread.sleep(20);
        }
        return rounds;
    }

    private void stop() {
        assertTrue(host.callAndWait("stop").ok);
        host.pumpUntil(() -> !host.events("stop").isEmpty(), 5000);
    }

    private List<?> collected(String option, String key) {
        WritableMap options = Arguments.createMap();
        options.putBoolean(option, true);
        // The reply's value is a map, and key selects the list inside it, such as "motions" or
        // "gaitMotions".
        return (List<?>) ((Map<?, ?>) host.callAndWait("getCollectedData", options).value()).get(key);
    }

    private static Set<Object> providers(List<?> motions) {
        Set<Object> providers = new HashSet<>();
        for (Object motion : motions) {
            providers.add(((Map<?, ?>) motion).get("provider"));
        }
        return providers;
    }

    @Test
    public void rawProviderSendsThrottledMotionEventsStoresEveryMotionAndPushesThem() throws Exception {
        start(Config.MOTION_RAW_PROVIDER, Config.MOTION_DATA_SCOPE_FULL);
        long started = System.currentTimeMillis();
        int rounds = move(1000);
        Thread.sleep(250); // due for an event, but these are no gyro or acceleration
        send(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, 0, 0, 0, 1);
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        // elapsed runs from start to the last sensor event and bounds how many motion events fit.
        long elapsed = System.currentTimeMillis() - started;
        host.pump();
        stop();

        // At most one event per 200 ms, gyro and acceleration only.
        List<Object> events = host.events("motion");
        // For example, with elapsed near 1300 ms at most 1300 / 200 + 1 = 7 events can appear, and
        // about a second of movement should give at least 3.
        assertTrue(events.size() >= 3 && events.size() <= elapsed / 200 + 1);
        assertTrue(Set.of("GYROSCOPE", "ACCELEROMETER").containsAll(providers(events)));
        double last = -1000;
        for (Object event : events) {
            double time = (Double) ((Map<?, ?>) event).get("time");
            // 195 rather than 200 leaves a few milliseconds of slack in the event times.
            assertTrue(time - last >= 195);
            last = time;
        }

        // Every motion is stored; the full scope adds gravity, magnetic, rotation and orientation rows.
        List<?> stored = collected("motion", "motions");
        // The stored rows are 2 × rounds gyro and acceleration motions plus 4 more: one each for
        // gravity, magnetic, rotation and orientation.
        assertEquals(2 * rounds + 4, stored.size());
        assertEquals(Set.of("GYROSCOPE", "ACCELEROMETER", "GRAVITY", "MAGNETIC_FIELD", "GEOMAGNETIC_ROTATION",
                "ORIENTATION"), providers(stored));

        // pushData sends them as CSV: a header, then a row for each gyro and acceleration motion.
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            WritableMap push = Arguments.createMap();
            push.putString("type", "motion");
            push.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/motions.csv");
            push.putString("method", "POST");
            assertEquals("UPLOADED", ((Map<?, ?>) host.callAndWait("pushData", push).value()).get("status"));
        } finally {
            server.stop(0);
        }
        // Only the first request body is checked.
        String[] lines = bodies.get(0).split("\n");
        assertTrue(lines[0].startsWith("Time since start in ms,Time,Source,"));
        // One header line plus 2 × rounds rows. The gravity, magnetic, rotation and orientation
        // rows are stored but not written to the CSV.
        assertEquals(1 + 2 * rounds, lines.length);
    }

    @Test
    public void gaitProviderStoresMotionsAndReportsAChangedGait() throws Exception {
        start(Config.MOTION_GAIT_PROVIDER, Config.MOTION_DATA_SCOPE_NORMAL);
        // A little more than three windows: without a tree each is UNKNOWN, and the gait is reported once.
        int rounds = move(3500);
        stop();

        List<Object> events = host.events("gait_motion");
        assertEquals(1, events.size());
        Map<?, ?> gait = (Map<?, ?>) events.get(0);
        assertEquals(BackgroundGaitMotion.GAIT_UNKNOWN, gait.get("gait"));
        List<?> stored = collected("gait", "gaitMotions");
        assertEquals(1, stored.size());
        // The stored gait row carries the same time as the event sent to JS.
        assertEquals(gait.get("time"), ((Map<?, ?>) stored.get(0)).get("time"));
        // The normal scope stores only gyro and acceleration motions, with no rows for the single
        // gravity and magnetic readings.
        assertEquals(2 * rounds, collected("motion", "motions").size());
    }

    @Test
    public void disabledProviderRegistersNoSensorListener() throws Exception {
        start(Config.MOTION_DISABLED, Config.MOTION_DATA_SCOPE_FULL);
        // Disabled motion registers no listener, so the events move sends reach nobody and nothing
        // is stored.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        move(50);
        stop();
        assertEquals(0, collected("motion", "motions").size());
    }
}
