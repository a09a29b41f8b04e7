package com.zalraria.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.zalraria.ble.com.BleDeviceCommunication;
import com.zalraria.ble.com.ReinsBleDeviceCommunication;
import com.zalraria.ble.com.commands.CommandExecutionFailure;
import com.zalraria.ble.com.commands.Connect;
import com.zalraria.ble.com.commands.Disconnect;
import com.zalraria.ble.com.commands.reins.Constants;
import com.zalraria.ble.com.commands.reins.SetFollowerMacAddress;
import com.zalraria.ble.com.commands.reins.SetMode;
import com.zalraria.ble.com.commands.reins.StartDataListening;
import com.zalraria.ble.com.commands.reins.StartFollowerStateListening;
import com.zalraria.ble.com.commands.reins.StopDataListening;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.utils.rxjava3.RetryWithDelay;
import com.zalraria.worker.Config;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.processors.PublishProcessor;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class TrainingBleProvider extends AbstractBleProvider {
    private Looper looper;
    private BleDeviceCommunication bleCommPrimary;
    private BleDeviceCommunication bleCommSecondary;

    private BluetoothDevice primaryDevice;
    private BluetoothDevice secondaryDevice;

    private BleDeviceScanner bleScanner;

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BleDataPostProcessor postProcessor;
    private BleDataMerger dataMerger = new BleDataMerger();

    private Integer bleTransmissionAutoSendMeasCount = 20; // The number of measurements to send per BLE message.

    private int status = TRAINING_SESSION_UNKNOWN;

    private PublishProcessor<Boolean> runAbort = PublishProcessor.create();

    private PublishProcessor<Boolean> reconnectAbortPrimary = PublishProcessor.create();

    private PublishProcessor<Boolean> reconnectAbortSecondary = PublishProcessor.create();

    private PublishProcessor<Boolean> followerConnected = PublishProcessor.create();

    public TrainingBleProvider(Context context) {
        super(context);
        PROVIDER_ID = Config.BLE_TRAINING_PROVIDER;

        looper = context.getMainLooper();

        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException) throwable = throwable.getCause();
            if (throwable instanceof IOException || throwable instanceof SocketException)
                return;

            if (throwable instanceof InterruptedException)
                return;

            if (throwable instanceof NullPointerException || throwable instanceof IllegalArgumentException)
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            else if (throwable instanceof IllegalStateException)
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            else
                logger.warn("Undeliverable exception received, ignored: ", throwable);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.debug("Creating TrainingBleProvider");

        this.bluetoothManager = (BluetoothManager) mDelegate.getSystemService(Context.BLUETOOTH_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        this.bleScanner = new BleDeviceScanner(mContext, bluetoothManager, this.bluetoothAdapter);
        this.postProcessor = new BleDataPostProcessor(new ProcessedDataDelegate());
    }


    private void setStatus(int status, String message) {
        this.status = status;
        handleTrainingSessionStatus(status, message);
    }

    private void setStatus(int status) {
        setStatus(status, "");
    }

    private boolean isActive() {
        return status == TRAINING_SESSION_INITIALIZING || status == TRAINING_SESSION_RUNNING;
    }


    private BluetoothDevice getDevice(String deviceId) {
        if (this.bluetoothAdapter == null || deviceId == null || deviceId.equalsIgnoreCase("")) {
            logger.warn("BluetoothAdapter not initialized or unspecified peripheralUuid.");
            return null;
        }
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(deviceId);
        if (device == null) {
            logger.warn("Device {} not found. Unable to connect.", deviceId);
        }
        return device;
    }


    private void handleStartSuccess() {
        logger.debug("handleStartSuccess");
        setStatus(TRAINING_SESSION_RUNNING);
    }

    private void handleStartError(Object... args) {
        String errorReason = "";
        if (args.length > 0) {
            if (args[0] instanceof String) errorReason = (String) args[0];
            else if (args[0] instanceof Exception) errorReason = ((Exception) args[0]).getMessage();
        }
        logger.error("Couldn't start because: {}", errorReason);

        execStop("handleStartError")
                .observeOn(AndroidSchedulers.from(looper))
                .subscribe();
    }


    //------------------------------------------------------------------------------------------------
    //  AbstractBleProvider Implementation
    // -----------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        logger.debug("onStart {}", this.status);

        if (isActive()) {
            return;
        }

        // Create connections -------------------------------------------------------------------------

        bleCommPrimary = new ReinsBleDeviceCommunication(mContext, new DataDelegate(BleDataMerger.SENSOR_LEFT));
        bleCommSecondary = new ReinsBleDeviceCommunication(mContext, new DataDelegate(BleDataMerger.SENSOR_RIGHT));

        // get devices
        primaryDevice = getDevice(this.mConfig.getBleMainPeripheralUuid());
        secondaryDevice = getDevice(this.mConfig.getBleSecondaryPeripheralUuid());
        if (primaryDevice == null || secondaryDevice == null) {
            handleStartError();
            return;
        }

        logger.debug("onStart: Training: isInitializing");

        setStatus(TRAINING_SESSION_INITIALIZING);

        // Configure
        this.postProcessor.setup(500, 1000, 3000);

        // Connect both devices and configure the primary
        followerConnected = PublishProcessor.create();
        runSearchCycle()
                .switchMap(o -> Flowable.combineLatest(
                        startPrimary(primaryDevice), startSecondary(secondaryDevice),
                        (pResult, sResult) -> {
                            if (!pResult) throw new CommandExecutionFailure("Primary setup failed");
                            if (!sResult) throw new CommandExecutionFailure("Secondary setup failed");
                            return true;
                        })
                )
                .doOnNext(o -> logger.debug("onStart: Connected primary & secondary"))
                .delay(100, TimeUnit.MILLISECONDS)
                .switchMap(o -> bleCommPrimary.exec(new SetFollowerMacAddress(this.mConfig.getBleSecondaryPeripheralUuid())))
                .doOnNext(o -> logger.debug("onStart: configured follower address"))
                .switchMap(o -> followerConnected.timeout(20000, TimeUnit.MILLISECONDS))
                .doOnNext(o -> logger.debug("onStart: Follower connected"))
                .delay(2000, TimeUnit.MILLISECONDS)
                .switchMap((Object o) -> {
                    dataMerger.setTimeOfStart(System.currentTimeMillis());
                    return bleCommPrimary.exec(new SetMode(SetMode.SM_CM_FORCE, SetMode.SM_TM_REAL_TIME_WITH_SMALL_BUFFER));
                })
                .doOnNext(o -> logger.debug("onStart: Mode configured"))
                .takeUntil(runAbort)
                .observeOn(AndroidSchedulers.from(looper))
                .subscribe(
                        o -> handleStartSuccess(),
                        o -> {
                            if (o instanceof SecurityException) {
                                SecurityException se = (SecurityException) o;
                                logger.error("Security exception: {}", se.getMessage());
                                handleSecurityException(se);
                            } else {
                                handleStartError(o);
                            }
                        },
                        () -> logger.debug("onStart: finished")
                );
    }

    private Flowable<Boolean> runSearchCycle() {
        this.bleScanner.startScanningIfStopped();
        return Flowable.just(true)
                .delay(500, TimeUnit.MILLISECONDS)
                .doOnNext(o ->  {
                    this.bleScanner.stopScanningIfStarted();
                    logger.debug("runSearchCycle: completed");
                })
                .takeUntil(runAbort);
    }

    private Flowable<Boolean> startPrimary(BluetoothDevice device) {
        return bleCommPrimary.exec(new Connect(device))
                .doOnNext(o -> logger.debug("onStart(primary): connected"))
                .switchMap(o -> bleCommPrimary.exec(new SetMode(SetMode.SM_CM_NONE, SetMode.SM_TM_NONE)))
                .doOnNext(o -> logger.debug("onStart(primary): resetMode"))
                .switchMap(o -> bleCommPrimary.exec(new StartFollowerStateListening()))
                .doOnNext(o -> logger.debug("onStart(primary): started follower state listening"))
                .switchMap(o -> bleCommPrimary.exec(
                       new StartDataListening(this.mConfig.getBleTransmissionAutoSendMeasCount()))
                )
                .doOnNext(o -> logger.debug("onStart(primary): started DataListening"))
                .takeUntil(runAbort);
    }

    private Flowable<Boolean> startSecondary(BluetoothDevice device) {
        return bleCommSecondary.exec(new Connect(device))
                .doOnNext(o -> logger.debug("onStart(secondary): connected"))
                .switchMap(o -> bleCommSecondary.exec(new SetMode(SetMode.SM_CM_NONE, SetMode.SM_TM_NONE)))
                .doOnNext(o -> logger.debug("onStart(secondary): resetMode"))
                .switchMap(o -> bleCommSecondary.exec(
                        new StartDataListening(this.mConfig.getBleTransmissionAutoSendMeasCount()))
                )
                .doOnNext(o -> logger.debug("onStart(secondary): started DataListening"))
                .takeUntil(runAbort);
    }

    @Override
    public Promise<Void> promisedStop() {
        Promise<Void> promise = Promises.promise();

        execStop("promisedStop")
                .observeOn(AndroidSchedulers.from(looper))
                .subscribe(
                        (success) -> {
                            promise.set(null);
                        },
                        (fail) -> {
                            promise.setError(fail);
                        }
                );

        return promise;
    }

    private Flowable<Boolean> execStop(String callerName) {
        logger.debug("{} {}", callerName, this.status);

        if (!isActive()) {
            return Flowable.just(false);
        }

        // Stop the post processor
        this.postProcessor.stop();

        // Stop anything pending
        if (this.runAbort != null) this.runAbort.onNext(true);

        setStatus(TRAINING_SESSION_STOPPING);

        this.bleScanner.stopScanningIfStarted();

        // Disconnect
        Flowable<Boolean> flow = Flowable.just(true);

        if (this.bleCommPrimary.isConnected()) {
            handleBleDeviceStatus(primaryDevice.getAddress(), BleDeviceStatus.createWithStatus(BleDeviceStatus.STATUS_DISCONNECTING));

            flow = flow.switchMap((Object o) -> bleCommPrimary.exec(new SetMode(SetMode.SM_CM_NONE, SetMode.SM_TM_NONE)))
                    .doOnNext(o -> logger.debug("execStop(primary): resetMode complete"))
                    .switchMap(o -> bleCommPrimary.exec(new SetFollowerMacAddress("00:00:00:00:00:00")))
                    .doOnNext(o -> logger.debug("execStop(primary): clear follower complete"))
                    .switchMap(o -> bleCommPrimary.exec(new StopDataListening()))
                    .doOnNext(o -> logger.debug("execStop(primary): Stopped DataListening"))
                    .switchMap(o -> bleCommPrimary.exec(new Disconnect()))
                    .doOnNext(o -> {
                        logger.debug("execStop(primary): Disconnected");
                        primaryDevice = null;
                        bleCommPrimary.destroy();
                        bleCommPrimary = null;
                    });
        }

        if (this.bleCommSecondary.isConnected()) {
            handleBleDeviceStatus(secondaryDevice.getAddress(), BleDeviceStatus.createWithStatus(BleDeviceStatus.STATUS_DISCONNECTING));

            flow = flow.switchMap((Object o) -> bleCommSecondary.exec(new SetMode(SetMode.SM_CM_NONE, SetMode.SM_TM_NONE)))
                    .doOnNext(o -> logger.debug("execStop(secondary): resetMode complete"))
                    .switchMap(o -> bleCommSecondary.exec(new StopDataListening()))
                    .doOnNext(o -> logger.debug("execStop(secondary): Stopped DataListening"))
                    .switchMap(o -> bleCommSecondary.exec(new Disconnect()))
                    .doOnNext(o -> {
                        logger.debug("execStop(secondary): Disconnected");
                        secondaryDevice = null;
                        bleCommSecondary.destroy();
                        bleCommSecondary = null;
                    });
        }

        return flow.doOnNext(o -> handleStopSuccess())
                .onErrorReturn(o -> {
                    if (o instanceof Exception) {
                        handleStopError((Exception) o);
                    }
                    return true;
                });
    }

    @Override
    public void onStop() {
        execStop("onStop")
                .observeOn(AndroidSchedulers.from(looper))
                .subscribe();
    }

    private void handleStopSuccess() {
        logger.debug("handleStopSuccess");
        setStatus(TRAINING_SESSION_STOPPED);
    }

    private void handleStopError(Object... args) {
        logger.error("handleStopError: {}", args);
        setStatus(TRAINING_SESSION_STOPPED);
    }

    @Override
    public void onConfigure(Config mConfig) {
        this.mConfig = mConfig;
    }

    @Override
    public boolean isStarted() {
        return this.status == TRAINING_SESSION_RUNNING;
    }

    @Override
    public void onDestroy() {
        logger.debug("Destroying TrainingBleProvider");

        // We assumed onStop() was called prior, but clear them in case
        if (bleCommPrimary != null && bleCommPrimary.isConnected()) {
            logger.debug("Destroying TrainingBleProvider; primary was still connected");
            bleCommPrimary.destroy();
            bleCommPrimary.exec(new Disconnect()).subscribe();
        }
        if (bleCommSecondary != null && bleCommSecondary.isConnected()) {
            logger.debug("Destroying TrainingBleProvider; secondary was still connected");
            bleCommSecondary.destroy();
            bleCommSecondary.exec(new Disconnect()).subscribe();
        }

        this.bleScanner.stopScanningIfStarted();
    }

    private void reconnect(int refId) {
        BluetoothDevice device;
        BleDeviceCommunication bleComm;
        PublishProcessor<Boolean> reconnectAbort;
        if (refId == BleDataMerger.SENSOR_LEFT) {
            device = primaryDevice;
            bleComm = bleCommPrimary;
            reconnectAbort = reconnectAbortPrimary;
        } else if (refId == BleDataMerger.SENSOR_RIGHT) {
            device = secondaryDevice;
            bleComm = bleCommSecondary;
            reconnectAbort = reconnectAbortSecondary;
        } else {
            return;
        }

        reconnectAbort.onNext(true);

        logger.debug("reconnect {}", refId);
        Flowable.just(true)
                .switchMap(o -> bleComm.exec(new Disconnect())
                        .delay(250, TimeUnit.MILLISECONDS) // wait before reconnecting
                        .switchMap(o2 -> bleComm.exec(new Connect(device)))
                ).retryWhen(new RetryWithDelay(1000, 2500))
                .doOnNext(o -> logger.debug("reconnect({}): connected", refId))
                .switchMap(o -> bleComm.exec(new StopDataListening()))
                .doOnNext(o -> logger.debug("reconnect({}): stopped DataListening", refId))
                .switchMap(o -> bleComm.exec(new StartDataListening(this.mConfig.getBleTransmissionAutoSendMeasCount())))
                .doOnNext(o -> logger.debug("reconnect({}): started DataListening", refId))
                .takeUntil(reconnectAbort)
                .takeUntil(runAbort)
                .observeOn(AndroidSchedulers.from(looper))
                .subscribe(
                        o -> {
                            logger.debug("reconnect({}): completed", refId);
                            this.dataMerger.flushMeasurements();
                        },
                        o -> logger.debug("reconnect({}): failed: {}", refId, o)
                );
    }

    // ----------------------------------------------------------------------------------------
    //  Data Processor Delegate
    // ----------------------------------------------------------------------------------------

    private class ProcessedDataDelegate implements BleProcessedDataDelegate {

        @Override
        public void onProcessedSample(BackgroundBleProcessedDataSample processedSample) {
            handleProcessedSample(processedSample);
        }
    }
    
    // ----------------------------------------------------------------------------------------
    //  BLE Data Delegate
    // ----------------------------------------------------------------------------------------
    
    private class DataDelegate implements BleDataDelegate {
        private int refId;

        public DataDelegate(int refId) {
            this.refId = refId;
        }

        @Override
        public void connected(String deviceUuid) {
            logger.debug("connected {}", deviceUuid);

        }

        @Override
        public void disconnected(String deviceUuid) {
            logger.debug("disconnected {}", deviceUuid);
        }

        @Override
        public void disconnectedUnexpectedly(String deviceUuid) {
            if (isStarted()) {
                logger.debug("disconnectedUnexpectedly {}", deviceUuid);
                reconnect(refId);
            }
        }

        @Override
        public void onStatusChange(String deviceUuid, BleDeviceStatus status) {
            logger.debug("onStatusChange {} address:{} mtu:{}", refId, deviceUuid, status.getMtu());
            handleBleDeviceStatus(deviceUuid, status);
        }

        @Override
        public void sensorDataReceived(long readingIndex, long time, int[] data) {
            int min = Arrays.stream(data).min().getAsInt();
            int max = Arrays.stream(data).max().getAsInt();

            dataMerger.pushMeasurementFromSensor(refId, readingIndex, data);
            BackgroundBleDataSample[] samples = dataMerger.popSamplesIfReady();
            logger.debug("sensorDataReceived {} time:{} count:{} iof:{} min:{} max:{} samples: {}", refId, time, data.length, readingIndex, min, max, samples == null ? "null" : samples.length);
            if (samples == null) {
                return;
            }

            postProcessor.handleSamples(samples);
            handleSamples(samples);
        }

        @Override
        public void sensorIndexReceived(long timestamp, long sensorIndex) {
            logger.debug("sensorIndexReceived {} time:{} index:{}", refId, timestamp, sensorIndex);
        }

        @Override
        public void followerStateReceived(long timestamp, int state) {
            logger.debug("followerStateReceived {} time:{} state:{}", refId, timestamp, state);

            if ((state == Constants.FOLLOWER_STATE_CONNECTED || state == Constants.FOLLOWER_STATE_MODE_SYNC)
                    && followerConnected != null && !followerConnected.hasComplete())
            {
                followerConnected.onNext(true);
                followerConnected.onComplete();
            }
        }

        @Override
        public void attributesUpdated(String deviceUuid, HashMap<String, Integer> attributes) {
        }

    }

}
