package com.zalraria.ble.legacy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.github.jparkie.promise.Action;
import com.github.jparkie.promise.Function;
import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.github.jparkie.promise.Schedulers;
import com.zalraria.ble.AbstractBleProvider;
import com.zalraria.ble.BleDataDelegate;
import com.zalraria.ble.BleDataMerger;
import com.zalraria.ble.BleDataPostProcessor;
import com.zalraria.ble.BleDeviceResult;
import com.zalraria.ble.BleDeviceScanner;
import com.zalraria.ble.BleProcessedDataDelegate;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.ble.data.BuildVersion;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.react.PluginDelegate;
import com.zalraria.react.PluginException;
import com.zalraria.worker.Config;
import com.marianhello.bgloc.data.BackgroundActivity;
import com.marianhello.bgloc.data.BackgroundLocation;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class RawBleProvider extends AbstractBleProvider {

    private BleDeviceScanner bleScanner;
    private DataDelegate dataDelegate;
    private BleDataParser dataParser;
    private DataDelegate dataDelegate2;
    private BleDataParser dataParser2;
    private BleDataPostProcessor postProcessor;

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;

    private BleDataMerger dataMerger = new BleDataMerger();

    private Integer bleTransmissionAutoSendMeasCount = 20;

    private interface TrainingStrategy {
        Promise<Void> start();
        Promise<Void> stop();
        Promise<Void> handleStartError();
        boolean supersedeIndexSyncEnabled(boolean enabled);
        boolean supersedeIndexCorrectionEnabled(boolean enabled);
    }

    private TrainingStrategy trainingStrategy = new FullPhoneTrainingStrategy();

    private boolean indexSyncEnabled = false;
    private boolean indexCorrectionEnabled = false;

    private boolean isStarted = false;
    private boolean isInitializing = false;
    private Promise<Void> cancelPromise = null;

    private BleIndexSync indexSync;
    private BleIndexCorrection indexCorrection;
    private Map<String, BleDataParser> addressToParser = new HashMap<>();
    private Handler mHandler;

    public RawBleProvider(Context context) {
        super(context);
        PROVIDER_ID = Config.BLE_RAW_PROVIDER;

        indexSync = new BleIndexSync(context.getMainLooper());
        indexCorrection = new BleIndexCorrection();
        mHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("Creating RawBleProvider");

        bluetoothManager = (BluetoothManager) mDelegate.getSystemService(Context.BLUETOOTH_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        bleScanner = new BleDeviceScanner(new ScannerDelegate(),
                mContext,
                bluetoothManager,
                bluetoothAdapter
        );

        dataDelegate = new DataDelegate(1);
        dataParser = new BleDataParser(mContext, dataDelegate);
        dataParser.asyncEventParsing = false;
        dataParser.attributeParsing = false;
        dataParser.datastreamParsing = true;

        dataDelegate2 = new DataDelegate(2);
        dataParser2 = new BleDataParser(mContext, dataDelegate2);
        dataParser2.asyncEventParsing = false;
        dataParser2.attributeParsing = false;
        dataParser2.datastreamParsing = true;

        postProcessor = new BleDataPostProcessor(new ProcessedDataDelegate());
    }

    public BluetoothDevice getDevice(String whereToConnect) {
        if (bluetoothAdapter == null || whereToConnect == null || whereToConnect.equalsIgnoreCase("")) {
            logger.warn("BluetoothAdapter not initialized or unspecified peripheralUuid.");
            return null;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(whereToConnect);
        if (device == null) {
            logger.warn("Device {} not found.  Unable to connect.", whereToConnect);
            return null;
        }

        return device;
    }

    private void handleStartSuccess() {
        isStarted = true;
        isInitializing = false;
        handleTrainingSessionStatus(TRAINING_SESSION_RUNNING);
    }

    private void handleStartError(Object... args) {
        String errorMsg = "";
        if (args.length > 0 && args[0] instanceof String) {
            errorMsg = (String) args[0];
        }

        handleTrainingSessionStatus(TRAINING_SESSION_STOPPED, errorMsg);
        logger.error("Couldn't start because: {}", errorMsg);
        addressToParser.clear();
        trainingStrategy.handleStartError();
        isInitializing = false;
    }

    @Override
    public void onStart() {
        logger.debug("onStart {}", isStarted);
        if (isStarted || isInitializing) {
            return;
        }

        isInitializing = true;
        handleTrainingSessionStatus(TRAINING_SESSION_INITIALIZING);

        logger.debug("Configure: {}", mConfig.getBleTransmissionAutoSendMeasCount());
        indexSync.configure(
                mConfig.getBleIndexSyncPollSize(),
                mConfig.getBleIndexSyncPollDiscard(),
                mConfig.getBleIndexSyncIndexNotificationInterval(),
                mConfig.getBleIndexSyncWatchdogTimeoutMultiplier()
        );
        indexCorrection.configure(
                mConfig.getBleIndexCorrectionPollSize(),
                mConfig.getBleIndexCorrectionPollDiscard(),
                mConfig.getBleTransmissionAutoSendMeasCount(),
                mConfig.getBleIndexCorrectionAcceptableDiscrepancy()
        );
        postProcessor.setup(500, 1000, 3000);
        bleTransmissionAutoSendMeasCount = mConfig.getBleTransmissionAutoSendMeasCount();

        final BluetoothDevice device  = getDevice(mConfig.getBleMainPeripheralUuid());
        final BluetoothDevice device2 = getDevice(mConfig.getBleSecondaryPeripheralUuid());

        if (device == null || device2 == null) {
            handleStartError();
            return;
        }

        logger.debug("Doing: dataParser.connect");
        handleBleDeviceStatus(device.getAddress(), BleDeviceStatus.createWithStatus(BleDeviceStatus.STATUS_CONNECTING));
        dataParser.connect(device)
        .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
            @Override
            public Promise<Void> call(Promise<Void> promise) {
                if (cancelPromise != null) {
                    return resolveCancellation();
                }
                if ( ! promise.isSuccessful()) {
                    return promise;
                }

                addressToParser.put(device.getAddress(), dataParser);
                handleBleDeviceStatus(device2.getAddress(), BleDeviceStatus.createWithStatus(BleDeviceStatus.STATUS_CONNECTING));
                logger.debug("Doing: dataParser2.connect");
                return dataParser2.connect(device2);
            }
        })
        .then(Schedulers.newSimpleScheduler(), new Function<Void, BuildVersion>() {
            @Override
            public Promise<BuildVersion> call(Promise<Void> promise) {
                if (cancelPromise != null) {
                    return resolveCancellation();
                }
                if ( ! promise.isSuccessful()) {
                    return Promises.error(promise.getError());
                }

                addressToParser.put(device2.getAddress(), dataParser2);
                dataMerger.setTimeOfStart(System.currentTimeMillis());
                logger.debug("Doing: dataParser.getBuildVersionObject");
                return dataParser.getBuildVersionObject().then(Schedulers.newSimpleScheduler(), new Function<BuildVersion, BuildVersion>() {
                    @Override
                    public Promise<BuildVersion> call(Promise<BuildVersion> promise) {
                        if (promise.isSuccessful()) {
                            return promise;
                        }
                        return Promises.value(BuildVersion.createDummy());
                    }
                });
            }
        })
        .then(Schedulers.newSimpleScheduler(), new Function<BuildVersion, BuildVersion>() {
            @Override
            public Promise<BuildVersion> call(Promise<BuildVersion> promise) {
                if (cancelPromise != null) {
                    return resolveCancellation();
                }
                if ( ! promise.isSuccessful()) {
                    return Promises.error(promise.getError());
                }

                final BuildVersion buildVersion = promise.get();
                logger.debug("dataParser.getBuildVersion() == {} {} {}", buildVersion.getMajor(), buildVersion.getMinor(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(buildVersion.getBuildDate()));
                if (buildVersion.isAtLeast(0, 5)) {
                    logger.debug("Doing: dataParser2.getBuildVersionObject");
                    promise = dataParser2.getBuildVersionObject().then(Schedulers.newSimpleScheduler(), new Function<BuildVersion, BuildVersion>() {
                        @Override
                        public Promise<BuildVersion> call(Promise<BuildVersion> promise) {
                            if (promise.isSuccessful()) {
                                final BuildVersion buildVersion = promise.get();
                                logger.debug("dataParser2.getBuildVersion() == {} {} {}", buildVersion.getMajor(), buildVersion.getMinor(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(buildVersion.getBuildDate()));
                                if (buildVersion.isAtLeast(0, 5)) {
                                    return promise;
                                }
                            }
                            return Promises.value(BuildVersion.createDummy());
                        }
                    });
                }
                return promise;
            }
        })
        .then(Schedulers.newSimpleScheduler(), new Function<BuildVersion, Void>() {
            @Override
            public Promise<Void> call(Promise<BuildVersion> promise) {
                if (cancelPromise != null) {
                    return resolveCancellation();
                }
                if ( ! promise.isSuccessful()) {
                    return Promises.error(promise.getError());
                }

                if (promise.get().isAtLeast(0, 4)) {
                    logger.debug("TrainingStrategy: PhoneData SensorSync");
                    trainingStrategy = new PhoneDataSensorSyncTrainingStrategy();
                } else {
                    logger.debug("TrainingStrategy: FullPhone");
                    trainingStrategy = new FullPhoneTrainingStrategy();
                }

                indexSyncEnabled = trainingStrategy.supersedeIndexSyncEnabled(mConfig.getBleIndexSyncEnable());
                indexCorrectionEnabled = trainingStrategy.supersedeIndexCorrectionEnabled(mConfig.getBleIndexCorrectionEnable());
                return indexSync.promisedWait(500);
            }
        })
        .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
            @Override
            public Promise<Void> call(Promise<Void> promise) {
                if (cancelPromise != null) {
                    return resolveCancellation();
                }
                if ( ! promise.isSuccessful()) {
                    return Promises.error(promise.getError());
                }
                return trainingStrategy.start();
           }
        })
        .then(Schedulers.newSimpleScheduler(), new Action<Void>() {
            @Override
            public void cancel() {
                 handleStartError("Action cancelled");
            }

            @Override
            public void call(Promise<Void> promise) {
                if (cancelPromise != null) {
                    resolveCancellation();
                    return;
                 }
                if (promise.isSuccessful()) {
                    indexCorrection.reset();
                    handleStartSuccess();
                    return;
                }

                final Throwable exception = promise.getError();
                if (exception instanceof SecurityException) {
                    // Insufficient permissions
                    logger.error("Security exception: {}", promise.getError().getMessage());
                    handleSecurityException((SecurityException) exception);
                    isInitializing = false;
                    return;
                }
                handleStartError(exception.getMessage());
            }
        });
    }

    private Promise<Void> handleStopSuccess() {
        isInitializing = false;
        try {
            handleBleDeviceStatus(dataParser.getAddress(), BleDeviceStatus.createWithStatus(BleDeviceStatus.STATUS_DISCONNECTING));
            handleBleDeviceStatus(dataParser2.getAddress(), BleDeviceStatus.createWithStatus(BleDeviceStatus.STATUS_DISCONNECTING));

            return dataParser.disconnect()
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    return dataParser2.disconnect();
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    isStarted = false;
                    handleTrainingSessionStatus(TRAINING_SESSION_STOPPED);
                    return Promises.value(null);
                }
            });
        } catch (SecurityException e) {
            // Insufficient permissions
            logger.error("Security exception: {}", e.getMessage());
            handleSecurityException(e);
            isStarted = false;
            handleTrainingSessionStatus(TRAINING_SESSION_STOPPED);
            return Promises.error(new Exception("Couldn't stop"));
        }
    }

    private void handleStopError(Object... args) {
        isInitializing = false;
    }

    @Override
    public Promise<Void> promisedStop() {
        return promisedStop("promisedStop");
    }

    private Promise<Void> promisedStop(String purpose) {
        logger.debug("{} {}", purpose, isStarted);
        if ( ! (isStarted || isInitializing)) {
            return Promises.value(null);
        }

        final Promise<Void> promise;
        if (isInitializing) {
            if (indexSync.isWorking()) {
                promise = indexSync.cancel();
            } else {
                promise = Promises.promise();
                cancelPromise = promise;
            }
        } else {
            promise = Promises.value(null);
        }

        handleTrainingSessionStatus(TRAINING_SESSION_STOPPING);
        addressToParser.clear();
        bleScanner.stopScanning();

        return promise
        .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
            @Override
            public Promise<Void> call(Promise<Void> promise) {
                return trainingStrategy.stop();
            }
        })
        .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
            @Override
            public Promise<Void> call(Promise<Void> promise) {
                if (promise.isSuccessful()) {
                    return handleStopSuccess();
                }

                handleStopError(promise.getError().getMessage());
                return Promises.value(null);
            }
        });
    }

    @Override
    public void onStop() {
        dataDelegate.cancel();
        dataDelegate2.cancel();
        postProcessor.stop();
        promisedStop("onStop").then(Schedulers.newSimpleScheduler(), new Action<Void>() {
            @Override
            public void cancel() {
                handleStopError("Cancelled");
            }

            @Override
            public void call(Promise<Void> promise) {
            }
        });
    }

    @Override
    public void onConfigure(Config config) {
        mConfig = config;

        if (isStarted) {
            promisedStop().then(Schedulers.newSimpleScheduler(), new Action<Void>() {
                @Override
                public void call(Promise<Void> promise) {
                    onStart();
                }
                @Override
                public void cancel() {
                    onStart();
                }
            });
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onDestroy() {
        logger.debug("Destroying RawBleProvider");
        onStop();
        dataParser.destroy();
        dataParser2.destroy();
    }


    /** Start scanning if not all devices are connected. */
    private void handleScannerState() {
        logger.debug("handleScannerState {}", isStarted);

        // Early return
        if ( ! isStarted) {
            bleScanner.stopScanningIfStarted();
            return;
        }

        int numberOfDisconnectedDevices = 0;
        for(BleDataParser parser : addressToParser.values()) {
            if (parser.isDisconnected()) {
                ++numberOfDisconnectedDevices;
            }
        }

        logger.debug("numberOfDisconnectedDevices {}", numberOfDisconnectedDevices);
        if (numberOfDisconnectedDevices == 0) {
            bleScanner.stopScanningIfStarted();
        } else {
            bleScanner.startScanningIfStopped();
        }
    }

    private class ProcessedDataDelegate implements BleProcessedDataDelegate {
        @Override
        public void onProcessedSample(BackgroundBleProcessedDataSample processedBleSample) {
            handleProcessedSample(processedBleSample);
        }
    }

    private class ScannerDelegate implements PluginDelegate {
        @Override
        public void onError(PluginException errorException) { }

        @Override
        public void sendEvent(String name, Object params) { }

        @Override
        public void onLocationChanged(BackgroundLocation location) { }

        @Override
        public void onStationaryChanged(BackgroundLocation location) { }

        @Override
        public void onMotionChanged(BackgroundMotion motionEvent) { }

        @Override
        public void onGaitMotionChanged(BackgroundGaitMotion motionEvent) { }

        @Override
        public void onActivityChanged(BackgroundActivity activityEvent) { }

        @Override
        public void onServiceStatusChanged(int status) { }

        @Override
        public void onTrainingSessionStatusChange(int status, String message) { }

        @Override
        public void onBleDataSampleReceived(BackgroundBleDataSample[] sampleData) { }

        @Override
        public void onBleProcessedDataSampleReceived(BackgroundBleProcessedDataSample processedSample) { }

        @Override
        public void onBleDeviceStatusChange(String address, BleDeviceStatus status) { }

        @Override
        public void onAuthorizationChanged(int status, boolean emitEvent) { }

        @Override
        public void onDeviceResult(BleDeviceResult deviceData) {
            logger.debug("onDeviceResult {}", deviceData.getAddress());
            if( ! addressToParser.containsKey(deviceData.getAddress())) {
                return;
            }

           final BleDataParser parser = addressToParser.get(deviceData.getAddress());
           if(parser.isDisconnected()) {
                handleBleDeviceStatus(deviceData.getAddress(), BleDeviceStatus.createWithStatus(BleDeviceStatus.STATUS_CONNECTING));

                parser.connect(deviceData.getDevice())
                .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                    @Override
                    public Promise<Void> call(Promise<Void> connectResult) {
                        if (isStarted && connectResult.isSuccessful()) {
                            return parser.startDataListening(bleTransmissionAutoSendMeasCount);
                        }

                        final Promise<Void> promise = Promises.promise();
                        promise.cancel();
                        return promise;
                    }
                })
                .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                    @Override
                    public Promise<Void> call(Promise<Void> connectResult) {
                        if (!isStarted) {
                            final Promise<Void> promise = Promises.promise();
                            promise.cancel();
                            return promise;
                        }
                        if (connectResult.isSuccessful()) {
                            return connectResult;
                        }
                        parser.disconnect();
                        return Promises.value(null);
                    }
                });
            }
            handleScannerState();
        }
    }

    private class DataDelegate implements BleDataDelegate {

        private int refId;
        private int maxNotifyBuffer = 240;
        private int notifyHeader = 3;
        private int indexSize = 8;
        private double singleMeasSize = 2.0;
        private int lastMtu = 0;
        private Promise<Void> followerStatePromise = null;
        private int followerStateTarget = 0;
        private int lastFollowerState = BleDataParser.FOLLOWER_STATE_NOT_CONNECTED;

        public DataDelegate(int refId) {
            this.refId = refId;
        }

        @Override
        public void connected(String address) {
            logger.debug("connected {}", address);
            lastMtu = 0;
            indexCorrection.onConnect(refId);
            handleScannerState();
        }

        @Override
        public void disconnected(String address) {
            logger.debug("disconnected {}", address);
            lastMtu = 0;
            lastFollowerState = BleDataParser.FOLLOWER_STATE_NOT_CONNECTED;
            indexCorrection.onDisconnect(refId);
            handleScannerState();
        }

        @Override
        public void disconnectedUnexpectedly(String address) {
        }

        @Override
        public void onStatusChange(String address, BleDeviceStatus status) {
            if (lastMtu != status.getMtu()) {
                lastMtu = status.getMtu();
                double availableMeasBuffer = Math.min(lastMtu - notifyHeader, maxNotifyBuffer) - indexSize;
                indexCorrection.onMaxMeasCountUpdate(refId, (int)Math.floor(availableMeasBuffer / singleMeasSize));
            }
            handleBleDeviceStatus(address, status);
        }

        @Override
        public void attributesUpdated(String deviceUUID, HashMap<String, Integer> data) {
        }

        @Override
        public void sensorDataReceived(long initialOffsetIndex, long arrivalTime, int[] sensorData) {
            long correctedIndex = indexCorrectionEnabled ? indexCorrection.correctIndex(refId, arrivalTime, initialOffsetIndex, sensorData) : initialOffsetIndex;
            logger.debug("sensorDataReceived {} time:{} count:{} iof:{} ciof:{}", refId, arrivalTime, sensorData.length, initialOffsetIndex, correctedIndex);
            dataMerger.pushMeasurementFromSensor(refId, correctedIndex, sensorData);
            BackgroundBleDataSample[] mergedData = dataMerger.popSamplesIfReady();
            if (mergedData == null) {
                return;
            }

            postProcessor.handleSamples(mergedData);
            handleSamples(mergedData);
        }

        @Override
        public void sensorIndexReceived(long timestamp, long index) {
            indexSync.onIndex(refId, timestamp, index);
        }

        @Override
        public void followerStateReceived(long time, int followerState) {
            logger.debug("followerStateReceived {} time:{} state:{}", refId, time, followerState);
            lastFollowerState = followerState;

            final Promise<Void> promise = followerStatePromise;
            if (promise == null || followerStateTarget != followerState) {
                return;
            }

            followerStatePromise = null;
            mHandler.removeCallbacks(runnableFollowerStateTimeout);
            promise.set(null);
        }

        public Promise<Void> waitForFollowerStateToChangeTo(int followerState) {
            return waitForFollowerStateToChangeTo(followerState, 5000);
        }

        public Promise<Void> waitForFollowerStateToChangeTo(int followerState, int timeoutMillis) {
            final Promise<Void> promise = Promises.promise();

            if (followerState == lastFollowerState) {
                promise.set(null);
            } else if (followerStatePromise != null) {
                promise.setError(new Exception("Already waiting for follower state change"));
            } else {
                followerStatePromise = promise;
                followerStateTarget = followerState;
            }

            mHandler.postDelayed(runnableFollowerStateTimeout, timeoutMillis);
            return promise;
        }

        public void cancel() {
            final Promise promise = followerStatePromise;
            if (promise == null) {
                return;
            }
            followerStatePromise = null;
            promise.cancel();
        }

        private Runnable runnableFollowerStateTimeout = new Runnable() {
            @Override
            public void run() {
                final Promise promise = followerStatePromise;
                if (promise == null) {
                    return;
                }
                followerStatePromise = null;
                if (lastFollowerState == followerStateTarget) {
                    promise.set(null);
                } else {
                    promise.setError(new Exception("Waiting timeout"));
                }
            }
        };
    }

    private class PhoneDataSensorSyncTrainingStrategy implements TrainingStrategy {
        @Override
        public Promise<Void> start() {
            return Promises.value((Void)null)
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return Promises.error(promise.getError());
                    }
                    logger.debug("Doing: dataParser.startFollowerStateListening");
                    return dataParser.startFollowerStateListening();
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return Promises.error(promise.getError());
                    }

                    logger.debug("Doing: dataParser.setFollowerMacAddress");
                    return dataParser.setFollowerMacAddress(dataParser2.getAddress());
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return Promises.error(promise.getError());
                    }

                    logger.debug("Doing: dataParser.waitForFollowerStateToChangeTo");
                    return dataDelegate.waitForFollowerStateToChangeTo(BleDataParser.FOLLOWER_STATE_CONNECTED);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    logger.debug("Doing: dataParser.startDataListening");
                    return dataParser.startDataListening(bleTransmissionAutoSendMeasCount);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    logger.debug("Doing: dataParser2.startDataListening");
                    return dataParser2.startDataListening(bleTransmissionAutoSendMeasCount);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    logger.debug("Doing: indexSync.promisedWait(1000)");
                    return indexSync.promisedWait(1000);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return Promises.error(promise.getError());
                    }

                    logger.debug("Doing: dataParser.setMode");
                    return dataParser.setMode(BleDataParser.SM_CM_FORCE, BleDataParser.SM_TM_REAL_TIME_WITH_SMALL_BUFFER);
                }
            });
        }

        @Override
        public Promise<Void> stop() {
            return Promises.value((Void)null)
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    return dataParser.setMode(BleDataParser.SM_CM_NONE, BleDataParser.SM_TM_NONE);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    return indexSync.promisedWait(2 * 1000);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    return dataParser.setFollowerMacAddress("00:00:00:00:00:00");
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    return dataParser.stopDataListening();
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    return dataParser2.stopDataListening();
                }
            });
        }

        @Override
        public Promise<Void> handleStartError() {
            return dataParser.setFollowerMacAddress("00:00:00:00:00:00")
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    return indexSync.promisedWait(1000);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    return dataParser.disconnect();
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    return dataParser2.disconnect();
                }
            });
        }

        @Override
        public boolean supersedeIndexSyncEnabled(boolean ignored) {
            return false;
        }

        @Override
        public boolean supersedeIndexCorrectionEnabled(boolean ignored) {
            return false;
        }
    }


    private class FullPhoneTrainingStrategy implements TrainingStrategy {
        @Override
        public Promise<Void> start() {
            return Promises.value((Void)null)
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Integer>() {
                @Override
                public Promise<Integer> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return Promises.error(promise.getError());
                    }

                    if ( ! indexSyncEnabled) {
                        logger.debug("Disabled: indexSync.indexSync");
                        return Promises.value(0);
                    }

                    logger.debug("Doing: indexSync.indexSync");
                    return indexSync.indexSync(BleDataParser.SM_TM_REAL_TIME_WITH_SMALL_BUFFER, dataParser, dataParser2);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Integer, Void>() {
                @Override
                public Promise<Void> call(Promise<Integer> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return Promises.error(promise.getError());
                    }

                    logger.debug("Doing: dataParser.setMode");
                    return dataParser.setMode(BleDataParser.SM_CM_FORCE, BleDataParser.SM_TM_REAL_TIME_WITH_SMALL_BUFFER);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }


                    logger.debug("Doing: dataParser2.setMode");
                    return dataParser2.setMode(BleDataParser.SM_CM_FORCE, BleDataParser.SM_TM_REAL_TIME_WITH_SMALL_BUFFER);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    if ( ! indexSyncEnabled) {
                        logger.debug("Doing: dataParser2.setIndexOffset 4");
                        return dataParser2.setIndexOffset(4);
                    }

                    return Promises.value(null);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    logger.debug("Doing: dataParser.startDataListening");
                    return dataParser.startDataListening(bleTransmissionAutoSendMeasCount);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if (cancelPromise != null) {
                        return resolveCancellation();
                    }
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }

                    logger.debug("Doing: dataParser2.startDataListening");
                    return dataParser2.startDataListening(bleTransmissionAutoSendMeasCount);
                }
            });
        }

        @Override
        public Promise<Void> stop() {
            return Promises.value((Void)null)
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    return dataParser.setMode(BleDataParser.SM_CM_NONE, BleDataParser.SM_TM_NONE);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }
                    return dataParser2.setMode(BleDataParser.SM_CM_NONE, BleDataParser.SM_TM_NONE);
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }
                    return dataParser.stopDataListening();
                }
            })
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    if ( ! promise.isSuccessful()) {
                        return promise;
                    }
                    return dataParser2.stopDataListening();
                }
            });
        }

        @Override
        public Promise<Void> handleStartError() {
            return dataParser.disconnect()
            .then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> promise) {
                    return dataParser2.disconnect();
                }
            });
        }

        @Override
        public boolean supersedeIndexSyncEnabled(boolean enabled) {
            return enabled;
        }

        @Override
        public boolean supersedeIndexCorrectionEnabled(boolean enabled) {
            return enabled;
        }
    }

    private <T> Promise<T> resolveCancellation() {
        final Promise<T> promise = Promises.promise();
        promise.cancel();
        cancelPromise.set(null);
        cancelPromise = null;
        return promise;
    }
}
