/* Stand-in for the reins force-sensor BLE device: a plain stand-in on Robolectric's Bluetooth shadows that answers the GATT protocol this project's code defines, with computed values. */
package reins.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * One reins sensor. Creating it makes its address known to the adapter; the app connects with
 * {@code connectGatt} as usual. Everything the device does runs on the main looper, the way
 * Android delivers GATT callbacks: connection, discovery, MTU, reads, writes and descriptor writes
 * are answered there, and its streams are timed by the looper's clock.
 *
 * <p>Protocol: service 0x1533. 0x1540 build version (read, 11 bytes: major, minor, 0, then the UTC
 * build date and time as BCD yyyy MM dd FF HH mm ss); 0x1541 mode (write
 * [captureMode, code low, code high]: capture 2 with a transmit code streams force, capture 0
 * stops, capture 1 with code 0x1630 runs an offset calibration); 0x1542 own MAC (read); 0x1543
 * follower MAC (read, write 6 bytes); 0x1544 follower state (read, notify); 0x1550 data (notify
 * [beginIndex int64 LE][int16 LE ...], or calibration status [s, 0]); 0x1551 index (read, notify
 * int64 LE); 0x1552 index offset (write int16 or int32 LE); 0x1553 force scale (read, write double
 * LE); 0x1554 offset auto-calibration (read, write 1 byte); 0x1555 identify (write 1 byte). The
 * second byte of a CCCD (0x2902) write is the packet size for data (0 = 20) and the interval code
 * for index (n * 25 ms up to 200, then 5000 + (n - 200) * 250 ms; 0 = 125 ms).
 *
 * <p>The index counts measurements at 80 Hz (12.5 ms each) from power-on, starting at 1, plus the
 * index offset. A follower whose MAC a leader was given takes the leader's index and streams
 * whenever its leader does.
 */
public class ReinsDeviceStandIn {
    public static final UUID SERVICE = uuid(0x1533);
    public static final UUID BUILD_VERSION = uuid(0x1540);
    public static final UUID MODE = uuid(0x1541);
    public static final UUID MAC_ADDRESS = uuid(0x1542);
    public static final UUID FOLLOWER_MAC = uuid(0x1543);
    public static final UUID FOLLOWER_STATE = uuid(0x1544);
    public static final UUID DATA = uuid(0x1550);
    public static final UUID INDEX = uuid(0x1551);
    public static final UUID INDEX_OFFSET = uuid(0x1552);
    public static final UUID FORCE_SCALE = uuid(0x1553);
    public static final UUID AUTO_CALIB = uuid(0x1554);
    public static final UUID IDENTIFY = uuid(0x1555);
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int GATT_INVALID_ATTRIBUTE_LENGTH = 0x0D;
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final long CALIBRATION_STEP_MS = 250;
    private static final long FOLLOWER_LINK_MS = 200;

    /** Devices by their adapter's BluetoothDevice, so a leader finds its follower by MAC. */
    private static final Map<BluetoothDevice, ReinsDeviceStandIn> DEVICES = new WeakHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final List<Link> links = new ArrayList<>();
    private final byte[] buildVersion;
    private final long poweredOnAt = SystemClock.uptimeMillis();

    private long indexOffset = 0;
    private double forceScale = 1.0;
    private byte autoCalibration = 0;
    private byte[] mode = new byte[3];
    private byte[] followerMac = new byte[6];
    private int followerState = 0;
    private ReinsDeviceStandIn leader;
    private ReinsDeviceStandIn follower;
    private int dataCount = 20;
    private int identifyCount = 0;
    private int writeStatus = BluetoothGatt.GATT_SUCCESS;

    private boolean advertising = false;
    private boolean streaming = false;
    private long nextIndex;

    /**
     * A device with the given MAC address (upper case, as the adapter wants it) and firmware
     * version, built at the given time.
     */
    public ReinsDeviceStandIn(String address, int major, int minor, Date built) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        buildVersion = buildVersionBytes(major, minor, built);
        characteristic(BUILD_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(MODE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(MAC_ADDRESS, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(FOLLOWER_MAC, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(FOLLOWER_STATE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(INDEX, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(INDEX_OFFSET, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(FORCE_SCALE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(AUTO_CALIB, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(IDENTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        // An equal key from an earlier device would stay the entry's key, and its collection would drop this device.
        DEVICES.remove(device);
        DEVICES.put(device, this);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** Advertises the service every second, to matching scans, while no connection is open. */
    public void startAdvertising() {
        if (advertising) return;
        advertising = true;
        handler.post(advertise);
    }

    public void stopAdvertising() {
        advertising = false;
        handler.removeCallbacks(advertise);
    }

    /** Answers every characteristic write with this GATT status, and ignores it, until set back to 0. */
    public void failWrites(int status) {
        writeStatus = status;
    }

    /** The raw force the device measures at this index, in the scale last written. */
    public int forceAt(long index) {
        double load = 150 + 100 * Math.sin(2 * Math.PI * index / 80.0 + (device.getAddress().hashCode() & 7));
        return (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(forceScale * load)));
    }

    /** The index now, on the clock this device reports (its leader's when it follows one). */
    public long currentIndex() {
        return clock().indexAt(SystemClock.uptimeMillis());
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getIdentifyCount() {
        return identifyCount;
    }

    // ---------------------------------------------------------------------------------------
    //  GATT server
    // ---------------------------------------------------------------------------------------

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        handler.post(() -> {
            links.add(link);
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** Handles a write and gives the GATT status to answer. */
    private int onWrite(UUID uuid, byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        if (uuid.equals(MODE) && value.length == 3) {
            mode = value;
            onMode();
        } else if (uuid.equals(FOLLOWER_MAC) && value.length == 6) {
            followerMac = value;
            handler.postDelayed(this::linkFollower, FOLLOWER_LINK_MS);
        } else if (uuid.equals(INDEX_OFFSET) && (value.length == 2 || value.length == 4)) {
            indexOffset = value.length == 2 ? buffer.getShort() : buffer.getInt();
        } else if (uuid.equals(FORCE_SCALE) && value.length == 8) {
            forceScale = buffer.getDouble();
        } else if (uuid.equals(AUTO_CALIB) && value.length == 1) {
            autoCalibration = value[0];
        } else if (uuid.equals(IDENTIFY) && value.length == 1) {
            identifyCount++;
        } else {
            return GATT_INVALID_ATTRIBUTE_LENGTH;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The value a read gets now. */
    private byte[] valueOf(UUID uuid) {
        if (uuid.equals(BUILD_VERSION)) return buildVersion.clone();
        if (uuid.equals(MAC_ADDRESS)) return macBytes(device.getAddress());
        if (uuid.equals(FOLLOWER_MAC)) return followerMac.clone();
        if (uuid.equals(FOLLOWER_STATE)) return new byte[] {(byte) followerState};
        if (uuid.equals(INDEX)) return le(8).putLong(currentIndex()).array();
        if (uuid.equals(FORCE_SCALE)) return le(8).putDouble(forceScale).array();
        if (uuid.equals(AUTO_CALIB)) return new byte[] {autoCalibration};
        return new byte[0];
    }

    private void onSubscribe(Link link, UUID uuid, byte[] value) {
        boolean enabled = value.length > 0 && (value[0] & 0x01) != 0;
        int parameter = value.length > 1 ? value[1] & 0xFF : 0;
        if (!enabled) {
            link.subscriptions.remove(uuid);
            return;
        }
        link.subscriptions.put(uuid, parameter);
        if (uuid.equals(DATA)) {
            dataCount = parameter == 0 ? 20 : parameter;
        } else if (uuid.equals(INDEX)) {
            long interval = parameter == 0 ? 125 : parameter <= 200 ? parameter * 25L : 5000 + (parameter - 200) * 250L;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!link.isOpen() || !Integer.valueOf(parameter).equals(link.subscriptions.get(INDEX))) return;
                    link.send(INDEX, le(8).putLong(currentIndex()).array());
                    handler.postDelayed(this, interval);
                }
            }, interval);
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Modes, streams, follower
    // ---------------------------------------------------------------------------------------

    private void onMode() {
        int capture = mode[0] & 0xFF;
        int code = (mode[1] & 0xFF) | (mode[2] & 0xFF) << 8;
        if (capture == 2 && code != 0) {
            startStream();
            if (follower != null) follower.startStream();
        } else {
            stopStream();
            if (follower != null) follower.stopStream();
            if (capture == 1 && code == 0x1630) {
                for (int s = 1; s <= 4; s++) {
                    final byte status = (byte) s;
                    handler.postDelayed(() -> notifySubscribers(DATA, new byte[] {status, 0}), s * CALIBRATION_STEP_MS);
                }
            }
        }
    }

    private void startStream() {
        if (streaming) return;
        streaming = true;
        nextIndex = currentIndex();
        scheduleData();
    }

    private void stopStream() {
        streaming = false;
        handler.removeCallbacks(sendData);
    }

    /** The next packet leaves once the clock has passed its last measurement. */
    private void scheduleData() {
        long due = clock().uptimeOfIndex(nextIndex + dataCount);
        handler.postDelayed(sendData, Math.max(0, due - SystemClock.uptimeMillis()));
    }

    private final Runnable sendData = new Runnable() {
        @Override
        public void run() {
            if (!streaming) return;
            int count = dataCount;
            ByteBuffer packet = le(8 + 2 * count).putLong(nextIndex);
            for (int i = 0; i < count; i++) {
                packet.putShort((short) forceAt(nextIndex + i));
            }
            nextIndex += count;
            notifySubscribers(DATA, packet.array());
            scheduleData();
        }
    };

    private void linkFollower() {
        ReinsDeviceStandIn found = null;
        for (Map.Entry<BluetoothDevice, ReinsDeviceStandIn> e : DEVICES.entrySet()) {
            if (Arrays.equals(macBytes(e.getKey().getAddress()), followerMac) && e.getValue() != this) found = e.getValue();
        }
        if (follower != null && follower != found) {
            follower.stopStream();
            follower.leader = null;
        }
        follower = found;
        if (found != null) found.leader = this;
        followerState = found != null ? 1 : 0;
        notifySubscribers(FOLLOWER_STATE, new byte[] {(byte) followerState});
    }

    private ReinsDeviceStandIn clock() {
        return leader != null ? leader : this;
    }

    private long indexAt(long uptime) {
        return 1 + (uptime - poweredOnAt) * 2 / 25 + indexOffset;
    }

    private long uptimeOfIndex(long index) {
        return poweredOnAt + ((index - 1 - indexOffset) * 25 + 1) / 2;
    }

    private void notifySubscribers(UUID uuid, byte[] value) {
        for (Link link : new ArrayList<>(links)) {
            link.send(uuid, value);
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Advertising
    // ---------------------------------------------------------------------------------------

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!advertising) return;
            links.removeIf(link -> !link.isOpen());
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (links.isEmpty() && scanner != null) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos());
                ShadowBluetoothLeScanner shadow = shadowOf(scanner);
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
                    ScanCallback callback = scan.scanCallback();
                    List<ScanFilter> filters = scan.scanFilters();
                    if (callback != null && (filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Flags, the complete list of 128-bit service UUIDs, and the complete local name. */
    private byte[] advertisement() {
        byte[] name = "Reins".getBytes();
        ByteBuffer ad = le(3 + 18 + 2 + name.length);
        ad.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        ad.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ad.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return ad.array();
    }

    // ---------------------------------------------------------------------------------------
    //  One GATT connection: sits between the shadow and the app's callback
    // ---------------------------------------------------------------------------------------

    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final Map<UUID, Integer> subscriptions = new HashMap<>();
        private boolean open = false;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        boolean isOpen() {
            return open && !shadowOf(gatt).isClosed();
        }

        void send(UUID uuid, byte[] value) {
            if (!isOpen() || !subscriptions.containsKey(uuid)) return;
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                open = newState == BluetoothProfile.STATE_CONNECTED;
                if (!open) subscriptions.clear();
                app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            handler.post(() -> app.onCharacteristicWrite(g, c, writeStatus != BluetoothGatt.GATT_SUCCESS ? writeStatus : onWrite(c.getUuid(), value)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] ignored, int status) {
            handler.post(() -> {
                byte[] value = valueOf(c.getUuid());
                c.setValue(value);
                app.onCharacteristicRead(g, c, value, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            final byte[] value = d.getValue().clone();
            handler.post(() -> {
                onSubscribe(this, d.getCharacteristic().getUuid(), value);
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            handler.post(() -> app.onPhyRead(g, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            handler.post(() -> app.onPhyUpdate(g, txPhy, rxPhy, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            handler.post(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            handler.post(() -> app.onConnectionUpdated(g, interval, latency, timeout, status));
        }
    }

    // ---------------------------------------------------------------------------------------

    private void characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        // The shadow answers a read only for a characteristic that holds a value.
        c.setValue(valueOf(uuid));
        service.addCharacteristic(c);
    }

    private static byte[] buildVersionBytes(int major, int minor, Date built) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(built);
        int year = c.get(Calendar.YEAR);
        return new byte[] {(byte) major, (byte) minor, 0,
                bcd(year / 100), bcd(year % 100), bcd(c.get(Calendar.MONTH) + 1), bcd(c.get(Calendar.DAY_OF_MONTH)),
                (byte) 0xFF, bcd(c.get(Calendar.HOUR_OF_DAY)), bcd(c.get(Calendar.MINUTE)), bcd(c.get(Calendar.SECOND))};
    }

    private static byte bcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    private static byte[] macBytes(String address) {
        byte[] bytes = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-2121-feed-1523-785faecb1d32", shortId));
    }
}
