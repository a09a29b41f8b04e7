/*
 * Drives one BLE sensor peripheral over Android GATT: it connects, queues reads, writes,
 * notification registrations and priority requests, and decodes notifications from one custom
 * service into delegate calls. Public methods wrap each request in a BleOperationEntry with a
 * promise and add it to bleOperationQueue. Only one entry, currentBleOperation, runs at a time, on
 * a handler bound to the main looper. The inner BleCallback receives GATT results and settles the
 * matching promise through onBleOperationSuccess or onBleOperationFailure, which then start the
 * next queued entry. Connection setup runs in a fixed order (connect, service discovery, MTU
 * request), and a connect succeeds only on the MTU result. Shared state such as connectPromise,
 * readPromise and mStatus lives in plain fields that the callbacks and queued steps read and
 * clear.
 */
package com.zalraria.ble.legacy;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.jparkie.promise.Action;
import com.github.jparkie.promise.Function;
import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.github.jparkie.promise.Schedulers;
import com.zalraria.ble.BleDataDelegate;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.ble.data.BuildVersion;
import com.marianhello.logging.LoggerManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;

public class BleDataParser {
    /**
     * Characteristic UUIDs of the service named by IPOS_RPS_SERVICE_UUID. They are written in
     * lowercase, which parseMessage relies on when it switches on lowercased UUID strings.
     */
    private final static String CHARACTERISTIC_MODE_UUID = "00001541-2121-feed-1523-785faecb1d32";
    private final static String CHARACTERISTIC_MAC_ADDRESS_UUID = "00001542-2121-feed-1523-785faecb1d32";
    private final static String CHARACTERISTIC_BUILD_VERSION_UUID = "00001540-2121-feed-1523-785faecb1d32";
    private final static String CHARACTERISTIC_FOLLOWER_MAC_UUID = "00001543-2121-feed-1523-785faecb1d32";
    private final static String CHARACTERISTIC_FOLLOWER_STATE_UUID = "00001544-2121-feed-1523-785faecb1d32";

    private final static String CHARACTERISTIC_INDEX_UUID = "00001551-2121-feed-1523-785faecb1d32";
    private final static String CHARACTERISTIC_DATA_UUID = "00001550-2121-feed-1523-785faecb1d32";

    private final static String CHARACTERISTIC_INDEX_OFFSET_UUID = "00001552-2121-feed-1523-785faecb1d32";
    private final static String CHARACTERISTIC_FORCE_SCALE_UUID = "00001553-2121-feed-1523-785faecb1d32";
    private final static String CHARACTERISTIC_AUTO_CALIB_UUID = "00001554-2121-feed-1523-785faecb1d32";
    private final static String CHARACTERISTIC_IDENTIFY_UUID = "00001555-2121-feed-1523-785faecb1d32"; // blink led or beep to help identify module

    /**
     * Capture mode codes. setMode sends the low byte of the chosen code as the first payload byte.
     */
    public static final char SM_CM_NONE              = (char)0x0000;
    public static final char SM_CM_DUMMY             = (char)0x0001;
    public static final char SM_CM_FORCE             = (char)0x0002;
    public static final char SM_CM_9AXIS             = (char)0x0003;
    public static final char SM_CM_FORCEOFFSETCALIBRATION = (char)0x0004;

    /**
     * Transmit mode codes. setMode turns any non-zero code into a 16-bit mode word, and SM_TM_NONE
     * sends a zero word.
     */
    public static final char SM_TM_NONE                         = (char)0x0000;
    public static final char SM_TM_REAL_TIME                    = (char)0x0001;
    public static final char SM_TM_REAL_TIME_WITH_SMALL_BUFFER  = (char)0x0002;
    public static final char SM_TM_BUFFER_AND_SEND_ON_DEMAND    = (char)0x0003;

    /**
     * Service that holds every characteristic above. All reads, writes and notifications in this
     * class target it.
     */
    public static final String IPOS_RPS_SERVICE_UUID = "00001533-2121-feed-1523-785faecb1d32";

    /**
     * Standard Client Characteristic Configuration descriptor. setNotification writes it to turn
     * notifications on or off.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /// Default timeout for BLE operation watchdogs
    private static final int operationWatchdogTimeoutDefault = 7000;
    /// Minimal timeout
    private static final int operationWatchdogTimeoutMinimal = 3000;
    /**
     * Lower bound for the delay before a failed operation is retried. onBleOperationFailure uses
     * the larger of this and 100 ms, so with 0 the retry delay is 100 ms.
     */
    private static final int minimalBleOperationInterval = 0;

    public boolean attributeParsing = true;
    public boolean datastreamParsing = true;
    public boolean asyncEventParsing = true;

    /**
     * Follower state codes, the values expected from getFollowerState and from follower state
     * notifications.
     */
    public static final int FOLLOWER_STATE_NOT_CONNECTED = 0;
    public static final int FOLLOWER_STATE_CONNECTED = 1;
    public static final int FOLLOWER_STATE_MODE_SYNC = 2;
    public static final int FOLLOWER_STATE_DATA_SYNC = 3;

    /**
     * Bound to the main looper in the constructor. Every runnable posted here, including queued
     * BLE operations, retries and watchdogs, therefore runs on the main thread.
     */
    private Handler handler;
    /**
     * Starts at the default and is recomputed by onConnectionUpdated from the link's supervision
     * timeout.
     */
    private int operationWatchdogTimeout = operationWatchdogTimeoutDefault;
    private BluetoothDevice device;
    /**
     * Holds one of the three private STATE_ codes below. It is set when a connect starts, on GATT
     * state changes, and when disconnecting without a handle; isConnected and the enqueue guards
     * read it.
     */
    private int connectionState;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private final BluetoothGattCallback bleCallback = new BleCallback();
    private final Context context;
    /**
     * Current GATT handle, or null when there is none. It is closed and cleared on disconnection,
     * so operations check it before use.
     */
    private BluetoothGatt connectedDevice;
    private List<BluetoothGattService> discoveredServices;
    private final BleDataDelegate mDelegate;

    /**
     * Pending operations in call order. The public methods add entries, and
     * nextBleOperationInQueue takes them one at a time.
     */
    private LinkedList<BleOperationEntry> bleOperationQueue = new LinkedList<>();
    /**
     * Operation now running, or null when the queue is idle. While it is non-null the queue is
     * blocked, until a success or failure handler for this same entry clears it.
     */
    private BleOperationEntry currentBleOperation = null;

    private final IposSensorMessageParser sensorMessageParser = new IposSensorMessageParser();

    /**
     * Polls link RSSI every 10 s while connected. It stops re-posting itself once the state leaves
     * STATE_CONNECTED or the handle is gone, and it is also removed on disconnection. Results
     * arrive in onReadRemoteRssi.
     */
    private Runnable readRemoteRssiRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectionState == BleDataParser.STATE_CONNECTED && connectedDevice != null) {
                connectedDevice.readRemoteRssi();
                handler.postDelayed(this, 10000);
            }
        }
    };

    /**
     * One-shot PHY read, posted 300 ms after the link comes up. On API levels below 26 it does
     * nothing. The result arrives in onPhyRead.
     */
    private Runnable readPhyRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectionState == BleDataParser.STATE_CONNECTED && connectedDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectedDevice.readPhy();
            }
        }
    };


    /**
     * Posted by the queue and by the retry path, so operations always start from the handler
     * rather than from the caller's stack.
     */
    private Runnable executeCurrentBleOperationRunnable = new Runnable() {
        @Override
        public void run() {
            executeCurrentBleOperation();
        }
    };

    /**
     * Maps GATT status codes to names. onCharacteristicWrite uses it to build the failure message
     * and falls back to "Other GATT error" for codes not listed.
     */
    private final SparseArray<String> gattErrorMap = new SparseArray<>();

    /**
     * Fires if no descriptor write result arrives in time after setNotification. It clears
     * registerNotifyPromise first, so a late onDescriptorWrite finds nothing to settle. It also
     * sets the current entry's retries to zero, so the failure that follows rejects the operation
     * instead of retrying it.
     */
    private Runnable registerNotifyWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (registerNotifyPromise != null) {
                final Promise<Void> promise = registerNotifyPromise;
                registerNotifyPromise = null;
                if (currentBleOperation != null) {
                    currentBleOperation.setPendingRetries(0);
                }
                promise.setError(new Exception("Operation watchdog termination: REGISTER_NOTIFY"));
            }
        }
    };

    /**
     * Promises settled by GATT callbacks. Each is nulled right after it is settled, so a later
     * callback cannot settle it twice.
     */
    private Promise<Void> connectPromise = null;
    private Promise<Void> disconnectPromise = null;
    private Promise<Void> registerNotifyPromise = null;

    /**
     * readPromise marks a read in flight. readCharacteristic holds the lowercased UUID string that
     * onCharacteristicRead must match before it settles readPromise.
     */
    private Promise<ReadResponse<ByteBuffer>> readPromise = null;
    private String readCharacteristic = null;

    /**
     * Snapshot of device state that is sent to the delegate with every onStatusChange call.
     * Connection, read and write results and link callbacks update it.
     */
    private BleDeviceStatus mStatus = new BleDeviceStatus();

    private Logger logger = LoggerManager.getLogger(BleDataParser.class);

    /**
     * Creates the handler on the context's main looper and fills gattErrorMap. No connection is
     * made until connect is called.
     */
    public BleDataParser(Context context, BleDataDelegate delegate) {
        logger.debug("Creating BleDataParser");
        handler = new Handler(context.getMainLooper());
        mDelegate = delegate;
        this.context = context;
        // populate GATT errors

        // GATT Success
        gattErrorMap.put(0x00, "GATT_SUCCESS");

        // GATT Failure
        gattErrorMap.put(0x101, "GATT_FAILURE");

        // common

        gattErrorMap.put(0x05, "GATT_INSUFFICIENT_AUTHENTICATION");
        gattErrorMap.put(0x0F, "GATT_INSUFFICIENT_ENCRYPTION");
        gattErrorMap.put(0x0D, "GATT_INVALID_ATTRIBUTE_LENGTH");
        gattErrorMap.put(0x07, "GATT_INVALID_OFFSET");
        gattErrorMap.put(0x02, "GATT_READ_NOT_PERMITTED");
        gattErrorMap.put(0x06, "GATT_REQUEST_NOT_SUPPORTED");
        gattErrorMap.put(0x03, "GATT_WRITE_NOT_PERMITTED");
        gattErrorMap.put(0x8F, "GATT_CONNECTION_CONGESTED");
    }

    /**
     * Enqueues a disconnect and then drops the device reference. A later reconnect fails with "No
     * device", while the queued disconnect still runs on the handler.
     */
    public void destroy() {
        logger.info("destroy");
        disconnect();
        device = null;
    }

    /**
     * Returns an empty string when no device has been set, and log lines and delegate calls then
     * carry that empty string.
     */
    public String getAddress() {
        return device == null ? "" : device.getAddress();
    }

    /**
     * Enqueues a CONNECT entry and settles the returned promise when that entry finishes. Success
     * means services were discovered and the MTU request completed. A failed attempt is retried by
     * the queue, giving up to three attempts in all.
     */
    public @NonNull Promise<Void> connect(final BluetoothDevice device) {
        final Promise<Void> promise = Promises.promise();

        bleOperationQueue.add(createConnectBleOperation(device, promise));
        nextBleOperationInQueue();
        return promise;
    }

    /**
     * With a null device it reports a disconnect with an empty address to the delegate and fails
     * at once. Because the queue retries failures, the delegate hears this on each of the three
     * attempts.
     */
    private @NonNull Promise<Void> connectInternal(final BluetoothDevice device) {
        if (device == null) {
            logger.warn("Device not found. Unable to connect.");
            mDelegate.disconnected("");
            return Promises.error(new Exception("Device not found. Unable to connect"));
        }

        // The previous handle is closed before connectHelper replaces it, so its client slot and
        // link are released.
        if (connectedDevice != null) {
            logger.warn("Reconnect to get MTU");
            connectedDevice.close();
        }

        return connectHelper(device);
    }

    /**
     * Opens the GATT link and returns a promise chained on connectPromise, which BleCallback
     * settles. That promise gets an error on disconnection or failed discovery, and success or an
     * error in onMtuChanged. On success the chain also reports a "heartbeat" attribute of 1 to the
     * delegate before resolving with null.
     */
    private @NonNull Promise<Void> connectHelper(final BluetoothDevice device) {
        final Promise<Void> promise = connectPromise = Promises.promise();

        // Picks the connectGatt overload by API level. Level 26 and up also asks for the 1M or 2M
        // PHY, level 23 and up forces the LE transport, and older levels use the plain call.
        // autoConnect is false in every branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            logger.debug("gatt = device.connectGatt(autoConnect = false, TRANSPORT_LE, PHY_LE_CODED)");
            connectedDevice = device.connectGatt(context, false, bleCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logger.debug("gatt = device.connectGatt(autoConnect = false, TRANSPORT_LE)");
            connectedDevice = device.connectGatt(context, false, bleCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            logger.debug("gatt = device.connectGatt(autoConnect = false)");
            connectedDevice = device.connectGatt(context, false, bleCallback);
        }
        logger.debug("Trying to create a new connection.");
        // State and status are set right after connectGatt returns. BleCallback later moves them
        // to connected or disconnected.
        connectionState = STATE_CONNECTING;
        mStatus.setStatus(BleDeviceStatus.STATUS_CONNECTING);
        mDelegate.onStatusChange(connectedDevice.getDevice().getAddress(), mStatus);

        // Stored so reconnect can reuse the device and error messages can name its address.
        this.device = device;

        return promise.then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
            @Override
            public Promise<Void> call(Promise<Void> promise) {
                if (!promise.isSuccessful()) return promise;
                // Report heartbeat attribute to the delegate
                HashMap<String, Integer> attMap = new HashMap<>();
                attMap.put("heartbeat", 1);
                mDelegate.attributesUpdated(null, attMap);
                return Promises.value(null);
            }
        });
    }

    /**
     * Enqueues a fresh connect to the last device. connectInternal then closes the old handle
     * before opening a new one.
     */
    public @NonNull Promise<Void> reconnect() {
        if (device != null) {
            logger.debug("Trying to reconnect");
            return connect(device);
        } else
            return Promises.error(new Exception("No device"));
    }

    /**
     * Cancels every queued entry that has not started, which also cancels its promise, then
     * enqueues a DISCONNECT. The running entry is left to finish or fail, so the disconnect runs
     * after it. Cancelled entries stay in the queue and are skipped when reached.
     */
    public @NonNull Promise<Void> disconnect() {
        final Promise<Void> promise = Promises.promise();

        for (BleOperationEntry op : bleOperationQueue) {
            if (!op.isStarted())
                op.cancel();
        }

        bleOperationQueue.add(createDisconnectBleOperation(promise));
        nextBleOperationInQueue();
        return promise;
    }

    /**
     * Without a handle there is no link to close, so it marks the state disconnected, stops RSSI
     * polling and succeeds at once. Otherwise the result waits on BleCallback.
     */
    private @NonNull Promise<Void> disconnectInternal() {
        if (connectedDevice != null) {
            return disconnectHelper();
        } else {
            connectionState = STATE_DISCONNECTED;
            handler.removeCallbacks(readRemoteRssiRunnable);
            return Promises.value(null);
        }
    }

    /**
     * disconnectPromise is resolved when onConnectionStateChange reports STATE_DISCONNECTED, and
     * failed if it reports STATE_CONNECTED instead. mStatus is sent unchanged here; the
     * disconnected status is set later, in the callback.
     */
    private @NonNull Promise<Void> disconnectHelper() {
        final Promise<Void> promise = disconnectPromise = Promises.promise();
        logger.debug("Trying to disconnect");
        mDelegate.onStatusChange(connectedDevice.getDevice().getAddress(), mStatus);
        connectedDevice.disconnect();
        return promise;
    }

    /**
     * Builds a 3-byte little-endian payload. putChar writes bytes 0 and 1, then putShort at index
     * 1 overwrites byte 1, leaving the capture mode's low byte followed by the mode word. For
     * example, SM_CM_FORCE with SM_TM_REAL_TIME gives modeCode 0x1600 and bytes 02 00 16, while
     * SM_TM_BUFFER_AND_SEND_ON_DEMAND gives 0x1620 and bytes 02 20 16.
     */
    public @NonNull Promise<Void> setMode(char captureMode, char transmitMode) {
        short modeCode = 0;
        if(transmitMode != SM_TM_NONE) {
            modeCode = (short) (0x1600 + (transmitMode - 1) * 0x10);
        }
        ByteBuffer data = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        data.putChar(0, captureMode);
        data.putShort(1, modeCode);
        return write(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_MODE_UUID, data);
    }

    /**
     * Sends the offset as a little-endian short when it fits in 16 bits, otherwise as a 4-byte
     * int; the payload length is the only marker of which width was used. For example, -5 becomes
     * FB FF, while 40000 becomes 40 9C 00 00.
     */
    public @NonNull Promise<Void> setIndexOffset(int indexOffset) {
        ByteBuffer data;
        if(indexOffset < Short.MIN_VALUE || indexOffset > Short.MAX_VALUE) {
            //in 4b int offset
            data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            data.putInt(indexOffset);
        } else {
            //in 2b short offset
            data = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
            data.putShort((short)indexOffset);
        }

        return write(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_INDEX_OFFSET_UUID, data);
    }

    /**
     * Rejects intervals outside 25 to 18750 without touching the queue. Otherwise it maps the
     * interval to one byte, which travels as the second byte of the descriptor value written by
     * setNotification.
     */
    public @NonNull Promise<Void> startIndexListening(Integer notificationInterval) {
        if(notificationInterval > 18750 || notificationInterval < 25) {
            return Promises.error(new Exception("Notification interval out of bounds 25 - 18750"));
        }
        byte interCode;
        if(notificationInterval > 5000) {
            // Intervals up to 5000 are sent in steps of 25 (25 gives 1, 5000 gives 200). Longer
            // intervals are sent as 200 plus steps of 250 above 5000 (5250 gives 201, 18750 gives
            // 255). Integer division truncates, so 130 is sent as 5. The byte cast keeps the low 8
            // bits, so 200 goes out as 0xC8.
            interCode = (byte) (200 + (notificationInterval - 5000) / 250);
        } else {
            // For example, 1000 gives 40 and 5000 gives 200.
            interCode = (byte) (notificationInterval / 25);
        }
        return startNotification(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_INDEX_UUID, interCode);
    }

    /**
     * Enables index notifications with 0 as the extra descriptor byte.
     */
    public @NonNull Promise<Void> startIndexListening() {
        return startNotification(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_INDEX_UUID, (byte) 0x0);
    }

    public @NonNull Promise<Void> stopIndexListening() {
        return stopNotification(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_INDEX_UUID);
    }

    /**
     * Accepts counts from 1 to 100 and sends the count itself as the extra descriptor byte.
     * byteValue loses nothing in that range.
     */
    public @NonNull Promise<Void> startDataListening(Integer minimalNotificationCount) {
        if(minimalNotificationCount > 100 || minimalNotificationCount < 1) {
            return Promises.error(new Exception("Minimal notification measurement count out of bounds 1 - 100"));
        }

        byte intCount = minimalNotificationCount.byteValue();

        return startNotification(IPOS_RPS_SERVICE_UUID,CHARACTERISTIC_DATA_UUID, intCount);
    }

    /**
     * Enables data notifications with 0 as the extra descriptor byte. requestOffsetCalibration
     * uses this form.
     */
    public @NonNull Promise<Void> startDataListening() {
        return startNotification(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_DATA_UUID, (byte) 0x0);
    }

    public @NonNull Promise<Void> stopDataListening() {
        return stopNotification(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_DATA_UUID);
    }

    /**
     * Writes the scale as an 8-byte little-endian double. The new scale is stored in mStatus and
     * reported only after the write succeeds, so a failed write leaves the old scale in place.
     */
    public @NonNull Promise<Void> setForceScale(final Double scale) {
        ByteBuffer data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        data.putDouble(scale);
        return write(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_FORCE_SCALE_UUID, data).then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
            @Override
            public Promise<Void> call(Promise<Void> promise) {
                if (promise.isSuccessful()) {
                    mStatus.setScale(scale);
                    mDelegate.onStatusChange(connectedDevice.getDevice().getAddress(), mStatus);
                }
                return promise;
            }
        });
    }

    /**
     * Reads the first 8 bytes of the reply as a little-endian double, since onCharacteristicRead
     * wraps replies in little-endian buffers. It stores the value in mStatus and reports it. A
     * failed read passes its error through and leaves mStatus alone.
     */
    public @NonNull Promise<Double> getForceScale() {
        return read(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_FORCE_SCALE_UUID).then(Schedulers.newSimpleScheduler(), new Function<ReadResponse<ByteBuffer>, Double>() {
            @Override
            public Promise<Double> call(Promise<ReadResponse<ByteBuffer>> promise) {
                if (!promise.isSuccessful())
                    return Promises.error(promise.getError());
                Double ret = promise.get().getResponse().getDouble();
                mStatus.setScale(ret);
                mDelegate.onStatusChange(connectedDevice.getDevice().getAddress(), mStatus);
                return Promises.value(ret);
            }
        });
    }

    /**
     * Turns the whole reply into uppercase hex without separators, so bytes 01 0A FF give
     * "010AFF". The string is stored in mStatus and the status is reported.
     */
    public @NonNull Promise<String> getBuildVersion() {
        return read(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_BUILD_VERSION_UUID).then(Schedulers.newSimpleScheduler(), new Function<ReadResponse<ByteBuffer>, String>() {
            @Override
            public Promise<String> call(Promise<ReadResponse<ByteBuffer>> promise) {
                if (!promise.isSuccessful())
                    return Promises.error(promise.getError());
                String ret = bytesToHexString(promise.get().getResponse().array());
                mStatus.setBuildVersion(ret);
                mDelegate.onStatusChange(connectedDevice.getDevice().getAddress(), mStatus);
                return Promises.value(ret);
            }
        });
    }

    /**
     * Performs the same read as getBuildVersion, but decodes the reply with
     * BuildVersion.fromByteBuffer and leaves mStatus untouched.
     */
    public @NonNull Promise<BuildVersion> getBuildVersionObject() {
        return read(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_BUILD_VERSION_UUID).then(Schedulers.newSimpleScheduler(), new Function<ReadResponse<ByteBuffer>, BuildVersion>() {
            @Override
            public Promise<BuildVersion> call(Promise<ReadResponse<ByteBuffer>> promise) {
                if (!promise.isSuccessful())
                    return Promises.error(promise.getError());
                return Promises.value(BuildVersion.fromByteBuffer(promise.get().getResponse()));
            }
        });
    }

    /**
     * Converts the raw read into a ReadResponse holding the first 8 reply bytes as a little-endian
     * long. Begin and end times are copied so the caller can pair the index with getMiddleTime: a
     * read started at 1000 ms and answered at 1040 ms gives a middle time of 1020 ms.
     */
    public @NonNull Promise<ReadResponse<Long>> getCurrentIndex() {
        return read(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_INDEX_UUID).then(Schedulers.newSimpleScheduler(), new Function<ReadResponse<ByteBuffer>, ReadResponse<Long>>() {
            @Override
            public Promise<ReadResponse<Long>> call(Promise<ReadResponse<ByteBuffer>> promise) {
                if (!promise.isSuccessful())
                    return Promises.error(promise.getError());
                ReadResponse<ByteBuffer> response = promise.get();
                ReadResponse<Long> ret = new ReadResponse<>();
                ret.setBeginTime(response.getBeginTime());
                ret.setEndTime(response.getEndTime());
                ret.setResponse(response.getResponse().getLong());
                return Promises.value(ret);
            }
        });
    }

    /**
     * Sets the status to unknown and reports it before the write is queued, so listeners see an
     * unknown state while the write is pending. After the write it reports either the new value or
     * the value saved beforehand.
     */
    public @NonNull Promise<Void> setOffsetAutoCalibrationEnable(final Boolean autoCalibEnabled) {
        final byte autoCalibByte = (byte)(autoCalibEnabled ? 0x01 : 0x00);
        ByteBuffer data = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        data.put(autoCalibByte);
        final Byte previousStatus = mStatus.getOffsetAutoCalibrateEnabled();
        mStatus.setOffsetAutoCalibrateEnabled(BleDeviceStatus.STATUS_AUTO_OFFSET_CALIBRATION_UNKNOWN);
        mDelegate.onStatusChange(getAddress(), mStatus);
        return write(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_AUTO_CALIB_UUID, data).then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
            @Override
            public Promise<Void> call(Promise<Void> promise) {
                if (promise.isSuccessful()) {
                    mStatus.setOffsetAutoCalibrateEnabled(autoCalibByte);
                } else {
                    mStatus.setOffsetAutoCalibrateEnabled(previousStatus);
                }
                mDelegate.onStatusChange(getAddress(), mStatus);
                return promise;
            }
        });
    }

    /**
     * Reads one byte and stores the raw byte in mStatus. 0x01 maps to true, and any other value
     * maps to false.
     */
    public @NonNull Promise<Boolean> getOffsetAutoCalibrationEnable() {
        return read(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_AUTO_CALIB_UUID).then(Schedulers.newSimpleScheduler(), new Function<ReadResponse<ByteBuffer>, Boolean>() {
            @Override
            public Promise<Boolean> call(Promise<ReadResponse<ByteBuffer>> promise) {
                if (!promise.isSuccessful())
                    return Promises.error(promise.getError());

                byte codeRaw = promise.get().getResponse().get(0);
                mStatus.setOffsetAutoCalibrateEnabled(codeRaw);
                mDelegate.onStatusChange(connectedDevice.getDevice().getAddress(), mStatus);
                return Promises.value(codeRaw == 0x01);
            }
        });
    }

    public @NonNull Promise<Void> requestOffsetCalibration() {
        // Calibration may start only from status 0 or 0xff. Status 1 is set before any request is
        // sent, so a second call made before completion is rejected. A failed request sets the
        // status back, so a later call may start again.
        if(mStatus.getOffsetCalibrationStatus() == 0x00 || mStatus.getOffsetCalibrationStatus() == 0xff) {
            final int previousStatus = mStatus.getOffsetCalibrationStatus();
            mStatus.setOffsetCalibrationStatus(1);
            // Data notifications are enabled first, so the calibration status messages that follow
            // reach parseOffsetCalibrationStatus. setMode runs only if that step succeeds.
            return startDataListening().then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (!promise.isSuccessful()) return promise;
                    return setMode(SM_CM_DUMMY, SM_CM_FORCEOFFSETCALIBRATION);
                }
            }).then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (!promise.isSuccessful()) mStatus.setOffsetCalibrationStatus(previousStatus);
                    return promise;
                }
            });
        } else {
            return Promises.error(new Exception("Offset calibration ongoing"));
        }
    }

    /**
     * Writes a single byte 0x01 to the identify characteristic. The absolute put leaves the buffer
     * position at 0, which does not matter because write sends the backing array.
     */
    public @NonNull Promise<Void> requestIdentify() {
        ByteBuffer data = ByteBuffer.allocate(1);
        data.put(0, (byte)0x1);

        return write(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_IDENTIFY_UUID, data);
    }

    /**
     * Capture mode none with transmit mode none gives the 3-byte payload 00 00 00.
     */
    public @NonNull Promise<Void> resetMode() {
        return setMode(SM_CM_NONE, SM_TM_NONE);
    }

    /**
     * Queued like the other operations. The entry completes when onConnectionUpdated reports; the
     * return value of requestConnectionPriority only tells whether the request started.
     */
    public @NonNull Promise<Void> requestHighPriority() {
        final Promise<Void> promise = Promises.promise();

        bleOperationQueue.add(createConnectionPriorityBleOperation(BluetoothGatt.CONNECTION_PRIORITY_HIGH, promise));
        nextBleOperationInQueue();
        return promise;
    }

    /**
     * Works like requestHighPriority, with the balanced priority.
     */
    public @NonNull Promise<Void> requestBalancedPriority() {
        final Promise<Void> promise = Promises.promise();

        bleOperationQueue.add(createConnectionPriorityBleOperation(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, promise));
        nextBleOperationInQueue();
        return promise;
    }

    /**
     * Formats the reply bytes in received order as colon-separated lowercase hex, so bytes C0 1A
     * 2B give "c0:1a:2b". No byte reversal is done.
     */
    public @NonNull Promise<String> getThisMacAddress() {
        return read(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_MAC_ADDRESS_UUID).then(Schedulers.newSimpleScheduler(), new Function<ReadResponse<ByteBuffer>, String>() {
            @Override
            public Promise<String> call(Promise<ReadResponse<ByteBuffer>> promise) {
                if (!promise.isSuccessful())
                    return Promises.error(promise.getError());

                return Promises.value(bytesToHexString(promise.get().getResponse().array(), ":").toLowerCase());
            }
        });
    }

    /**
     * Uses the same formatting as getThisMacAddress, applied to the follower MAC characteristic.
     */
    public @NonNull Promise<String> getFollowerMacAddress() {
        return read(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_FOLLOWER_MAC_UUID).then(Schedulers.newSimpleScheduler(), new Function<ReadResponse<ByteBuffer>, String>() {
            @Override
            public Promise<String> call(Promise<ReadResponse<ByteBuffer>> promise) {
                if (!promise.isSuccessful())
                    return Promises.error(promise.getError());

                return Promises.value(bytesToHexString(promise.get().getResponse().array(), ":").toLowerCase());
            }
        });
    }

    /**
     * Strips the colons and packs each pair of hex digits into a byte, in string order, so
     * "aa:bb:cc:dd:ee:ff" becomes the six bytes AA BB CC DD EE FF. This matches the order used by
     * getFollowerMacAddress.
     */
    public @NonNull Promise<Void> setFollowerMacAddress(String followerMacWithColon) {
        return  write(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_FOLLOWER_MAC_UUID,
                hexStringToBytes(followerMacWithColon.replace(":","")));
    }

    /**
     * Returns the first reply byte widened to int, which keeps its sign, so a value above 0x7F
     * comes out negative. Values 0 to 3 match the FOLLOWER_STATE constants.
     */
    public @NonNull Promise<Integer> getFollowerState() {
        return read(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_FOLLOWER_STATE_UUID).then(Schedulers.newSimpleScheduler(), new Function<ReadResponse<ByteBuffer>, Integer>() {
            @Override
            public Promise<Integer> call(Promise<ReadResponse<ByteBuffer>> promise) {
                if (!promise.isSuccessful())
                    return Promises.error(promise.getError());

                return Promises.value((int)promise.get().getResponse().get(0));
            }
        });
    }

    /**
     * Subscribes to follower state changes, which parseMessage routes to parseFollowerState.
     */
    public @NonNull Promise<Void> startFollowerStateListening() {
        return startNotification(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_FOLLOWER_STATE_UUID, (byte) 0x0);
    }

    public @NonNull Promise<Void> stopFollowerStateListening() {
        return stopNotification(IPOS_RPS_SERVICE_UUID, CHARACTERISTIC_FOLLOWER_STATE_UUID);
    }

    /**
     * Form used for disabling; the extra byte it passes is ignored when enabled is false.
     */
    private @NonNull Promise<Void> setNotification(UUID serviceUuid, UUID characteristicUuid, Boolean enabled) {
        return setNotification(serviceUuid, characteristicUuid, (byte) 0x0, enabled);
    }

    /**
     * Runs only inside the queue, from executeCurrentBleOperation. It checks the handle, service,
     * characteristic, notify property and local notification setting in turn, and fails the
     * promise at the first missing piece. It then writes the descriptor and leaves the promise
     * pending until onDescriptorWrite or the watchdog settles it.
     */
    private @NonNull Promise<Void> setNotification(final UUID serviceUuid, final UUID characteristicUuid, byte registerByte, Boolean enabled) {
        final Promise<Void> promise = Promises.promise();

        if (connectedDevice == null) {
            logger.debug("device not connected");
            promise.setError(new Exception("device not connected - " + device.getAddress()));
            return promise;
        }

        BluetoothGattService service = connectedDevice.getService(serviceUuid);

        if (service == null) {
            logger.debug("no service");
            promise.setError(new Exception("no service - " + device.getAddress()));
            return promise;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);

        if (characteristic == null) {
            logger.debug("no characteristic");
            promise.setError(new Exception("no characteristic - " + device.getAddress()));
            return promise;
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            logger.debug("not a notify characteristic");
            promise.setError(new Exception("not a notify characteristic - " + device.getAddress()));
            return promise;
        }

        if (!connectedDevice.setCharacteristicNotification(characteristic, enabled)) {
            logger.debug("could not set characteristic notification");
            promise.setError(new Exception("could not set characteristic notification - " + device.getAddress()));
            return promise;
        }

        BluetoothGattDescriptor descriptor =
            characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);

        if (descriptor == null) {
            logger.debug("no descriptor");
            promise.setError(new Exception("no descriptor - " + device.getAddress()));
            return promise;
        }

        byte[] value;
        if (enabled) {
            // Enabling writes two bytes: the first byte of the standard enable value, then
            // registerByte in place of its usual second byte. The descriptor therefore carries the
            // interval or count code chosen by the caller.
            value = new byte[] { BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0], registerByte };
        } else {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        }

        descriptor.setValue(value);

        if (!connectedDevice.writeDescriptor(descriptor)) {
            logger.debug("could not write to descriptor");
            promise.setError(new Exception("could not write to descriptor - " + device.getAddress()));
            return promise;
        }

        // Set only after writeDescriptor has started, so early failures never leave a promise for
        // onDescriptorWrite to settle.
        registerNotifyPromise = promise;

        // The watchdog fails the registration if no descriptor write result arrives within 7000
        // ms.
        handler.postDelayed(registerNotifyWatchdogRunnable, operationWatchdogTimeoutDefault);

        return promise;
    }

    /**
     * Fails at once when not connected; otherwise the registration runs later from the queue. This
     * connection check happens at enqueue time, and when the entry starts,
     * executeCurrentBleOperation checks only for a handle.
     */
    private @NonNull Promise<Void> startNotification(String serviceUuid, String characteristicUuid, byte registerByte) {
        final Promise<Void> promise = Promises.promise();

        if (connectedDevice == null || connectionState != STATE_CONNECTED) {
            logger.debug("[{}] No connected device: {}", getAddress(), connectionState);
            promise.setError(new Exception("No connected device"));
            return promise;
        }

        bleOperationQueue.add(createStartNotificationBleOperation(serviceUuid, characteristicUuid, registerByte, promise));
        nextBleOperationInQueue();
        return promise;
    }

    /**
     * Mirror of startNotification for turning notifications off.
     */
    private @NonNull Promise<Void> stopNotification(String serviceUuid, String characteristicUuid) {
        final Promise<Void> promise = Promises.promise();

        if (connectedDevice == null || connectionState != STATE_CONNECTED) {
            logger.debug("[{}] No connected device: {}", getAddress(), connectionState);
            promise.setError(new Exception("No connected device"));
            return promise;
        }

        bleOperationQueue.add(createStopNotificationBleOperation(serviceUuid, characteristicUuid, promise));
        nextBleOperationInQueue();
        return promise;
    }

    /**
     * Sends the buffer's whole backing array and ignores its position, so callers must fill
     * fixed-size buffers completely.
     */
    private @NonNull Promise<Void> write(String serviceUuid, String characteristicUuid, final ByteBuffer data) {
        return write(serviceUuid, characteristicUuid, data.array());
    }

    /**
     * Enqueues a WRITE entry after the same connection check used by read. The entry finishes when
     * onCharacteristicWrite reports back.
     */
    private @NonNull Promise<Void> write(String serviceUuid, String characteristicUuid, final byte[] data) {
        final Promise<Void> promise = Promises.promise();

        if (connectedDevice == null || connectionState != STATE_CONNECTED) {
            logger.debug("[{}] No connected device: {}", getAddress(), connectionState);
            promise.setError(new Exception("No connected device"));
            return promise;
        }

        bleOperationQueue.add(createWriteBleOperation(serviceUuid, characteristicUuid, data, promise));
        nextBleOperationInQueue();
        return promise;
    }

    /**
     * Enqueues a READ entry. The returned promise receives the ReadResponse built by readInternal
     * and onCharacteristicRead.
     */
    private @NonNull Promise<ReadResponse<ByteBuffer>> read(String serviceUuid, String characteristicUuid) {
        final Promise<ReadResponse<ByteBuffer>> promise = Promises.promise();

        if (connectedDevice == null || connectionState != STATE_CONNECTED) {
            logger.debug("[{}] No connected device: {}", getAddress(), connectionState);
            promise.setError(new Exception("No connected device"));
            return promise;
        }

        bleOperationQueue.add(createReadBleOperation(serviceUuid, characteristicUuid, promise));
        nextBleOperationInQueue();
        return promise;
    }

    /**
     * Starts one characteristic read and returns a promise resolved by onCharacteristicRead. It
     * records the time before the request as beginTime; the callback supplies endTime and a
     * little-endian view of the value.
     */
    private @NonNull Promise<ReadResponse<ByteBuffer>> readInternal(UUID serviceUuid, UUID characteristicUuid) {
        if (connectedDevice == null) {
            return Promises.error(new Exception("Not connected"));
        }
        // readPromise doubles as a single-read lock. It is cleared in onCharacteristicRead, or
        // failed on disconnection.
        if (readPromise != null) {
            return Promises.error(new Exception("Already reading"));
        }

        BluetoothGattService service = connectedDevice.getService(serviceUuid);

        if (service == null) {
            return Promises.error(new Exception(String.format("Could not find service: %s", serviceUuid)));
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            return Promises.error(new Exception(String.format("Could not find characteristic: %s", characteristicUuid)));
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return Promises.error(new Exception(String.format("Characteristic not readable: %s", characteristicUuid)));
        }

        // Taken before readCharacteristic, so the interval covers the whole round trip.
        final Long beginTime = System.currentTimeMillis();

        if (!connectedDevice.readCharacteristic(characteristic)) {
            return Promises.error(new Exception("Read failed"));
        }

        // Lowercased to match the comparison in onCharacteristicRead.
        readCharacteristic = characteristicUuid.toString().toLowerCase();
        readPromise = Promises.promise();

        return readPromise.then(Schedulers.newSimpleScheduler(), new Function<ReadResponse<ByteBuffer>, ReadResponse<ByteBuffer>>() {
            @Override
            public Promise<ReadResponse<ByteBuffer>> call(Promise<ReadResponse<ByteBuffer>> promise) {
                if (!promise.isSuccessful()) return promise;
                ReadResponse<ByteBuffer> ret = promise.get();
                ret.setBeginTime(beginTime);
                return Promises.value(ret);
            }
        });
    }

    /**
     * Every call site in this class uses this form, so operations are posted without delay.
     */
    private void nextBleOperationInQueue() {
        nextBleOperationInQueue(0);
    }

    /**
     * Does nothing while an operation is running. Otherwise it takes the next entry, which may be
     * null, and posts the executor. A null entry makes the executor return at once, leaving the
     * queue idle until the next enqueue. Synchronized on this object together with
     * executeCurrentBleOperation.
     */
    private synchronized void nextBleOperationInQueue(int delayMs) {
        if (null != currentBleOperation) {
            return;
        }

        currentBleOperation = bleOperationQueue.pollFirst();

        boolean cancelled = (currentBleOperation != null && currentBleOperation.isCancelled());

        if (delayMs == 0 || cancelled) {
            handler.post(executeCurrentBleOperationRunnable);
        } else {
            handler.postDelayed(executeCurrentBleOperationRunnable, delayMs);
        }
    }

    /**
     * Called at the start of every operation type that needs a handle. When the handle is gone it
     * rejects the current entry without retrying, clears it and advances the queue, then returns
     * true so the caller stops.
     */
    private boolean noConnectionHandling() {
        if (connectedDevice == null) {
            logger.debug("Device disconnected while executing {}", currentBleOperation.type);
            currentBleOperation.reject(new Exception("Device not connected"));
            currentBleOperation = null;
            nextBleOperationInQueue();
            return true;
        }
        return false;
    }

    /**
     * Runs on the handler. A cancelled entry is dropped and the next one started. Otherwise the
     * entry is marked started, so a later disconnect will not cancel it, and dispatched by type.
     * Each branch either finishes now or relies on a promise chain or GATT callback to call
     * onBleOperationSuccess or onBleOperationFailure for this entry.
     */
    private synchronized void executeCurrentBleOperation() {
        final BleOperationEntry op = currentBleOperation;
        if (op == null) {
            return;
        }

        if (op.isCancelled()) {
            currentBleOperation = null;
            nextBleOperationInQueue();
            return;
        }

        op.start();

        switch (op.type) {
            case CONNECT: {
                // connectInternal's promise settles only after MTU negotiation, so the queue stays
                // blocked through discovery and the MTU request.
                connectInternal(op.device).then(Schedulers.newSimpleScheduler(), new Action<Void>() {
                    @Override
                    public void call(Promise<Void> promise) {
                        if (promise.isSuccessful()) {
                            onBleOperationSuccess(op);
                        } else {
                            onBleOperationFailure(op, (Exception) promise.getError());
                        }
                    }

                    @Override
                    public void cancel() {
                        onBleOperationFailure(op, new Exception("Operation cancelled"));
                    }
                });
                break;
            }
            case DISCONNECT: {
                // Settles when the link reports disconnected, or at once when there was no handle.
                disconnectInternal().then(Schedulers.newSimpleScheduler(), new Action<Void>() {
                    @Override
                    public void call(Promise<Void> promise) {
                        if (promise.isSuccessful()) {
                            onBleOperationSuccess(op);
                        } else {
                            onBleOperationFailure(op, (Exception) promise.getError());
                        }
                    }

                    @Override
                    public void cancel() {
                        onBleOperationFailure(op, new Exception("Operation cancelled"));
                    }
                });
                break;
            }
            case STOP_NOTIFICATION: {
                if (noConnectionHandling()) return;

                logger.debug("[{}] Stopping notification on {}", getAddress(), op.characteristicUuid.toString());
                // Settled by onDescriptorWrite or by the registration watchdog. A watchdog failure
                // arrives with retries set to zero, so it is not retried.
                setNotification(op.serviceUuid, op.characteristicUuid, false).then(Schedulers.newSimpleScheduler(), new Action<Void>() {
                    @Override
                    public void call(Promise<Void> promise) {
                        if (promise.isSuccessful()) {
                            logger.debug("[{}] Stop notification on {} success", getAddress(), op.characteristicUuid.toString());
                            onBleOperationSuccess(op);
                        } else {
                            logger.debug("[{}] Stop notification on {} err {}", getAddress(), op.characteristicUuid.toString(), promise.getError().getMessage());
                            onBleOperationFailure(op, (Exception) promise.getError());
                        }
                    }

                    @Override
                    public void cancel() {
                        onBleOperationFailure(op, new Exception("Operation cancelled"));
                    }
                });
                break;
            }
            case START_NOTIFICATION: {
                if (noConnectionHandling()) return;

                logger.debug("[{}] Starting notification on {}", getAddress(), op.characteristicUuid.toString());
                // op.configByte carries the interval or count code from the public start method
                // into the descriptor value.
                setNotification(op.serviceUuid, op.characteristicUuid, op.configByte, true).then(Schedulers.newSimpleScheduler(), new Action<Void>() {
                    @Override
                    public void call(Promise<Void> promise) {
                        if (promise.isSuccessful()) {
                            logger.debug("[{}] Start notification on {} success", getAddress(), op.characteristicUuid.toString());
                            onBleOperationSuccess(op);
                        } else {
                            logger.debug("[{}] Start notification on {} err {}", getAddress(), op.characteristicUuid.toString(), promise.getError().getMessage());
                            onBleOperationFailure(op, (Exception) promise.getError());
                        }
                    }

                    @Override
                    public void cancel() {
                        onBleOperationFailure(op, new Exception("Operation cancelled"));
                    }
                });
                break;
            }
            case WRITE: {
                if (noConnectionHandling()) return;

                // This only starts the write. Completion comes through onCharacteristicWrite,
                // which matches the running entry by type.
                logger.debug("[{}] Writing data {} to BLE characteristic", getAddress(), bytesToHexString(op.data));
                BluetoothGattCharacteristic characteristic = op.getCharacteristicForWriting();
                // A missing characteristic or a refused start fails the promise directly and
                // advances the queue, bypassing the retry path.
                if (characteristic == null || !connectedDevice.writeCharacteristic(characteristic)) {
                    logger.debug("Error initiating BLE write operation.");
                    op.promise.setError(new Exception("Can't write to characteristic - " + device.getAddress()));
                    currentBleOperation = null;
                    nextBleOperationInQueue();
                }
                break;
            }
            case READ: {
                if (noConnectionHandling()) return;

                // readInternal's own errors, such as "Already reading" or a failed lookup, go
                // through onBleOperationFailure like GATT errors, so they are retried too.
                readInternal(op.serviceUuid, op.characteristicUuid).then(Schedulers.newSimpleScheduler(), new Action<ReadResponse<ByteBuffer>>() {
                    @Override
                    public void call(Promise<ReadResponse<ByteBuffer>> promise) {
                        if (promise.isSuccessful()) {
                            onBleOperationSuccess(op, promise.get());
                        } else {
                            onBleOperationFailure(op, (Exception) promise.getError());
                        }
                    }

                    @Override
                    public void cancel() {
                        onBleOperationFailure(op, new Exception("Operation cancelled"));
                    }
                });

                break;
            }
            case CONNECTION_PRIORITY: {
                if (noConnectionHandling()) return;

                // The entry stays current until onConnectionUpdated reports. Only a refused
                // request fails it here, and that failure goes through the retry path.
                boolean requestSuccess = connectedDevice.requestConnectionPriority(op.priority);
                if (!requestSuccess) {
                    String msg = "Requesting connection priority failed " + op.priority;
                    onBleOperationFailure(op, new Exception(msg));
                }
                break;
            }
            default: {
                String errMsg = "Unhandled operation type for characteristic - " + device.getAddress();
                op.reject(new Exception(errMsg));
                currentBleOperation = null;
                nextBleOperationInQueue();
            }
        }
    }

    /**
     * Used by GATT callbacks that cannot name the entry. It completes the current entry only if
     * its type matches, so a stray callback while another type runs is ignored.
     */
    private void onBleOperationSuccess(BleOperationType type) {
        if (currentBleOperation != null && currentBleOperation.type == type) {
            onBleOperationSuccess(currentBleOperation, null);
        }
    }

    private void onBleOperationSuccess(BleOperationEntry operation) {
        onBleOperationSuccess(operation, null);
    }

    /**
     * Settles the entry's promise, with the read response for reads, then frees the queue. An
     * entry that is no longer current is ignored, which drops late results from a cancelled or
     * already failed attempt. With nothing current, it only nudges the queue.
     */
    private void onBleOperationSuccess(BleOperationEntry operation, ReadResponse<ByteBuffer> readResponse) {
        if (currentBleOperation == null) {
            nextBleOperationInQueue();
        } else if (currentBleOperation == operation) {
            if (readResponse == null)
                currentBleOperation.resolve();
            else
                currentBleOperation.resolve(readResponse);
            currentBleOperation = null;
            nextBleOperationInQueue();
        }
    }

    /**
     * Uses the same type matching as the success form. onConnectionStateChange calls it to fail a
     * pending write or priority request on disconnection.
     */
    private void onBleOperationFailure(BleOperationType type, String error) {
        if (currentBleOperation != null && currentBleOperation.type == type) {
            onBleOperationFailure(currentBleOperation, new Exception(error));
        }
    }

    private void onBleOperationFailure(BleOperationEntry operation, String error) {
        onBleOperationFailure(operation, new Exception(error));
    }

    /**
     * While pendingRetries is above zero, the current entry is re-run after 100 ms by
     * executeCurrentBleOperation. Entries start with 2 retries, so an operation is tried at most
     * three times. Once retries are spent, the error rejects the promise and the queue moves on.
     * For example, a write failed by disconnection is retried, and then noConnectionHandling
     * rejects it because the handle is null.
     */
    private void onBleOperationFailure(BleOperationEntry operation, Exception error) {
        if (currentBleOperation == null) {
            nextBleOperationInQueue();
        } else if (currentBleOperation == operation) {
            if (currentBleOperation.shouldRetry()) {
                currentBleOperation.onRetry();
                handler.postDelayed(executeCurrentBleOperationRunnable, Math.max(100, minimalBleOperationInterval));
            } else {
                currentBleOperation.reject(error);
                currentBleOperation = null;
                nextBleOperationInQueue();
            }
        }
    }

    /**
     * Routes notification and unsolicited read payloads to the sensor parser by lowercased service
     * and characteristic UUID. Unknown services and characteristics are ignored. The log uses
     * characters 4 to 7 of each UUID string, such as "1550" from the data characteristic.
     */
    public void parseMessage(BluetoothDevice deviceFrom, String serviceId, String charId, Long timestamp, byte[] byteString) {
        logger.debug("parseMessage [{}] {} {} {}B", deviceFrom.getAddress(), serviceId.substring(4,8), charId.substring(4,8), byteString.length);

        switch (serviceId.toLowerCase()) {
            case IPOS_RPS_SERVICE_UUID:
                switch (charId.toLowerCase()) {
                    case CHARACTERISTIC_DATA_UUID:
                        sensorMessageParser.parseData(timestamp, byteString);
                        break;
                    case CHARACTERISTIC_INDEX_UUID:
                        sensorMessageParser.parseIndex(timestamp, byteString);
                        break;
                    case CHARACTERISTIC_FOLLOWER_STATE_UUID:
                        sensorMessageParser.parseFollowerState(timestamp, byteString);
                        break;
                    default:
                        break;
                }
                break;

        }
    }

    /**
     * These reflect connectionState, which becomes STATE_CONNECTED in the link callback, before
     * services are discovered and before the MTU is set.
     */
    public boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == STATE_CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == STATE_DISCONNECTED;
    }

    /**
     * Receives GATT events for the handle opened in connectHelper and turns them into promise
     * results, queue steps, status updates and delegate calls.
     */
    private class BleCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            logger.debug("[{}] onConnectionStateChange {} {}", gatt.getDevice().getAddress(), status, newState);

            final String deviceAddress = gatt.getDevice().getAddress();

            // On link up it schedules the PHY read and RSSI polling and starts service discovery;
            // the connect promise stays pending until discovery and the MTU request succeed. A
            // pending disconnect is failed, since the link came up instead.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logger.info("Connected to GATT server. Discovering services.");
                connectionState = STATE_CONNECTED;
                handler.postDelayed(readPhyRunnable, 300);
                handler.postDelayed(readRemoteRssiRunnable, 10000);
                // Attempts to discover services after successful connection.
                connectedDevice.discoverServices();

                if (disconnectPromise != null) {
                    disconnectPromise.setError(new Exception("Couldn't disconnect from: " + device.getAddress()));
                    disconnectPromise = null;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On link down the handle is closed and cleared before the pending promises are
                // settled, so any queued step that runs afterwards sees no handle.
                connectionState = STATE_DISCONNECTED;
                handler.removeCallbacks(readRemoteRssiRunnable);

                if(connectedDevice != null) {
                    connectedDevice.close();
                    connectedDevice = null;
                }

                logger.info("Disconnected from GATT server.");

                // A connect still waiting for discovery or the MTU result fails here.
                if (connectPromise != null) {
                    connectPromise.setError(new Exception("Couldn't connect to: " + device.getAddress()));
                    connectPromise = null;
                }

                if (disconnectPromise != null) {
                    disconnectPromise.set(null);
                    disconnectPromise = null;
                }

                // A read, write or priority request still waiting for its callback gets none now,
                // so it is failed and the queue moves on.
                if (readPromise != null) {
                    final Promise<ReadResponse<ByteBuffer>> promise = readPromise;
                    readCharacteristic = null;
                    readPromise = null;
                    promise.setError(new Exception("Device disconnected"));
                }
                onBleOperationFailure(BleOperationType.WRITE, "Device disconnected");
                onBleOperationFailure(BleOperationType.CONNECTION_PRIORITY, "Device disconnected");

                mDelegate.disconnected(deviceAddress);
                mStatus.setStatus(BleDeviceStatus.STATUS_DISCONNECTED);
                mDelegate.onStatusChange(deviceAddress, mStatus);
            }
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            logger.info("onMtuChanged, mtu: {}, success: {}, hasPromise: {}", mtu, status == BluetoothGatt.GATT_SUCCESS, connectPromise != null);

            // Only this result can make connectPromise succeed, so a connect succeeds only after
            // services are found and the MTU request completes. With no pending connect, the
            // result is only logged and mStatus keeps its old MTU.
            if (connectPromise != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mStatus.setMtu(mtu);
                    mDelegate.onStatusChange(gatt.getDevice().getAddress(), mStatus);
                    connectPromise.set(null);
                } else {
                    connectPromise.setError(new Exception("Couldn't negotiate MTU with: " + device.getAddress()));
                }

                connectPromise = null;
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            logger.debug("[{}] onServicesDiscovered {}", gatt.getDevice().getAddress(), status);
            // Reports connected to the delegate and requests a 512-byte MTU. The connect promise
            // stays open until onMtuChanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                discoveredServices = connectedDevice.getServices();
                final String deviceAddress = gatt.getDevice().getAddress();
                mDelegate.connected(deviceAddress);
                mStatus.setStatus(BleDeviceStatus.STATUS_CONNECTED);
                mDelegate.onStatusChange(deviceAddress, mStatus);
                connectionState = STATE_CONNECTED;
                gatt.requestMtu(512);
            } else {
                logger.warn("onServicesDiscovered received: " + status);

                if (connectPromise != null) {
                    connectPromise.setError(new Exception("Couldn't find services in: " + device.getAddress()));
                    connectPromise = null;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Long timestamp = System.currentTimeMillis();
            // Tag timestamp when data received
            logger.debug("[{}] onCharacteristicChanged", gatt.getDevice().getAddress());
            // A null value is skipped; any other payload goes to parseMessage with the arrival
            // time.
            final byte[] data = characteristic.getValue();
            if (data != null) {
                parseMessage(gatt.getDevice(), characteristic.getService().getUuid().toString(),
                        characteristic.getUuid().toString(), timestamp, data);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Long timestamp = System.currentTimeMillis();
            logger.debug("[{}] onCharacteristicRead {}", gatt.getDevice().getAddress(), status);

            // A result that matches the pending read settles readPromise and stops there. Any
            // other result, such as a read not started by readInternal, is passed to parseMessage
            // like a notification when it succeeded.
            if (readPromise != null && characteristic.getUuid().toString().toLowerCase().equals(readCharacteristic)) {
                final Promise<ReadResponse<ByteBuffer>> promise = readPromise;
                readCharacteristic = null;
                readPromise = null;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ReadResponse<ByteBuffer> readResponse = new ReadResponse<>();
                    readResponse.setEndTime(timestamp);
                    readResponse.setResponse(
                        ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN)
                    );
                    promise.set(readResponse);
                } else {
                    promise.setError(new Exception(String.format(Locale.getDefault(), "Reading error: %d", status)));
                }

                return;
            }

            byte[] data = null;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.debug("!!! characteristic read!!!");
                data = characteristic.getValue();
            } else {
                logger.debug("onCharacteristicRead received: " + status);
            }

            if (data != null) {
                parseMessage(gatt.getDevice(), characteristic.getService().getUuid().toString(),
                        characteristic.getUuid().toString(), timestamp, data);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            logger.debug("[{}] onCharacteristicWrite {}", gatt.getDevice().getAddress(), status);

            // Completes the running WRITE entry. On error, the status name from gattErrorMap
            // becomes the failure message, and the retry path may send the same value again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.debug("[{}] characteristic written successfully", gatt.getDevice().getAddress());
                onBleOperationSuccess(BleOperationType.WRITE);
            } else {
                onBleOperationFailure(BleOperationType.WRITE, gattErrorMap.get(status, "Other GATT error"));
                logger.debug("onCharacteristicWrite received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            logger.debug("[{}] onDescriptorWrite {}", gatt.getDevice().getAddress(), status);
            super.onDescriptorWrite(gatt, descriptor, status);

            // Any descriptor write result settles the pending registration without checking which
            // descriptor it was. The queue keeps only one registration in flight at a time.
            final Promise<Void> promise = registerNotifyPromise;
            if (promise != null) {
                handler.removeCallbacks(registerNotifyWatchdogRunnable);
                registerNotifyPromise = null;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    promise.set(null);
                } else {
                    promise.setError(new Exception("Couldn't start listening for characteristic in: " + device.getAddress()));
                }
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            logger.debug("[{}] onPhyUpdate {}", gatt.getDevice().getAddress(), status);
            // Events for a device other than the current handle's are ignored. Status 0 is GATT
            // success.
            if (connectedDevice.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                if (status == 0) {
                    logger.info("onPhyUpdate {} {} {}", txPhy, rxPhy, status);
                    mStatus.setPhy(txPhy, rxPhy);
                    mDelegate.onStatusChange(gatt.getDevice().getAddress(), mStatus);
                }
            }
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            logger.debug("[{}] onPhyRead {}", gatt.getDevice().getAddress(), status);
            // Uses the same filtering as onPhyUpdate. The result of the one-shot readPhyRunnable
            // lands here.
            if (connectedDevice.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                if (status == 0) {
                    logger.info("onPhyRead {} {} {}", txPhy, rxPhy, status);
                    mStatus.setPhy(txPhy, rxPhy);
                    mDelegate.onStatusChange(gatt.getDevice().getAddress(), mStatus);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            logger.debug("[{}] onReadRemoteRssi {}", gatt.getDevice().getAddress(), status);

            // Result of the periodic RSSI poll, with the same device and status filter as the PHY
            // callbacks.
            if (connectedDevice.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                if (status == 0) {
                    logger.info("onReadRemoteRssi {} {}", rssi, status);
                    mStatus.setRssi(rssi);
                    mDelegate.onStatusChange(gatt.getDevice().getAddress(), mStatus);
                }
            }
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            // interval is in 1.25 ms units and timeout in 10 ms units, so the watchdog computed
            // below is 1.2 times the supervision timeout in ms. For example, a timeout of 500
            // (5000 ms) gives 6000, while 200 (2000 ms) gives 2400 and is raised to the 3000
            // minimum.
            logger.debug("[{}] onConnectionUpdated, interval: {}ms, latency: {}events, timeout: {}ms, success: {}",
                gatt.getDevice().getAddress(),
                interval * 1.25, latency, timeout * 10, status == BluetoothGatt.GATT_SUCCESS);

            // Watchdog timeout follows the connection supervision timeout, with a lower bound
            operationWatchdogTimeout = Math.max(operationWatchdogTimeoutMinimal, timeout * 12);

            // The result completes a pending CONNECTION_PRIORITY entry; if none is running, it is
            // ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onBleOperationSuccess(BleOperationType.CONNECTION_PRIORITY);
            } else {
                onBleOperationFailure(BleOperationType.CONNECTION_PRIORITY, "Failed to change connection priority");
            }
        }
    }

    /**
     * A value plus the wall-clock times, in milliseconds, at which the read was requested and
     * answered.
     */
    public class ReadResponse<T> {
        private Long beginTime;
        private Long endTime;
        private T response;

        public Long getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(Long beginTime) {
            this.beginTime = beginTime;
        }

        public void notifyBegin() {
            this.beginTime = System.currentTimeMillis();
        }

        public Long getEndTime() {
            return endTime;
        }

        public void setEndTime(Long endTime) {
            this.endTime = endTime;
        }

        public void notifyEnd() {
            this.endTime = System.currentTimeMillis();
        }

        /**
         * Needs both times set. Long division truncates, so 1000 and 1041 give 1020.
         */
        public Long getMiddleTime() {
            return (beginTime + endTime) / 2;
        }

        public T getResponse() {
            return response;
        }

        public void setResponse(T response) {
            this.response = response;
        }
    }

    /**
     * Writes each byte as two uppercase hex digits with no separator, and negative bytes print as
     * their unsigned value, so {0x0A, (byte) 0xFF} gives "0AFF". An empty array gives an empty
     * string.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte byteChar : bytes)
            builder.append(String.format("%02X", byteChar));
        return builder.toString();
    }

    /**
     * Works like the form above, with the separator placed only between bytes, so the same bytes
     * give "0A:FF".
     */
    private static String bytesToHexString(byte[] bytes, String separator) {
        StringBuilder builder = new StringBuilder();
        for (byte byteChar : bytes) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(String.format("%02X", byteChar));
        }
        return builder.toString();
    }

    /**
     * Reads the string as pairs of hex digits, high nibble first. An odd length makes the final
     * charAt(i + 1) throw StringIndexOutOfBoundsException.
     */
    private static byte[] hexStringToBytes(String hexStr) {
        byte[] ret = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length(); i += 2) {
            ret[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4) + Character.digit(hexStr.charAt(i + 1), 16));
        }
        return ret;
    }

    /**
     * Decodes payloads from the three notifying characteristics and passes the results to the
     * delegate. Calibration status messages also change mStatus and can queue further operations.
     */
    private class IposSensorMessageParser {
        // TODO: check index len?
        private void parseFollowerState(long timestamp, byte[] byteString) {
            // Passes the first byte as the follower state, for comparison with the FOLLOWER_STATE
            // constants.
            ByteBuffer buffer = ByteBuffer.wrap(byteString).order(ByteOrder.LITTLE_ENDIAN);
            byte state = buffer.get(0);
            mDelegate.followerStateReceived(timestamp, state);
            return;
        }

        // TODO: check index len?
        private void parseIndex(long timestamp, byte[] byteString) {
            ByteBuffer buffer = ByteBuffer.wrap(byteString).order(ByteOrder.LITTLE_ENDIAN);
            // Reads the first 8 bytes as a little-endian long. A shorter payload makes getLong
            // throw BufferUnderflowException.
            long index = buffer.getLong();
            mDelegate.sensorIndexReceived(timestamp, index);
            return;
        }

        private void parseData(long timestamp, byte[] byteString) {
            // Two-byte data payloads are calibration status messages; every other length is
            // treated as force samples.
            if (byteString.length == 2) {
                parseOffsetCalibrationStatus(byteString);
            } else {
                parseForceData(timestamp, byteString);
            }
        }

        /**
         * The layout is an 8-byte little-endian start index followed by little-endian 16-bit
         * samples, each multiplied by 10. A 14-byte payload gives 3 values from bytes 8-9, 10-11
         * and 12-13; a 15-byte payload also gives 3 and ignores its last byte.
         */
        private void parseForceData(long timestamp, byte[] byteString) {
            // TODO-maybe: error checking, bytestring len + min len == 0?
            ByteBuffer buffer = ByteBuffer.wrap(byteString).order(ByteOrder.LITTLE_ENDIAN);
            long beginIndex = buffer.getLong(0);
            int[] values = new int[(byteString.length - 8) / 2];
            for (int i = 8; i < byteString.length - 1; i += 2) {
                values[(i - 8) / 2] = (int)buffer.getShort(i) * 10;
            }
            mDelegate.sensorDataReceived(beginIndex, timestamp, values);
            return;
        }

        /**
         * Stores the first byte as the calibration status and reports it. Status 4 queues a mode
         * reset and then stops data notifications. Once both steps have run, whatever their
         * outcome, the status becomes 255 and is reported again.
         */
        private void parseOffsetCalibrationStatus(byte[] byteString) {
            ByteBuffer buffer = ByteBuffer.wrap(byteString).order(ByteOrder.LITTLE_ENDIAN);
            byte statusByte = buffer.get(0);

            mStatus.setOffsetCalibrationStatus(buffer.get(0));
            mDelegate.onStatusChange(connectedDevice.getDevice().getAddress(), mStatus);

            if(statusByte == 4) {
                setMode(BleDataParser.SM_CM_NONE, BleDataParser.SM_TM_NONE)
                .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                    @Override
                    public Promise<Void> call(Promise<Void> promise) {
                        return stopDataListening();
                    }
                })
                .then(Schedulers.newSimpleScheduler(), new Action<Void>() {
                    @Override
                    public void call(Promise<Void> promise) {
                        mStatus.setOffsetCalibrationStatus(255);
                        mDelegate.onStatusChange(connectedDevice.getDevice().getAddress(), mStatus);
                    }

                    @Override
                    public void cancel() {}
                });
            }
        }
    }

    /**
     * Kinds of queued operation. GATT callbacks complete WRITE and CONNECTION_PRIORITY entries by
     * type rather than by entry.
     */
    private enum BleOperationType {
        CONNECT,
        DISCONNECT,
        WRITE,
        READ,
        START_NOTIFICATION,
        STOP_NOTIFICATION,
        CONNECTION_PRIORITY,
    }

    /**
     * These factories convert string UUIDs with UUID.fromString, which throws
     * IllegalArgumentException for malformed strings, and build the matching entry.
     */
    private BleOperationEntry createWriteBleOperation(String serviceUuid, String characteristicUuid, final byte[] data, final Promise<Void> promise) {
        return createWriteBleOperation(UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid), data, promise);
    }

    private BleOperationEntry createWriteBleOperation(UUID serviceUuid, UUID characteristicUuid, final byte[] data, final Promise<Void> promise) {
        return new BleOperationEntry(BleOperationType.WRITE, serviceUuid, characteristicUuid, data, promise);
    }

    private BleOperationEntry createReadBleOperation(String serviceUuid, String characteristicUuid, final Promise<ReadResponse<ByteBuffer>> promise) {
        return createReadBleOperation(UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid), promise);
    }

    /**
     * Reads carry their typed promise in bbPromise and leave promise null, so resolve and reject
     * settle the right one.
     */
    private BleOperationEntry createReadBleOperation(UUID serviceUuid, UUID characteristicUuid, final Promise<ReadResponse<ByteBuffer>> promise) {
        final BleOperationEntry operation = new BleOperationEntry(BleOperationType.READ, serviceUuid, characteristicUuid, null);
        operation.bbPromise = promise;
        return operation;
    }

    private BleOperationEntry createStartNotificationBleOperation(String serviceUuid, String characteristicUuid, byte configByte, final Promise<Void> promise) {
        return createStartNotificationBleOperation(UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid), configByte, promise);
    }

    private BleOperationEntry createStartNotificationBleOperation(UUID serviceUuid, UUID characteristicUuid, byte configByte, final Promise<Void> promise) {
        return new BleOperationEntry(BleOperationType.START_NOTIFICATION, serviceUuid, characteristicUuid, configByte, promise);
    }

    private BleOperationEntry createStopNotificationBleOperation(String serviceUuid, String characteristicUuid, final Promise<Void> promise) {
        return createStopNotificationBleOperation(UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid), promise);
    }

    private BleOperationEntry createStopNotificationBleOperation(UUID serviceUuid, UUID characteristicUuid, final Promise<Void> promise) {
        return new BleOperationEntry(BleOperationType.STOP_NOTIFICATION, serviceUuid, characteristicUuid, promise);
    }

    private BleOperationEntry createConnectBleOperation(final BluetoothDevice device, final Promise<Void> promise) {
        return new BleOperationEntry(BleOperationType.CONNECT, device, promise);
    }

    /**
     * Passes a null device; the DISCONNECT branch does not read it.
     */
    private BleOperationEntry createDisconnectBleOperation(final Promise<Void> promise) {
        return new BleOperationEntry(BleOperationType.DISCONNECT, null, promise);
    }

    private BleOperationEntry createConnectionPriorityBleOperation(final int priority, final Promise<Void> promise) {
        return new BleOperationEntry(BleOperationType.CONNECTION_PRIORITY, priority, promise);
    }

    /**
     * One queued request: its type, the parameters its branch in executeCurrentBleOperation needs,
     * the promise to settle, and the started, cancelled and retry state. Each promise is nulled
     * once settled or cancelled, so later resolve, reject or cancel calls do nothing.
     */
    private class BleOperationEntry {
        public int priority;

        public BleOperationType type;
        private boolean started = false;
        private boolean cancelled = false;

        public BluetoothDevice device;

        public UUID serviceUuid;
        public UUID characteristicUuid;
        public byte[] data;
        public byte configByte;

        private Promise<Void> promise;
        public Promise<ReadResponse<ByteBuffer>> bbPromise;

        /**
         * Retries left; 2 allows three attempts in all. The registration watchdog sets it to 0.
         */
        private int pendingRetries = 2;

        BleOperationEntry(BleOperationType type, int priority, final Promise<Void> promise) {
            this.promise = promise;
            this.priority = priority;
            this.type = type;
        }

        BleOperationEntry(BleOperationType type, BluetoothDevice device, final Promise<Void> promise) {
            this.promise = promise;
            this.device = device;
            this.type = type;
        }

        BleOperationEntry(BleOperationType type, UUID serviceUuid, UUID characteristicUuid, byte configByte, final Promise<Void> promise) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.configByte = configByte;
            this.promise = promise;
            this.type = type;
        }

        BleOperationEntry(BleOperationType type, UUID serviceUuid, UUID characteristicUuid, final Promise<Void> promise) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.promise = promise;
            this.type = type;
        }

        BleOperationEntry(BleOperationType type, UUID serviceUuid, UUID characteristicUuid, final byte[] data, final Promise<Void> promise) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.data = data;
            this.promise = promise;
            this.type = type;
        }

        public void start() {
            started = true;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Marks the entry so the executor skips it, and cancels whichever promise it still holds.
         */
        public void cancel() {
            cancelled = true;
            if (promise != null) {
                promise.cancel();
                promise = null;
            } else if (bbPromise != null) {
                bbPromise.cancel();
                bbPromise = null;
            }
        }

        /**
         * Looks up the entry's service and characteristic on the current handle and checks the
         * required property. It logs and returns null at the first failure; the log lines format
         * data as hex.
         */
        @Nullable
        private BluetoothGattCharacteristic getValidatedCharacteristic(String name, int necessaryProperty, String necessaryPropertyErrorMessage) {
            BluetoothGattService service = connectedDevice.getService(serviceUuid);
            if (service == null) {
                logger.warn("{} data {} failed, could not find service: {}", name, bytesToHexString(data), serviceUuid.toString());
                return null;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic == null) {
                logger.warn("{} data {} failed, could not find characteristic: {}", name, bytesToHexString(data), characteristicUuid.toString());
                return null;
            }

            if ((characteristic.getProperties() & necessaryProperty) == 0) {
                logger.warn("{} data {} failed, {}: {}", name, bytesToHexString(data), necessaryPropertyErrorMessage, characteristicUuid.toString());
                return null;
            }

            return characteristic;
        }

        /**
         * Uses WRITE_TYPE_DEFAULT, a write with response, so onCharacteristicWrite arrives to
         * complete the entry. The value is set on the characteristic object just before
         * writeCharacteristic is called.
         */
        @Nullable
        public BluetoothGattCharacteristic getCharacteristicForWriting() {
            String name = "Writing";
            int necessaryProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
            String necessaryPropertyErrorMessage = "characteristic not writable";

            BluetoothGattCharacteristic characteristic = getValidatedCharacteristic(name, necessaryProperty, necessaryPropertyErrorMessage);
            if (characteristic == null) {
                return null;
            }

            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(data);

            return characteristic;
        }

        /**
         * Settles promise once. Reads settle through the overload that takes a ReadResponse.
         */
        public void resolve() {
            if (promise == null) return;
            promise.set(null);
            promise = null;
        }

        public void resolve(ReadResponse<ByteBuffer> message) {
            if (bbPromise == null) return;
            bbPromise.set(message);
            bbPromise = null;
        }

        /**
         * Fails whichever promise is still held, and does nothing if both were already settled or
         * cancelled.
         */
        public void reject(final Exception ex) {
            if (promise != null) {
                promise.setError(ex);
                promise = null;
            } else if (bbPromise != null) {
                bbPromise.setError(ex);
                bbPromise = null;
            }
        }

        @SuppressWarnings("SameParameterValue")
        public void setPendingRetries(int retries) {
            pendingRetries = retries;
        }

        public boolean shouldRetry() {
            return pendingRetries > 0;
        }

        public void onRetry() {
            pendingRetries--;
        }
    }

    /**
     * Asynchronous dynamic event types.
     *
     * @param pt The peripheral type.
     * @return String representing peripheral type.
     */
    public static String getPeripheralTypeForAsyncDynamicEvent(byte pt) {
        switch(pt) {
            case 0x01:
                return "IPOS-RPS";
            case 0x00:
                return "HEARTRATE";
            default:
                return "OTHER";
        }
    }

    /**
     * True when the bit at bitIndex, counted from the least significant bit, is 1. For example,
     * 0x05 with index 2 gives true and with index 1 gives false.
     */
    private static boolean isBitSet(byte value, int bitIndex) {
        return (value & (0x01 << bitIndex)) != 0x00;
    }

    /**
     * Clears one bit and keeps the others, so 0x07 with index 1 gives 0x05.
     */
    private static byte unsetBit(byte value, int bitIndex) {
        byte bitMask = (byte)(0x01 << bitIndex);
        return (byte)(value & (~bitMask));
    }
}
