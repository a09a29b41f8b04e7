/*
 * Serves as the base for BLE providers, passing data samples, processed samples, training-session
 * status, device status and security errors on to the one BleProviderDelegate given to
 * setDelegate. Subclasses report through the protected handle methods, each a one-line forward to
 * the matching delegate callback. Every handle method except handleSecurityException calls the
 * delegate directly, so setDelegate has to be called before a subclass starts reporting.
 */
package com.zalraria.ble;

import android.content.Context;

import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.react.PluginException;
import com.zalraria.worker.AbstractProvider;
import com.marianhello.logging.LoggerManager;

import org.slf4j.Logger;

public abstract class AbstractBleProvider extends AbstractProvider implements BleProvider {
    protected BleProviderDelegate mDelegate;
    protected Integer PROVIDER_ID;

    /**
     * Training-session status codes that subclasses pass to handleTrainingSessionStatus, which
     * hands them unchanged to onTrainingSessionStatusChange.
     */
    public static final int TRAINING_SESSION_UNKNOWN = 0;
    public static final int TRAINING_SESSION_INITIALIZING = 1;
    public static final int TRAINING_SESSION_RUNNING = 2;
    public static final int TRAINING_SESSION_STOPPING = 3;
    public static final int TRAINING_SESSION_STOPPED = 4;

    protected Logger logger;

    protected AbstractBleProvider(Context context) {
        super(context);
        // The logger is keyed on the runtime subclass, so log lines show the concrete provider.
        logger = LoggerManager.getLogger(getClass());
        logger.info("Creating {}", getClass().getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setDelegate(BleProviderDelegate del) {
        this.mDelegate = del;
    }

    protected void handleSamples(BackgroundBleDataSample[] samples) {
        this.mDelegate.onBleDataSamples(samples);
    }

    protected void handleProcessedSample(BackgroundBleProcessedDataSample sample) {
        this.mDelegate.onBleProcessedDataSample(sample);
    }

    protected void handleTrainingSessionStatus(int status) {
        // With no error text, the delegate gets an empty string rather than null.
        this.mDelegate.onTrainingSessionStatusChange(status, "");
    }

    protected void handleTrainingSessionStatus(int status, String errorMessage) {
        this.mDelegate.onTrainingSessionStatusChange(status, errorMessage);
    }

    protected void handleBleDeviceStatus(String deviceAddress, BleDeviceStatus status) {
        this.mDelegate.onBleDeviceStatusChange(deviceAddress, status);
    }

    protected void handleSecurityException(SecurityException exception) {
        // The exception message is wrapped with code 1000; when no delegate is set, the error is
        // dropped.
        PluginException pluginException = new PluginException(exception.getMessage(), 1000);
        if (this.mDelegate != null) {
            this.mDelegate.onError(pluginException);
        }
    }
}
