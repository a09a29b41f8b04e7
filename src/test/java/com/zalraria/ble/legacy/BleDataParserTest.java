/*
 * Drives BleDataParser against ReinsDeviceStandIn on Robolectric's Bluetooth shadows, moving the
 * main looper's clock by hand so GATT callbacks, retries and timers run when a test asks. A
 * Recorder collects the callbacks the parser makes. The tests check connection and status changes,
 * reads and writes of device settings, failure paths, data and index streams, offset calibration,
 * the leader and follower link, and the exact bytes written, also through
 * ReinsBleDeviceCommunication. Most parser calls return a Promise, and settle steps the looper
 * until that Promise is done.
 */
package com.zalraria.ble.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.github.jparkie.promise.Promise;
import com.zalraria.ble.BleDataDelegate;
import com.zalraria.ble.com.ReinsBleDeviceCommunication;
import com.zalraria.ble.com.commands.Connect;
import com.zalraria.ble.com.commands.reins.SetFollowerMacAddress;
import com.zalraria.ble.com.commands.reins.SetMode;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.ble.data.BuildVersion;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reins.device.ReinsDeviceStandIn;

/** BleDataParser driving a reins device, as the module and RawBleProvider do. */
@RunWith(RobolectricTestRunner.class)
public class BleDataParserTest {
    /** 2024-03-15 10:30:45 UTC. */
    private static final Date BUILT = new Date(1710498645000L);

    /**
     * Created anew for each test together with the parser, so settings written and write failures
     * switched on never carry over.
     */
    private ReinsDeviceStandIn device;
    private final Recorder recorder = new Recorder();
    private BleDataParser parser;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The device reports version 0.5, as the isAtLeast checks show, with BUILT as its build
        // date.
        device = new ReinsDeviceStandIn("C0:FF:EE:00:00:01", 0, 5, BUILT);
        parser = new BleDataParser(RuntimeEnvironment.getApplication(), recorder);
    }

    @Test
    public void connectsAndControlsTheDevice() {
        // By the time connect resolves, the recorder holds the address, a connected status and an
        // MTU of 512.
        assertTrue(settle(parser.connect(device.getDevice())).isSuccessful());
        assertTrue(parser.isConnected());
        assertEquals("C0:FF:EE:00:00:01", recorder.connected);
        assertEquals(BleDeviceStatus.STATUS_CONNECTED, recorder.status.getStatus());
        assertEquals(512, recorder.status.getMtu());

        // getBuildVersion gives the version as a hex string, and getBuildVersionObject turns the
        // same data into a BuildVersion.
        assertEquals("00050020240315FF103045", settle(parser.getBuildVersion()).get());
        BuildVersion version = settle(parser.getBuildVersionObject()).get();
        assertTrue(version.isAtLeast(0, 5) && !version.isAtLeast(0, 6));
        assertEquals(BUILT, version.getBuildDate());

        assertTrue(settle(parser.setForceScale(2.5)).isSuccessful());
        assertEquals(2.5, settle(parser.getForceScale()).get(), 0);
        // A successful scale write also updates the status handed to the delegate.
        assertEquals(2.5, recorder.status.getScale(), 0);

        assertTrue(settle(parser.setOffsetAutoCalibrationEnable(true)).isSuccessful());
        assertTrue(settle(parser.getOffsetAutoCalibrationEnable()).get());
        settle(parser.setOffsetAutoCalibrationEnable(false));
        assertFalse(settle(parser.getOffsetAutoCalibrationEnable()).get());

        assertTrue(settle(parser.requestIdentify()).isSuccessful());
        assertEquals(1, device.getIdentifyCount());

        assertTrue(settle(parser.disconnect()).isSuccessful());
        assertEquals("C0:FF:EE:00:00:01", recorder.disconnected);
        assertEquals(BleDeviceStatus.STATUS_DISCONNECTED, recorder.status.getStatus());
        // After disconnect, reads and writes fail at once with "No connected device" instead of
        // waiting.
        assertEquals("No connected device", settle(parser.getForceScale()).getError().getMessage());
        assertEquals("No connected device", settle(parser.setOffsetAutoCalibrationEnable(true)).getError().getMessage());
    }

    @Test
    public void aRenewedOrDroppedLinkLeavesNothingOpenOrWaiting() {
        settle(parser.connect(device.getDevice()));
        // Connecting again to the same device opens a new GATT; the first one is closed and only
        // the second stays open.
        settle(parser.connect(device.getDevice()));
        List<BluetoothGatt> gatts = shadowOf(device.getDevice()).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertFalse(shadowOf(gatts.get(1)).isClosed());

        // The link drops while a read still waits for its answer.
        gatts.get(1).getService(ReinsDeviceStandIn.SERVICE).getCharacteristic(ReinsDeviceStandIn.FORCE_SCALE).setValue((byte[]) null);
        Promise<Double> scale = parser.getForceScale();
        // Lets the read reach the device before the link drops, so the promise is still waiting
        // when the disconnection arrives.
        idle(10);
        shadowOf(gatts.get(1)).notifyDisconnection(device.getAddress());
        // The waiting read must fail rather than hang, and a fresh connect must still succeed, so
        // the drop left no request queued.
        assertFalse(settle(scale).isSuccessful());
        assertTrue(settle(parser.connect(device.getDevice())).isSuccessful());
    }

    @Test
    public void cancellingAnIdleIndexSyncAnswersAtOnce() {
        // A BleIndexSync with nothing running completes its cancel promise right away.
        assertTrue(settle(new BleIndexSync(Looper.getMainLooper()).cancel()).isSuccessful());
    }

    @Test
    public void failedWritesReachTheCaller() {
        settle(parser.connect(device.getDevice()));
        settle(parser.setForceScale(1.5));

        // Makes the device reject writes with status 0x03, which the error message names
        // GATT_WRITE_NOT_PERMITTED; passing 0 below accepts writes again.
        device.failWrites(0x03);
        Promise<Void> scale = settle(parser.setForceScale(4.0));
        assertFalse(scale.isSuccessful());
        assertEquals("GATT_WRITE_NOT_PERMITTED", scale.getError().getMessage());
        // The rejected write leaves the delegate's scale at the last accepted value, 1.5, while a
        // rejected calibration write turns that status to unknown.
        assertEquals(1.5, recorder.status.getScale(), 0);
        Promise<Void> calibration = settle(parser.setOffsetAutoCalibrationEnable(true));
        assertFalse(calibration.isSuccessful());
        assertEquals(BleDeviceStatus.STATUS_AUTO_OFFSET_CALIBRATION_UNKNOWN, recorder.status.getOffsetAutoCalibrateEnabled());
        assertFalse(settle(parser.requestOffsetCalibration()).isSuccessful());

        device.failWrites(0);
        // The device itself kept 1.5, and a calibration request goes through again once writes are
        // accepted.
        assertEquals(1.5, settle(parser.getForceScale()).get(), 0);
        assertTrue(settle(parser.requestOffsetCalibration()).isSuccessful());
    }

    @Test
    public void streamsForceInContiguousPackets() {
        settle(parser.connect(device.getDevice()));
        settle(parser.setForceScale(2.0));
        settle(parser.startDataListening(10));
        settle(parser.setMode(BleDataParser.SM_CM_FORCE, BleDataParser.SM_TM_REAL_TIME));
        idle(1000);

        // Each packet begins exactly 10 indices after the one before, so the stream has no gap or
        // overlap.
        assertTrue(recorder.data.size() >= 7);
        long next = recorder.data.get(0).index;
        for (Packet packet : recorder.data) {
            assertEquals(next, packet.index);
            assertEquals(10, packet.values.length);
            for (int i = 0; i < 10; i++) {
                // With the scale of 2.0 set above, each value is ten times device.forceAt for its
                // index.
                assertEquals(10 * device.forceAt(packet.index + i), packet.values[i]);
            }
            next += 10;
        }

        settle(parser.resetMode());
        int packets = recorder.data.size();
        idle(1000);
        // After resetMode no packet arrives during the next second.
        assertEquals(packets, recorder.data.size());
    }

    @Test
    public void indexNotificationsFollowTheIntervalAndOffset() {
        settle(parser.connect(device.getDevice()));
        // An interval outside 25–18750 ms fails with a message naming the bounds.
        assertEquals("Notification interval out of bounds 25 - 18750", settle(parser.startIndexListening(20)).getError().getMessage());
        settle(parser.startIndexListening(250));
        idle(1000);
        // At 250 ms, four notifications arrive in one second, 20 indices apart, which is 12.5 ms
        // per index.
        assertEquals(4, recorder.indexes.size());
        assertEquals(20, recorder.indexes.get(1) - recorder.indexes.get(0));

        long before = settle(parser.getCurrentIndex()).get().getResponse();
        settle(parser.setIndexOffset(40000));
        long after = settle(parser.getCurrentIndex()).get().getResponse();
        assertEquals(40000, after - before);
        settle(parser.setIndexOffset(-5));
        // The second offset replaces the first: the index ends 5 below the starting reading, not
        // 39995 above it.
        assertEquals(-5, settle(parser.getCurrentIndex()).get().getResponse() - before);

        settle(parser.startIndexListening(14000));
        int count = recorder.indexes.size();
        // After restarting at 14000 ms, no notification comes within 13900 ms and one arrives by
        // 14100 ms.
        idle(13900);
        assertEquals(count, recorder.indexes.size());
        idle(200);
        assertEquals(count + 1, recorder.indexes.size());
    }

    @Test
    public void offsetCalibrationRunsToItsEnd() {
        settle(parser.connect(device.getDevice()));
        Promise<Void> started = parser.requestOffsetCalibration();
        // A second request while the first still runs fails at once.
        assertEquals("Offset calibration ongoing", parser.requestOffsetCalibration().getError().getMessage());
        assertTrue(settle(started).isSuccessful());
        idle(2000);

        // Recorder keeps each nonzero step once, so this is the whole step sequence; afterwards
        // the device has stopped streaming and a new calibration may start.
        assertEquals(List.of(1, 2, 3, 4, 255), recorder.calibration);
        assertFalse(device.isStreaming());
        assertTrue(settle(parser.requestOffsetCalibration()).isSuccessful());
    }

    @Test
    public void leaderStreamsWithItsFollower() {
        ReinsDeviceStandIn follower = new ReinsDeviceStandIn("C0:FF:EE:00:00:02", 0, 5, BUILT);
        Recorder followerRecorder = new Recorder();
        BleDataParser followerParser = new BleDataParser(RuntimeEnvironment.getApplication(), followerRecorder);
        settle(parser.connect(device.getDevice()));
        settle(followerParser.connect(follower.getDevice()));

        settle(parser.startFollowerStateListening());
        settle(parser.setFollowerMacAddress("c0:ff:ee:00:00:02"));
        idle(500);
        // Given the follower's address, the leader reports follower state 1 and reads the address
        // back in lower case.
        assertEquals(List.of(1), recorder.followerStates);
        assertEquals("c0:ff:ee:00:00:02", settle(parser.getFollowerMacAddress()).get());

        settle(parser.startDataListening(20));
        settle(followerParser.startDataListening(20));
        // Only the leader gets a mode; the follower still streams, from the same first index and
        // with as many packets.
        settle(parser.setMode(BleDataParser.SM_CM_FORCE, BleDataParser.SM_TM_REAL_TIME_WITH_SMALL_BUFFER));
        idle(1000);
        assertEquals(recorder.data.get(0).index, followerRecorder.data.get(0).index);
        assertEquals(recorder.data.size(), followerRecorder.data.size());

        settle(parser.setFollowerMacAddress("00:00:00:00:00:00"));
        idle(500);
        // Setting this address turns the reported follower state to 0, recorded after the earlier
        // 1.
        assertEquals(List.of(1, 0), recorder.followerStates);
        assertEquals(0, (int) settle(parser.getFollowerState()).get());
    }

    @Test
    public void writesTheProtocolBytes() {
        settle(parser.connect(device.getDevice()));
        settle(parser.setMode(BleDataParser.SM_CM_FORCE, BleDataParser.SM_TM_REAL_TIME));
        // Only the middle byte differs between transfer modes, and resetMode writes three zero
        // bytes.
        assertArrayEquals(bytes(0x02, 0x00, 0x16), written());
        settle(parser.setMode(BleDataParser.SM_CM_FORCE, BleDataParser.SM_TM_BUFFER_AND_SEND_ON_DEMAND));
        assertArrayEquals(bytes(0x02, 0x20, 0x16), written());
        settle(parser.resetMode());
        assertArrayEquals(bytes(0, 0, 0), written());
        settle(parser.setIndexOffset(300));
        // 300 is 0x012C and goes out as 2C 01 in two bytes, while 40000, 0x9C40, is written as
        // four bytes, lowest first.
        assertArrayEquals(bytes(0x2C, 0x01), written());
        settle(parser.setIndexOffset(40000));
        assertArrayEquals(bytes(0x40, 0x9C, 0x00, 0x00), written());
        settle(parser.disconnect());

        // The command layer that TrainingBleProvider uses writes the same bytes.
        ReinsBleDeviceCommunication comm = new ReinsBleDeviceCommunication(RuntimeEnvironment.getApplication(), recorder);
        // A second client on the same device; its Connect opens another GATT, which written() now
        // reads from.
        await(comm.exec(new Connect(device.getDevice())));
        await(comm.exec(new SetMode(SetMode.SM_CM_FORCE, SetMode.SM_TM_REAL_TIME_WITH_SMALL_BUFFER)));
        assertArrayEquals(bytes(0x02, 0x10, 0x16), written());
        await(comm.exec(new SetFollowerMacAddress("C0:FF:EE:0A:0B:0C")));
        // The address is written as its six bytes in order, with the upper-case text read as hex.
        assertArrayEquals(bytes(0xC0, 0xFF, 0xEE, 0x0A, 0x0B, 0x0C), written());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(Flowable<?> flowable) {
        TestSubscriber<?> subscriber = flowable.test();
        // Waits up to 100 steps of 10 ms for a value, then requires exactly one value and no
        // error.
        for (int i = 0; i < 100 && subscriber.values().isEmpty(); i++) {
            idle(10);
        }
        subscriber.assertNoErrors().assertValueCount(1);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each int is cut to its low byte, so values above 127 such as 0xC0 can be given as
            // plain ints.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private byte[] written() {
        List<BluetoothGatt> gatts = shadowOf(device.getDevice()).getBluetoothGatts();
        // Reads the newest GATT because every connect opens another, and the latest writes go
        // through the last one.
        return shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
    }

    private static <T> Promise<T> settle(Promise<T> promise) {
        // Callbacks come at once; retries and timers need the clock to move.
        for (int i = 0; i < 100 && !promise.isDone(); i++) {
            // idle runs only tasks already due; the clock moves 10 ms just when the promise is
            // still pending, which caps the wait at about one simulated second.
            shadowOf(Looper.getMainLooper()).idle();
            if (!promise.isDone()) idle(10);
        }
        assertTrue(promise.isDone());
        return promise;
    }

    private static class Packet {
        final long index;
        final int[] values;

        Packet(long index, int[] values) {
            this.index = index;
            this.values = values;
        }
    }

    /**
     * Keeps the latest connected and disconnected addresses and status, and appends each data
     * packet, index, follower state and calibration step in the order they arrive.
     */
    private static class Recorder implements BleDataDelegate {
        String connected;
        String disconnected;
        BleDeviceStatus status;
        final List<Packet> data = new ArrayList<>();
        final List<Long> indexes = new ArrayList<>();
        final List<Integer> followerStates = new ArrayList<>();
        final List<Integer> calibration = new ArrayList<>();

        @Override
        public void attributesUpdated(String address, HashMap<String, Integer> attributes) {
        }

        /** BleDataParser passes the packet's begin index first. */
        @Override
        public void sensorDataReceived(long beginIndex, long timestamp, int[] values) {
            data.add(new Packet(beginIndex, values));
        }

        @Override
        public void sensorIndexReceived(long timestamp, long index) {
            indexes.add(index);
        }

        @Override
        public void followerStateReceived(long timestamp, int state) {
            followerStates.add(state);
        }

        @Override
        public void onStatusChange(String address, BleDeviceStatus status) {
            this.status = status;
            int step = status.getOffsetCalibrationStatus();
            // A step is added only when nonzero and different from the last one, so repeated
            // status updates at the same step are counted once.
            if (step != 0 && (calibration.isEmpty() || calibration.get(calibration.size() - 1) != step)) {
                calibration.add(step);
            }
        }

        @Override
        public void connected(String address) {
            connected = address;
        }

        @Override
        public void disconnected(String address) {
            disconnected = address;
        }

        @Override
        public void disconnectedUnexpectedly(String address) {
        }
    }
}
