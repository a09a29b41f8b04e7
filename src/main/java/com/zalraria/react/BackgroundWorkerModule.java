/*
 * Bridges a native background data collector and BLE sensor handling into React Native. JavaScript
 * calls either go to a BackgroundFacade (start, stop, configure, stored locations, motions, gait
 * motions, BLE samples, logs) or to per-address BleDataParser instances that connectBleDevice
 * creates and keeps in deviceConnections. Results return through the caller's success and error
 * callbacks, often from a freshly started thread or at the end of a promise chain. Updates from
 * the facade, the scanner and each parser's BleDataFacade delegate are pushed to JS as named
 * device events through sendEvent. Lifecycle hooks pause and resume the facade and drop BLE
 * connections on pause and destroy.
 */
package com.zalraria.react;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.github.jparkie.promise.Action;
import com.github.jparkie.promise.Function;
import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.github.jparkie.promise.Schedulers;
import com.github.jparkie.promise.extras.ExtraPromises;
import com.zalraria.ble.BleDataDelegate;
import com.zalraria.ble.BleDeviceResult;
import com.zalraria.ble.BleDeviceScanner;
import com.zalraria.ble.BleDeviceScannerForReact;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.ble.data.Force;
import com.zalraria.ble.legacy.BleDataParser;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.react.data.BleDataMapper;
import com.zalraria.react.data.BleProcessedDataMapper;
import com.zalraria.react.data.DataTransfer;
import com.zalraria.react.data.GaitMotionMapper;
import com.zalraria.react.data.MotionMapper;
import com.zalraria.worker.BackgroundFacade;
import com.zalraria.worker.Config;
import com.zalraria.worker.DataCollectorService;
import com.marianhello.bgloc.data.BackgroundActivity;
import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.logging.LogEntry;
import com.marianhello.logging.LoggerManager;
import com.marianhello.react.data.LocationMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;

/**
 * Implements LifecycleEventListener, so the host's resume, pause and destroy reach the facade, and
 * PluginDelegate, whose callbacks this class turns into JS events; the facade is built with this
 * instance as its delegate.
 */
public class BackgroundWorkerModule extends ReactContextBaseJavaModule implements LifecycleEventListener, PluginDelegate {

    /**
     * Event names emitted to JavaScript through sendEvent; JS listeners subscribe with these exact
     * strings, so renaming one breaks the matching JS listener.
     */
    public static final String BACKGROUND_EVENT = "background";
    public static final String FOREGROUND_EVENT = "foreground";
    public static final String STATIONARY_EVENT = "stationary";
    public static final String START_EVENT = "start";
    public static final String STOP_EVENT = "stop";
    public static final String ERROR_EVENT = "error";
    public static final String AUTHORIZATION_EVENT = "authorization";
    public static final String LOCATION_STATUS_CHANGE = "location_status_change";
    public static final String TRAINING_SESSION_STATUS_CHANGE = "training_session_status_change";
    public static final String BLE_DEVICE_STATUS_CHANGE = "ble_device_status_change";
    public static final String LOCATION_EVENT = "location";
    public static final String ACTIVITY_EVENT = "activity";
    public static final String MOTION_EVENT = "motion";
    public static final String GAIT_MOTION_EVENT = "gait_motion";
    public static final String BLE_DATA_SAMPLE_EVENT = "ble_sample_data";
    public static final String BLE_PROCESSED_DATA_SAMPLE_EVENT = "ble_processed_sample_data";
    public static final String BLE_SCAN_RESULT_EVENT = "ble_scan_result";

    /**
     * Emitted by BleDataFacade when a parser reports a connection change; EVENT_BLE_DISCONNECTED
     * is also emitted directly by disconnectBleDevice when no parser exists for the address, so JS
     * sees a disconnect either way.
     */
    public static final String EVENT_BLE_CONNECTED = "ble_connected";
    public static final String EVENT_BLE_DISCONNECTED = "ble_disconnected";

    private static final int PERMISSIONS_REQUEST_CODE = 1;

    private Logger logger;
    private BackgroundFacade facade;
    /**
     * Stays null when the system returns no BluetoothManager; isBluetoothEnabled and both PHY
     * checks test for null before using it.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Shared by scan control, start(), which stops a running scan, and connectBleDevice, which
     * looks devices up in it by address.
     */
    private BleDeviceScanner bleScanner;
    /**
     * One parser per device address, created when first needed by connectBleDevice and reused on
     * reconnect; entries are removed only by clear() in onHostDestroy, so parsers of disconnected
     * devices stay here and disconnectAll disconnects them again.
     */
    protected HashMap<String, BleDataParser> deviceConnections = new HashMap<>();

    /**
     * Per-address earliest time at which another scan result for that device may be emitted;
     * onDeviceResult fills it, and startScanBleDevices empties it so a new scan reports every
     * device again at once.
     */
    protected HashMap<String, Date> reemitScanResultAfter = new HashMap<>();

    /**
     * Registers for lifecycle callbacks, builds the facade with this module as its delegate, and
     * leaves bluetoothAdapter null on devices without a BluetoothManager instead of failing.
     */
    public BackgroundWorkerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);

        this.facade = new BackgroundFacade(this.getContext(), this);

        BluetoothManager bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        }
        this.logger = LoggerManager.getLogger(BackgroundWorkerModule.class);

        // connectBleDevice fails with "Device not found" whenever this scanner returns no device
        // for the requested address.
        this.bleScanner = new BleDeviceScannerForReact(this, reactContext);
    }

    @Override
    public String getName() {
        // JS reaches this module under this name; changing it breaks every JS caller.
        return "IPOSBackgroundWorker";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exposes the Force validity bounds and the invalid marker as module constants, so JS can
        // compare force values against them without a bridge call.
        final Map<String, Object> constants = new HashMap<>();

        constants.put("FORCE_MAX_VALID_VALUE", Force.MAX_VALID_VALUE);
        constants.put("FORCE_MIN_VALID_VALUE", Force.MIN_VALID_VALUE);
        constants.put("FORCE_INVALID_VALUE", Force.INVALID_VALUE);

        return constants;
    }

    @Override
    public void onHostResume() {
        logger.info("App will be resumed");
        // Resumes the facade first, then emits the foreground event with no payload.
        facade.resume();

        sendEvent(FOREGROUND_EVENT, null);
    }

    @Override
    public void onHostPause() {
        logger.info("App will be paused");
        facade.pause();
        // Pausing also disconnects every BLE device; the returned promise is not awaited, so the
        // background event is emitted while disconnects may still be in progress.
        this.disconnectAll();

        sendEvent(BACKGROUND_EVENT, null);
    }

    @Override
    public void onHostDestroy() {
        logger.info("Destroying plugin");
        facade.destroy();

        // Parsers are destroyed rather than disconnected, and the map is emptied afterwards so a
        // later connect builds fresh parsers.
        for (BleDataParser device : this.deviceConnections.values()) {
            device.destroy();
        }

        this.deviceConnections.clear();
    }

    /**
     * Starts a new, unpooled thread per call, so the JS method returns at once and its callbacks
     * fire from that thread; nothing limits how many run at once or orders them against each
     * other.
     */
    private void runOnBackgroundThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    @ReactMethod
    public void start(Callback success, Callback error) {
        // Stops any running scan and chains facade.start() after the combined disconnect promise;
        // the function ignores that promise's outcome, so the facade starts even if a disconnect
        // failed, and the callbacks report only how facade.start() settled.
        bleScanner.stopScanningIfStarted();
        this.disconnectAll().then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
            @Override
            public Promise<Void> call(Promise<Void> value) {
                return facade.start();
            }
        }).then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void stop(Callback success, Callback error) {
        // Only the facade is stopped; BLE connections and scanning are left as they are.
        facade.stop().then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void switchMode(Integer modeId, Callback success, Callback error) {
        // Switches on the calling thread and reports success right after the call returns.
        facade.switchMode(modeId);
        success.invoke();
    }

    @ReactMethod
    public void configure(final ReadableMap options, final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Config config;
                try {
                    // A JSONException from mapping the JS options is reported with the
                    // configuration error code and its message nested as cause, while a
                    // PluginException from mapping or applying keeps its own code.
                    config = ConfigMapper.fromMap(options);
                    facade.configure(config);
                    success.invoke(true);
                } catch (JSONException e) {
                    logger.error("Configuration error: {}", e.getMessage());
                    error.invoke(ErrorMap.from("Configuration error", e, BackgroundFacade.ERROR_CONFIGURATION));
                } catch (PluginException e) {
                    logger.error("Configuration error: {}", e.getMessage());
                    error.invoke(ErrorMap.from(e));
                }
            }
        });
    }

    @ReactMethod
    public void showLocationSettings() {
        BackgroundFacade.showLocationSettings(getContext());
    }

    @ReactMethod
    public void showAppSettings() {
        BackgroundFacade.showAppSettings(getContext());
    }

    @ReactMethod
    public void getCollectedData(final ReadableMap options, final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Each kind of data is added only when its flag key is present and true, so
                // options of {location: true} yield a map holding just a "locations" array;
                // missing or false flags leave that key out entirely.
                WritableMap data = Arguments.createMap();

                if (options.hasKey("location") && options.getBoolean("location")) {
                    data.putArray("locations", gatherLocationList());
                }
                if (options.hasKey("motion") && options.getBoolean("motion")) {
                    data.putArray("motions", gatherMotionList());
                }
                if (options.hasKey("gait") && options.getBoolean("gait")) {
                    data.putArray("gaitMotions", gatherGaitMotionList());
                }
                if (options.hasKey("bleSampleData") && options.getBoolean("bleSampleData")) {
                    data.putArray("bleSampleData", gatherBleSampleData());
                }

                success.invoke(data);
            }
        });
    }

    @ReactMethod
    public void clearCollectedData(final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // The four deletes run in sequence; if one throws, the later ones are skipped and
                // neither callback fires, because nothing here catches the exception.
                facade.deleteAllMotions();
                facade.deleteAllGaitMotions();
                facade.deleteAllLocations();
                facade.deleteAllBleSampleData();
                logger.info("Deleted all collected data");
                success.invoke(true);
            }
        });
    }

    @ReactMethod
    public void getCurrentLocation(final ReadableMap options, final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // current position timeout
                int timeout = Integer.MAX_VALUE;
                if (options.hasKey("timeout")) {
                    timeout = options.getInt("timeout");
                }

                // maximum age of a cached location
                long maximumAge = Long.MAX_VALUE;
                if (options.hasKey("maximumAge")) {
                    maximumAge = options.getInt("maximumAge");
                }

                // Missing keys leave the defaults above: Integer.MAX_VALUE for timeout,
                // Long.MAX_VALUE for maximumAge, and false for high accuracy.
                boolean enableHighAccuracy = false;
                if (options.hasKey("enableHighAccuracy")) {
                    enableHighAccuracy = options.getBoolean("enableHighAccuracy");
                }

                try {
                    // The facade call runs synchronously on this worker thread; its location goes
                    // out with the id-carrying mapper, and a PluginException reaches the error
                    // callback with its code and any cause.
                    BackgroundLocation location = facade.getCurrentLocation(timeout, maximumAge, enableHighAccuracy);
                    success.invoke(LocationMapper.toWriteableMap(location));
                } catch (PluginException e) {
                    error.invoke(ErrorMap.from(e));
                }
            }
        });
    }

    @ReactMethod
    public void pushData(final ReadableMap options, final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The required keys are checked in the order type, url, method, and only the
                    // first missing one is reported, with code 0.
                    if (!options.hasKey("type")) {
                        error.invoke(ErrorMap.from("type is missing", 0));
                        return;
                    }
                    if (!options.hasKey("url")) {
                        error.invoke(ErrorMap.from("url is missing", 0));
                        return;
                    }
                    if (!options.hasKey("method")) {
                        error.invoke(ErrorMap.from("method is missing", 0));
                        return;
                    }

                    String type = options.getString("type");
                    String urlstring = options.getString("url");
                    String method = options.getString("method");

                    // headers stays null when the key is absent; when present, each value is
                    // converted to text with toString() before being handed on.
                    HashMap<String, String> headers = null;
                    if (options.hasKey("headers")) {
                        HashMap<String, Object> headerTemp = options.getMap("headers").toHashMap();
                        headers = new HashMap<>();
                        for (Map.Entry<String, Object> entry : headerTemp.entrySet()) {
                            headers.put(entry.getKey(), entry.getValue().toString());
                        }
                    }

                    // DataTransfer is built per call with the module context; its result map goes
                    // to success unchanged, and a PluginException from it goes to error.
                    DataTransfer dataTransfer = new DataTransfer(getContext());
                    WritableMap res = dataTransfer.pushData(type, urlstring, method, headers);

                    success.invoke(res);
                } catch (PluginException e) {
                    error.invoke(ErrorMap.from(e));
                }
            }
        });
    }

    @ReactMethod
    public void getConfig(final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the facade's Config and converts it with ConfigMapper.toMap, the
                    // counterpart of the fromMap that configure uses.
                    Config config = facade.getConfig();
                    ReadableMap map = ConfigMapper.toMap(config);
                    success.invoke(map);
                } catch (PluginException e) {
                    logger.error("Error getting config: {}", e.getMessage());
                    error.invoke(ErrorMap.from(e));
                }
            }
        });
    }

    @ReactMethod
    public void getLogEntries(final Integer limit, final Integer offset, final String minLevel, final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                WritableArray params = Arguments.createArray();

                // limit, offset and minLevel are passed through untouched; stackTrace is added
                // only when the entry has one, so JS must treat it as optional, and timestamp is
                // sent as its toString() text.
                for (LogEntry e : facade.getLogEntries(limit, offset, minLevel)) {
                    WritableMap entry = Arguments.createMap();
                    entry.putInt("id", e.getId());
                    entry.putInt("context", e.getContext());
                    entry.putString("level", e.getLevel());
                    entry.putString("message", e.getMessage());
                    entry.putString("timestamp", e.getTimestamp().toString());
                    entry.putString("logger", e.getLoggerName());
                    if (e.hasStackTrace()) {
                        entry.putString("stackTrace", e.getStackTrace());
                    }
                    params.pushMap(entry);
                }

                success.invoke(params);
            }
        });
    }

    @ReactMethod
    public void checkStatus(final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both flags are read before success is invoked, so a PluginException from
                    // either yields only the error callback.
                    WritableMap status = Arguments.createMap();
                    status.putBoolean("isRunning", facade.isRunning());
                    status.putBoolean("locationServicesEnabled", facade.locationServicesEnabled());
                    success.invoke(status);
                } catch (PluginException e) {
                    logger.error("Location service checked failed: {}", e.getMessage());
                    error.invoke(ErrorMap.from(e));
                }
            }
        });
    }

    @ReactMethod
    public void areLocationServicesEnabled(final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    success.invoke(facade.locationServicesEnabled());
                } catch (PluginException e) {
                    logger.error("Location service checked failed: {}", e.getMessage());
                    error.invoke(ErrorMap.from(e));
                }
            }
        });
    }

    @ReactMethod
    public void isBluetoothEnabled(final Callback success, final Callback error) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // A null adapter reports false instead of failing.
                success.invoke(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
            }
        });
    }

    private WritableArray gatherLocationList() {
        WritableArray locationList = Arguments.createArray();

        // Stored records are mapped with their ids, whereas live motion and gait events use the
        // id-less mappers.
        for (BackgroundLocation location : facade.getValidLocations()) {
            locationList.pushMap(LocationMapper.toWriteableMapWithId(location));
        }

        return locationList;
    }

    private WritableArray gatherMotionList() {
        WritableArray motionList = Arguments.createArray();

        for (BackgroundMotion motion : facade.getValidMotions()) {
            motionList.pushMap(MotionMapper.toWriteableMapWithId(motion));
        }

        return motionList;
    }

    private WritableArray gatherGaitMotionList() {
        WritableArray gaitMotionList = Arguments.createArray();

        for (BackgroundGaitMotion motion : facade.getValidGaitMotions()) {
            gaitMotionList.pushMap(GaitMotionMapper.toWriteableMapWithId(motion));
        }

        return gaitMotionList;
    }

    private WritableArray gatherBleSampleData() {
        return BleDataMapper.getWriteableArray(facade.getValidBleSampleData(), true);
    }


    /**
     * Required by PluginDelegate and also called by BleDataFacade; params may be null, a boxed
     * value such as the authorization status, or a WritableMap.
     */
    @Override
    public void sendEvent(String eventName, Object params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Flattens a PluginException to code and message only; unlike ErrorMap.from, any cause is
     * dropped.
     */
    private void sendError(PluginException error) {
        WritableMap params = Arguments.createMap();
        params.putInt("code", error.getCode());
        params.putString("message", error.getMessage());
        sendEvent(ERROR_EVENT, params);
    }

    private void sendError(int errorCode, String message) {
        WritableMap params = Arguments.createMap();
        params.putInt("code", errorCode);
        params.putString("message", message);
        sendEvent(ERROR_EVENT, params);
    }

    public int getAuthorizationStatus() {
        return facade.getAuthorizationStatus();
    }

    /**
     * Returns the base context of the React application context, which the facade, DataTransfer
     * and each BleDataParser are built with.
     */
    public Context getContext() {
        return getReactApplicationContext().getBaseContext();
    }


    @ReactMethod
    public void startScanBleDevices() {
        // Clearing the throttle table first makes every device appear again in the new scan; an
        // IllegalStateException from the scanner is swallowed, and with no callbacks JS gets no
        // signal either way.
        this.reemitScanResultAfter.clear();

        try {
            this.bleScanner.startScanningIfStopped();
        } catch (IllegalStateException e) {
            // scanner state errors are ignored
        }
    }

    @ReactMethod
    public void stopScanBleDevices() {
        try {
            this.bleScanner.stopScanningIfStarted();
        } catch (IllegalStateException e) {
            // scanner state errors are ignored
        }
    }

    @ReactMethod
    public void connectBleDevice(String address, Callback success, Callback error) {
        BluetoothDevice nativeDevice = this.bleScanner.getDevice(address);
        if (nativeDevice == null) {
            error.invoke("Device not found");
            return;
        }

        // An existing parser for the address is reused; a new one gets its own BleDataFacade that
        // forwards connection and status changes as events, and it is stored before connect
        // settles, so it stays in the map even if connecting fails.
        BleDataParser parser = this.deviceConnections.get(address);
        if (parser == null) {
            parser = new BleDataParser(this.getContext(), new BleDataFacade());
            this.deviceConnections.put(address, parser);
        }

        parser.connect(nativeDevice).then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void disconnectBleDevice(String address, Callback success, Callback error) {
        // When the address equals the empty string, every known parser is disconnected instead of
        // a single one.
        if (address.equals("")) {
            this.disconnectAll().then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
            return;
        }

        BleDataParser parser = this.deviceConnections.get(address);
        // Unknown address: the disconnected event is emitted and success reported anyway, giving
        // JS the same outcome as after a real disconnect.
        if (parser == null) {
            WritableMap params = Arguments.createMap();
            params.putString("address", address);

            sendEvent(EVENT_BLE_DISCONNECTED, params);
            success.invoke();
            return;
        }

        parser.disconnect().then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    /**
     * Disconnects every parser in the map, including ones already disconnected, and joins their
     * promises with whenAll; an empty map yields an already resolved promise, so for example
     * start() right after launch goes straight on to facade.start().
     */
    private Promise<Void> disconnectAll() {
        ArrayList<Promise> promises = new ArrayList<>();
        for (BleDataParser device : this.deviceConnections.values()) {
            promises.add(device.disconnect());
        }

        if (promises.size() < 1) {
            return Promises.value(null);
        }

        return ExtraPromises.whenAll(Schedulers.newSimpleScheduler(), promises.toArray(new Promise[0]));
    }

    private BleDataParser getDevice(String address) {
        return this.deviceConnections.get(address);
    }

    @ReactMethod
    public void getForceScale(String address, Callback success, Callback error) {
        BleDataParser device = this.getDevice(address);
        if (device == null) {
            error.invoke("Unknown device");
            return;
        }

        // The Double read from the device is wrapped as {scale: value} before reaching success; a
        // failed read passes through the mapper as a failed promise and ends in the error
        // callback.
        Function<Double, WritableMap> mapper = convertDoubleToMap("scale");

        device.getForceScale()
                .then(Schedulers.newSimpleScheduler(), mapper)
                .then(Schedulers.newSimpleScheduler(), createReturnActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void getBuildVersion(String address, Callback success, Callback error) {

        BleDataParser device = this.getDevice(address);
        if (device == null) {
            error.invoke("Unknown device");
            return;
        }

        // Same chain as getForceScale, with the version string returned as {buildVersion: text}.
        Function<String, WritableMap> mapper = convertStringToMap("buildVersion");

        device.getBuildVersion()
                .then(Schedulers.newSimpleScheduler(), mapper)
                .then(Schedulers.newSimpleScheduler(), createReturnActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void setForceScale(String address, Double scale, Callback success, Callback error) {
        BleDataParser device = this.getDevice(address);
        if (device == null) {
            error.invoke("Unknown device");
            return;
        }

        device.setForceScale(scale)
                .then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void setForceScaleString(String address, String scale, Callback success, Callback error) {
        Double newScale;
        try {
            // Parsing happens before the device lookup, so a malformed string such as "1,5" fails
            // with the NumberFormatException message even for an unknown address.
            newScale = Double.parseDouble(scale);
        } catch (NumberFormatException e) {
            error.invoke(e.getMessage());
            return;
        }

        BleDataParser device = this.getDevice(address);
        if (device == null) {
            error.invoke("Unknown device");
            return;
        }

        device.setForceScale(newScale)
                .then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void setOffsetAutoCalibrationEnable(String address, boolean enable, Callback success, Callback error) {
        BleDataParser device = this.getDevice(address);
        if (device == null) {
            error.invoke("Unknown device");
            return;
        }

        device.setOffsetAutoCalibrationEnable(enable)
                .then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void getOffsetAutoCalibrationEnable(String address, Callback success, Callback error) {
        BleDataParser device = this.getDevice(address);
        if (device == null) {
            error.invoke("Unknown device");
            return;
        }

        // The raw promise value is passed to success as it is, without the map wrapping used by
        // the scale and version getters.
        device.getOffsetAutoCalibrationEnable()
                .then(Schedulers.newSimpleScheduler(), createReturnActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void requestOffsetCalibration(String address, Callback success, Callback error) {
        BleDataParser device = this.getDevice(address);
        if (device == null) {
            error.invoke("Unknown device");
            return;
        }

        device.requestOffsetCalibration()
                .then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void requestIdentify(String address, Callback success, Callback error) {
        BleDataParser device = this.getDevice(address);
        if (device == null) {
            error.invoke("Unknown device");
            return;
        }

        device.requestIdentify()
                .then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    @ReactMethod
    public void resetMode(String address, Callback success, Callback error) {
        BleDataParser device = this.getDevice(address);
        if (device == null) {
            error.invoke("Unknown device");
            return;
        }

        // The follower MAC address write is chained after resetMode settles and runs whether or
        // not the reset succeeded, because the function ignores its input; the callbacks reflect
        // only the result of that write.
        device.resetMode()
                .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                    @Override
                    public Promise<Void> call(Promise<Void> input) {
                        return device.setFollowerMacAddress("00:00:00:00:00:00");
                    }
                })
                .then(Schedulers.newSimpleScheduler(), createActionFromCallbacks(success, error));
    }

    /**
     * A blocking synchronous React method returns its boolean straight to JS; these PHY queries
     * exist only from API 26 (O), so older systems and devices without an adapter report false.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isLeCodedPhySupported() {
        if (this.bluetoothAdapter == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        return this.bluetoothAdapter.isLeCodedPhySupported();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isLe2MPhySupported() {
        if (this.bluetoothAdapter == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        return this.bluetoothAdapter.isLe2MPhySupported();
    }

    @Override
    public void onAuthorizationChanged(int authStatus, boolean locationServiceEnabled) {
        // Emits two separate events carrying bare values rather than maps: the raw authorization
        // status and the location services flag.
        sendEvent(AUTHORIZATION_EVENT, authStatus);
        sendEvent(LOCATION_STATUS_CHANGE, locationServiceEnabled);
    }

    @Override
    public void onMotionChanged(BackgroundMotion motion) {
        // Live motion events use the mapper without ids, unlike gatherMotionList.
        sendEvent(MOTION_EVENT, MotionMapper.toWriteableMap(motion));
    }

    @Override
    public void onGaitMotionChanged(BackgroundGaitMotion gaitMotion) {
        sendEvent(GAIT_MOTION_EVENT, GaitMotionMapper.toWriteableMap(gaitMotion));
    }

    @Override
    public void onBleDataSampleReceived(BackgroundBleDataSample[] dataSample) {
        // All samples delivered in one delegate call go out together as a single event.
        sendEvent(BLE_DATA_SAMPLE_EVENT, BleDataMapper.toWriteableMap(dataSample));
    }

    @Override
    public void onBleProcessedDataSampleReceived(BackgroundBleProcessedDataSample processedBleDataSample) {
        sendEvent(BLE_PROCESSED_DATA_SAMPLE_EVENT, BleProcessedDataMapper.toWriteableMap(processedBleDataSample));
    }

    public void onBleDataReceived(String bleData, String d2, byte[] d3) {
    }

    @Override
    public void onLocationChanged(BackgroundLocation location) {
        sendEvent(LOCATION_EVENT, LocationMapper.toWriteableMapWithId(location));
    }

    @Override
    public void onStationaryChanged(BackgroundLocation location) {
        sendEvent(STATIONARY_EVENT, LocationMapper.toWriteableMapWithId(location));
    }

    @Override
    public void onActivityChanged(BackgroundActivity activity) {
        // The numeric activity type is turned into its string name before emitting, so JS receives
        // {confidence, type} with type as text.
        WritableMap params = Arguments.createMap();
        params.putInt("confidence", activity.getConfidence());
        params.putString("type", BackgroundActivity.getActivityString(activity.getType()));
        sendEvent(ACTIVITY_EVENT, params);
    }

    @Override
    public void onServiceStatusChanged(int status) {
        // 1 = started, 0 = stopped
        switch (status) {
            // Any status other than these two constants emits nothing.
            case DataCollectorService.SERVICE_STARTED:
                sendEvent(START_EVENT, null);
                break;
            case DataCollectorService.SERVICE_STOPPED:
                sendEvent(STOP_EVENT, null);
                break;
        }
    }

    @Override
    public void onError(PluginException error) {
        sendError(error);
    }

    @Override
    public void onTrainingSessionStatusChange(int status, String message) {
        WritableMap params = Arguments.createMap();
        params.putInt("status", status);
        params.putString("message", message);
        sendEvent(TRAINING_SESSION_STATUS_CHANGE, params);
    }

    @Override
    public void onBleDeviceStatusChange(String address, BleDeviceStatus status) {
        // The address is written under both "address" and "macAddress"; this method serves the
        // facade's callbacks and each BleDataFacade's onStatusChange alike.
        WritableMap params = BleDataMapper.toWriteableMap(status);
        params.putString("address", address);
        params.putString("macAddress", address);
        sendEvent(BLE_DEVICE_STATUS_CHANGE, params);
    }

    @Override
    public void onDeviceResult(BleDeviceResult device) {
        // Emits a result at most once per address per 5 seconds: a device emitted at t=0s is
        // dropped until a result arrives after t=5s, which is emitted and moves the window to its
        // own time plus 5 seconds; before() is strict, so a result at exactly the stored time is
        // dropped.
        Date emitResultAfter = this.reemitScanResultAfter.get(device.getAddress());
        if (emitResultAfter == null || emitResultAfter.before(Calendar.getInstance().getTime())) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, 5);
            this.reemitScanResultAfter.put(device.getAddress(), calendar.getTime());

            sendEvent(BLE_SCAN_RESULT_EVENT, BleDataMapper.toWriteableMap(device));
        }
    }

    /**
     * Delegate given to each new BleDataParser; only connected, disconnected and onStatusChange
     * forward anything to JS, and the sensor, index, follower, unexpected-disconnect and attribute
     * callbacks do nothing here.
     */
    private class BleDataFacade implements BleDataDelegate {

        @Override
        public void connected(String address) {
            WritableMap params = Arguments.createMap();
            params.putString("address", address);

            sendEvent(EVENT_BLE_CONNECTED, params);
        }

        @Override
        public void disconnected(String address) {
            WritableMap params = Arguments.createMap();
            params.putString("address", address);

            sendEvent(EVENT_BLE_DISCONNECTED, params);
        }

        @Override
        public void sensorDataReceived(long beginIndex, long timestamp, int[] values) {
        }

        @Override
        public void disconnectedUnexpectedly(String address) {
        }

        @Override
        public void sensorIndexReceived(long timestamp, long index) {
        }

        @Override
        public void onStatusChange(String address, BleDeviceStatus status) {
            // Routes through the outer module's handler, so parser status changes reach JS in the
            // same event shape as facade ones.
            BackgroundWorkerModule.this.onBleDeviceStatusChange(address, status);
        }

        @Override
        public void followerStateReceived(long timestamp, int state) {
        }

        @Override
        public void attributesUpdated(String address, HashMap<String, Integer> attributes) {

        }
    }

    ///////////////////////////////////////////////////////////////
    //   Utility Helpers
    ///////////////////////////////////////////////////////////////
    private Action<Void> createActionFromCallbacks(final Callback success, final Callback error) {
        // Turns a settled Void promise into one callback call: success with no arguments, or error
        // with no arguments on failure or cancellation, so JS gets no error detail from these BLE
        // operations.
        return new Action<Void>() {
            @Override
            public void call(Promise<Void> promise) {
                if (promise.isSuccessful()) {
                    success.invoke();
                } else {
                    error.invoke();
                }
            }

            @Override
            public void cancel() {
                error.invoke();
            }
        };
    }

    private <T> Action<T> createReturnActionFromCallbacks(final Callback success, final Callback error) {
        // Like createActionFromCallbacks, but hands the promise's value to success; T must be a
        // type the bridge can carry, such as the WritableMap from the converters below.
        return new Action<T>() {
            @Override
            public void call(Promise<T> promise) {
                if (promise.isSuccessful()) {
                    success.invoke(promise.get());
                } else {
                    error.invoke();
                }
            }

            @Override
            public void cancel() {
                error.invoke();
            }
        };
    }

    private Function<Double, WritableMap> convertDoubleToMap(final String responseKey) {
        // Passes a failure on as a failed promise so the following action still sees it; otherwise
        // wraps the value under responseKey, e.g. key "scale" and 1.25 give {scale: 1.25}.
        return new Function<Double, WritableMap>() {
            @Override
            public Promise<WritableMap> call(Promise<Double> promise) {
                if (!promise.isSuccessful()) {
                    return Promises.error(promise.getError());
                }

                WritableMap map = Arguments.createMap();
                map.putDouble(responseKey, promise.get());

                return Promises.value(map);
            }
        };
    }

    private Function<String, WritableMap> convertStringToMap(final String responseKey) {
        // String counterpart of convertDoubleToMap, used for the build version.
        return new Function<String, WritableMap>() {
            @Override
            public Promise<WritableMap> call(Promise<String> promise) {
                if (!promise.isSuccessful()) {
                    return Promises.error(promise.getError());
                }

                WritableMap map = Arguments.createMap();
                map.putString(responseKey, promise.get());

                return Promises.value(map);
            }
        };
    }

    /**
     * Builds the maps handed to error callbacks; the public builders each set code and message,
     * and nested cause maps hold only the cause's message.
     */
    public static class ErrorMap {

        public static ReadableMap from(String msg, int code) {
            WritableMap params = Arguments.createMap();
            params.putInt("code", code);
            params.putString("message", msg);
            return params;
        }

        /**
         * Always nests a cause, so the throwable must be non-null, since from(Throwable) reads its
         * message.
         */
        public static ReadableMap from(String msg, Throwable cause, int code) {
            WritableMap params = Arguments.createMap();
            params.putInt("code", code);
            params.putString("message", msg);
            params.putMap("cause", from(cause));
            return params;
        }

        public static ReadableMap from(PluginException error) {
            WritableMap params = Arguments.createMap();
            params.putInt("code", error.getCode());
            params.putString("message", error.getMessage());

            if (error.getCause() != null) {
                params.putMap("cause", from(error.getCause()));
            }
            return params;
        }

        /**
         * Private helper for the nested cause entries; only the message is carried, without code
         * or stack trace.
         */
        private static WritableMap from(Throwable cause) {
            WritableMap params = Arguments.createMap();
            params.putString("message", cause.getMessage());
            return params;
        }
    }
}
