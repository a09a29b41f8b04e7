/*
 * Exercises BLE scanning, device commands and force collection end to end through AppHost. Calls
 * reach the module as JS calls would, answers come back through success and error callbacks, and
 * events sent to JS are read back by name. The device objects run on the main looper's clock while
 * some app timers use the wall clock, so run, until and answer move the looper along with real
 * time while pumping the host. collect drives a whole session for a given BLE provider. It checks
 * the status sequence, that left and right samples line up with each device's own measurements,
 * the processed summaries, and that the stored copy matches what was emitted.
 */
package com.zalraria.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.zalraria.AppHost;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.ble.data.Force;
import com.zalraria.ble.legacy.RawBleProvider;
import com.zalraria.worker.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import reins.device.ReinsDeviceStandIn;

/** BLE scanning, device control and force collection through the module and the service as the app joins them, with reins devices. */
@RunWith(RobolectricTestRunner.class)
public class BleAppTest {
    /**
     * MAIN and SECOND get device objects in the tests; UNKNOWN never does, so calls aimed at it
     * take the unknown-device path.
     */
    private static final String MAIN = "C0:FF:EE:00:00:01";
    private static final String SECOND = "C0:FF:EE:00:00:02";
    private static final String UNKNOWN = "C0:FF:EE:00:00:09";
    /** 2024-03-15 10:30:45 UTC. */
    private static final Date BUILT = new Date(1710498645000L);

    private AppHost host;

    @Before
    public void setUp() {
        // A new host per test resets the statics and launches the activity. Bluetooth is enabled
        // and location permission granted before any scan or connection.
        host = new AppHost();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void scanReportsADeviceOncePerFiveSecondsUntilStopped() {
        // Only MAIN advertises here, so at most one address can appear in the results.
        new ReinsDeviceStandIn(MAIN, 0, 5, BUILT).startAdvertising();
        host.call("startScanBleDevices");
        run(1500);
        List<Object> results = host.events("ble_scan_result");
        assertEquals(1, results.size());
        Map<?, ?> result = (Map<?, ?>) results.get(0);
        assertEquals(MAIN, result.get("address"));
        assertEquals(-60, result.get("rssi"));
        Map<?, ?> advertisement = (Map<?, ?>) result.get("advertisement");
        assertEquals(List.of(ReinsDeviceStandIn.SERVICE.toString()), advertisement.get("serviceUuids"));
        assertEquals("Reins", advertisement.get("localName"));

        // Advertised every second: the repeats within 5 s are dropped, the next one is reported.
        run(3000);
        // At 4.5 s the repeats seen within five seconds of the first report are dropped; by 6.5 s
        // one more result has been reported.
        assertEquals(1, host.events("ble_scan_result").size());
        run(2000);
        assertEquals(2, host.events("ble_scan_result").size());

        host.call("stopScanBleDevices");
        // Stopping leaves no active scan on the shadow scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void controlsADeviceAndRefusesUnknownOnes() {
        ReinsDeviceStandIn device = new ReinsDeviceStandIn(MAIN, 0, 5, BUILT);
        // Connecting answers ok and then emits both ble_connected and a status change for the
        // address.
        assertTrue(answer("connectBleDevice", MAIN).ok);
        assertEquals(Map.of("address", MAIN), last("ble_connected"));
        assertEquals(MAIN, last("ble_device_status_change").get("macAddress"));
        assertEquals(BleDeviceStatus.STATUS_CONNECTED, last("ble_device_status_change").get("status"));

        assertEquals(Map.of("buildVersion", "00050020240315FF103045"), answer("getBuildVersion", MAIN).value());
        assertTrue(answer("setForceScale", MAIN, 2.5).ok);
        assertEquals(Map.of("scale", 2.5), answer("getForceScale", MAIN).value());
        // The string form is parsed into the same scale. The status change carries the new value,
        // so 1.25 shows up both in the answer and in the event.
        assertTrue(answer("setForceScaleString", MAIN, "1.25").ok);
        assertEquals(Map.of("scale", 1.25), answer("getForceScale", MAIN).value());
        assertEquals(1.25, last("ble_device_status_change").get("scale"));
        AppHost.Reply malformed = answer("setForceScaleString", MAIN, "1,5");
        assertFalse(malformed.ok);
        // The text of the parse error reaches JS: Double-style parsing rejects "1,5" with this
        // NumberFormatException message.
        assertEquals("For input string: \"1,5\"", malformed.value());
        // A write the device refuses reaches JS as an error.
        device.failWrites(0x03);
        assertFalse(answer("setForceScale", MAIN, 4.0).ok);
        // Writes are accepted again, so the calls after this point succeed.
        device.failWrites(0);

        assertTrue(answer("setOffsetAutoCalibrationEnable", MAIN, true).ok);
        assertEquals(true, answer("getOffsetAutoCalibrationEnable", MAIN).value());
        assertTrue(answer("requestOffsetCalibration", MAIN).ok);
        // 1.5 s lets the calibration finish before its status is read from the latest status
        // change.
        run(1500);
        assertEquals(255, last("ble_device_status_change").get("offsetCalibrationStatus"));
        assertTrue(answer("requestIdentify", MAIN).ok);
        // The identify command reached the device exactly once.
        assertEquals(1, device.getIdentifyCount());
        assertTrue(answer("resetMode", MAIN).ok);

        assertTrue(answer("disconnectBleDevice", MAIN).ok);
        assertEquals(Map.of("address", MAIN), last("ble_disconnected"));
        assertEquals(BleDeviceStatus.STATUS_DISCONNECTED, last("ble_device_status_change").get("status"));

        // Each row is a method name followed by its arguments after the address.
        Object[][] calls = {{"getForceScale"}, {"setForceScale", 1.0}, {"setForceScaleString", "1"}, {"getBuildVersion"},
                {"setOffsetAutoCalibrationEnable", true}, {"getOffsetAutoCalibrationEnable"},
                {"requestOffsetCalibration"}, {"requestIdentify"}, {"resetMode"}};
        for (Object[] call : calls) {
            Object[] args = call.clone();
            // The clone's first slot, which held the method name, becomes the address.
            // {"setForceScale", 1.0} turns into the arguments (UNKNOWN, 1.0).
            args[0] = UNKNOWN;
            AppHost.Reply reply = answer((String) call[0], args);
            assertFalse(reply.ok);
            // The method name is the assertion message, so a failure shows which call did not
            // answer "Unknown device".
            assertEquals(call[0].toString(), "Unknown device", reply.value());
        }
        // The parser's message comes first, whatever the address.
        assertEquals("For input string: \"x\"", answer("setForceScaleString", UNKNOWN, "x").value());
        // Disconnecting an address never connected still tells JS it is disconnected.
        assertTrue(answer("disconnectBleDevice", UNKNOWN).ok);
        assertEquals(Map.of("address", UNKNOWN), last("ble_disconnected"));
    }

    @Test
    public void reportsBluetoothCapabilities() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // isBluetoothEnabled answers through callbacks, while the PHY queries below return their
        // value straight from call.
        assertEquals(true, host.callAndWait("isBluetoothEnabled").value());
        adapter.setEnabled(false);
        assertEquals(false, host.callAndWait("isBluetoothEnabled").value());

        adapter.setIsLeCodedPhySupported(true);
        adapter.setIsLe2MPhySupported(false);
        assertEquals(true, host.call("isLeCodedPhySupported"));
        assertEquals(false, host.call("isLe2MPhySupported"));
        adapter.setIsLeCodedPhySupported(false);
        adapter.setIsLe2MPhySupported(true);
        assertEquals(false, host.call("isLeCodedPhySupported"));
        assertEquals(true, host.call("isLe2MPhySupported"));
    }

    /** Below 0.4 both devices stream on their own; the secondary's index is synced to the main's. */
    @Test
    public void rawProviderSyncsTheIndexesOfOlderDevices() {
        ReinsDeviceStandIn main = new ReinsDeviceStandIn(MAIN, 0, 3, BUILT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ReinsDeviceStandIn second = new ReinsDeviceStandIn(SECOND, 0, 3, BUILT);
        // Created 3 s apart on the looper clock: at 12.5 ms per index, 3000 / 12.5 = 240 indexes
        // lie between them, and collect must still bring them within one.
        assertEquals(240, main.currentIndex() - second.currentIndex());
        collect(Config.BLE_RAW_PROVIDER, main, second);
    }

    /** From 0.4 on the main device leads: the secondary follows its index and streams with it. */
    @Test
    public void rawProviderLeadsTheFollowerFrom04() {
        collect(Config.BLE_RAW_PROVIDER, new ReinsDeviceStandIn(MAIN, 0, 4, BUILT), new ReinsDeviceStandIn(SECOND, 0, 4, BUILT));
    }

    /** A start stopped while it initializes leaves the provider able to start again. */
    @Test
    public void rawProviderStartsAgainAfterAStopDuringItsStart() {
        new ReinsDeviceStandIn(MAIN, 0, 5, BUILT);
        new ReinsDeviceStandIn(SECOND, 0, 5, BUILT);
        Config config = Config.getDefault();
        config.setBleMainPeripheralUuid(MAIN);
        config.setBleSecondaryPeripheralUuid(SECOND);
        // Driven directly, without the module, with the service as delegate.
        RawBleProvider provider = new RawBleProvider(host.app);
        provider.setDelegate(host.service());
        provider.onCreate();
        provider.onConfigure(config);
        provider.onStart();
        // The stop comes right after onStart, before initialization can complete. After a second,
        // a new start must reach isStarted within 15 s.
        provider.promisedStop();
        run(1000);
        provider.onStart();
        until(provider::isStarted, 15000);
    }

    @Test
    public void trainingProviderCollects() {
        collect(Config.BLE_TRAINING_PROVIDER, new ReinsDeviceStandIn(MAIN, 0, 5, BUILT), new ReinsDeviceStandIn(SECOND, 0, 5, BUILT));
    }

    private void collect(int provider, ReinsDeviceStandIn main, ReinsDeviceStandIn second) {
        WritableMap options = Arguments.createMap();
        // Only the BLE provider is enabled. Index sync polls 10 times and discards 2, which keeps
        // the run short.
        options.putInt("locationProvider", Config.LOCATION_DISABLED);
        options.putInt("motionProvider", Config.MOTION_DISABLED);
        options.putInt("bleProvider", provider);
        options.putString("bleMainPeripheralUuid", MAIN);
        options.putString("bleSecondaryPeripheralUuid", SECOND);
        options.putInt("bleIndexSyncPollSize", 10);
        options.putInt("bleIndexSyncPollDiscard", 2);
        assertTrue(answer("configure", options).ok);
        assertTrue(answer("start").ok);
        until(() -> statuses().contains(AbstractBleProvider.TRAINING_SESSION_RUNNING), 15000);
        // Once running, exactly statuses 1 and 2 have been emitted, both devices stream, and their
        // indexes differ by at most one.
        assertEquals(List.of(1, 2), statuses());
        assertTrue(main.isStreaming() && second.isStreaming());
        assertTrue(Math.abs(main.currentIndex() - second.currentIndex()) <= 1);
        // 1.3 s of streaming is about 104 indexes at 12.5 ms each, enough for the more than 60
        // paired samples required below.
        run(1300);

        assertTrue(answer("stop").ok);
        until(() -> !host.events("stop").isEmpty(), 15000);
        // Stopping adds statuses 3 and 4, and both devices stop streaming.
        assertEquals(List.of(1, 2, 3, 4), statuses());
        assertFalse(main.isStreaming() || second.isStreaming());

        List<Map<?, ?>> samples = new ArrayList<>();
        // Each ble_sample_data event carries a list under "force"; the lists are joined in
        // emission order.
        for (Object event : host.events("ble_sample_data")) {
            for (Object sample : (List<?>) ((Map<?, ?>) event).get("force")) {
                samples.add((Map<?, ?>) sample);
            }
        }
        // A pair counts only when both left and right hold a valid value.
        long paired = samples.stream().filter(s -> !Force.INVALID_VALUE.equals(s.get("left")) && !Force.INVALID_VALUE.equals(s.get("right"))).count();
        assertTrue(paired + " of " + samples.size(), paired > 60);
        // MAIN feeds the left values and SECOND the right ones.
        assertTrue(matches(samples, "left", main));
        assertTrue(matches(samples, "right", second));

        List<Object> processed = host.events("ble_processed_sample_data");
        assertTrue(processed.size() >= 2);
        for (int i = 0; i < processed.size(); i++) {
            Map<?, ?> p = (Map<?, ?>) processed.get(i);
            for (String side : new String[] {"Left", "Right"}) {
                int min = (Integer) p.get("min" + side), max = (Integer) p.get("max" + side);
                // Each side's min is at least 500, max does not exceed maxHold or 2500, and min is
                // no greater than max.
                assertTrue(p.toString(), 500 <= min && min <= max && max <= (Integer) p.get("maxHold" + side) && max <= 2500);
            }
            if (i > 0) {
                double gap = (Double) p.get("time") - (Double) ((Map<?, ?>) processed.get(i - 1)).get("time");
                // Consecutive processed events are between 400 and 700 ms apart.
                assertTrue("gap " + gap, gap > 400 && gap < 700);
            }
        }

        WritableMap what = Arguments.createMap();
        what.putBoolean("bleSampleData", true);
        List<?> stored = (List<?>) ((Map<?, ?>) answer("getCollectedData", what).value()).get("bleSampleData");
        // The stored rows match the emitted samples one for one and in the same order, comparing
        // time, left and right.
        assertEquals(samples.size(), stored.size());
        for (int i = 0; i < stored.size(); i++) {
            Map<?, ?> row = (Map<?, ?>) stored.get(i);
            assertEquals(samples.get(i), Map.of("time", row.get("time"), "left", row.get("left"), "right", row.get("right")));
        }
    }

    /**
     * Whether the side's values are the device's measurements at consecutive indexes (the sample
     * times are 12.5 ms an index apart), invalid values left out.
     */
    private static boolean matches(List<Map<?, ?>> samples, String side, ReinsDeviceStandIn device) {
        // Samples are placed on the device's index line from their time offsets.
        double t0 = (Double) samples.get(0).get("time");
        // Each candidate starting index is tried until one explains every sample; start stays
        // below the device's current index.
        for (long start = 1; start < device.currentIndex(); start++) {
            boolean all = true;
            for (int i = 0; i < samples.size() && all; i++) {
                int value = (Integer) samples.get(i).get(side);
                // For example, a sample 25 ms after t0 maps to start + round(25 / 12.5) = start +
                // 2.
                long index = start + Math.round(((Double) samples.get(i).get("time") - t0) / 12.5);
                // The device's force times 10 must equal the value, unless the value is invalid,
                // which matches any index.
                all = value == Force.INVALID_VALUE || value == 10 * device.forceAt(index);
            }
            if (all) return true;
        }
        // No starting index fitted every sample.
        return false;
    }

    /**
     * Collects the training-session statuses in the order the events were emitted.
     */
    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (Object event : host.events("training_session_status_change")) {
            statuses.add((Integer) ((Map<?, ?>) event).get("status"));
        }
        return statuses;
    }

    private Map<?, ?> last(String event) {
        List<Object> events = host.events(event);
        // Throws when no event of that name has been emitted yet.
        return (Map<?, ?>) events.get(events.size() - 1);
    }

    /** Calls a method with success and error callbacks, and runs the app until it answers. */
    private AppHost.Reply answer(String method, Object... args) {
        // The callbacks are the last two arguments, as in AppHost.callAndWait. Waiting goes
        // through until, so the looper clock keeps pace and the limit is 15 s.
        AppHost.Reply reply = new AppHost.Reply();
        Object[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = reply.success;
        all[args.length + 1] = reply.error;
        host.call(method, all);
        until(() -> reply.answered, 15000);
        return reply;
    }

    private void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The limit is a second longer than the run, so the wall-clock condition is met before the
        // timeout.
        until(() -> System.currentTimeMillis() >= end, millis + 1000);
    }

    /**
     * Runs the app until the condition holds. The devices live on the main looper's clock, the
     * app's timers partly on the wall clock: the looper's clock is moved along with the wall clock.
     */
    private void until(BooleanSupplier condition, long timeoutMillis) {
        long start = System.currentTimeMillis();
        long looperStart = SystemClock.uptimeMillis();
        while (!condition.getAsBoolean()) {
            long elapsed = System.currentTimeMillis() - start;
            assertTrue("timed out", elapsed < timeoutMillis);
            // How far the looper lags behind wall time since the start. With looperStart 1000, 200
            // ms elapsed and the looper at 1150: 1000 + 200 - 1150 = 50 ms to idle.
            long behind = looperStart + elapsed - SystemClock.uptimeMillis();
            // Math.max keeps the duration from going negative when the looper is already ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
            // pump binds, starts and ends the service as needed and runs the main looper's due
            // messages.
            host.pump();
            try {
                // The short sleep lets the wall clock advance, so the app's wall-clock timers can
                // come due.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
