/*
 * A BLE provider that does no Bluetooth work but still reports training session status, so callers
 * see a normal start and stop cycle.
 */
package com.zalraria.ble;

import android.content.Context;

import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.zalraria.worker.Config;

public class DisabledBleProvider extends AbstractBleProvider {
    private boolean isStarted = false;

    public DisabledBleProvider(Context context) {
        super(context);
        this.PROVIDER_ID = Config.BLE_DISABLED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("Creating DisabledBleProvider");
    }

    @Override
    public void onStart() {
        // The isStarted flag turns repeated starts and stops into no-ops, so each status is
        // reported once per cycle.
        if (isStarted) {
            return;
        }

        isStarted = true;

        // Initializing and running are reported back to back because there is nothing to set up.
        handleTrainingSessionStatus(TRAINING_SESSION_INITIALIZING);
        handleTrainingSessionStatus(TRAINING_SESSION_RUNNING);
    }

    @Override
    public  Promise<Void> promisedStop() {
        onStop();
        // Stopping is synchronous here, so the promise is already resolved when it is returned.
        return Promises.value(null);
    }

    @Override
    public void onStop() {
        if (!isStarted) {
            return;
        }

        isStarted = false;

        handleTrainingSessionStatus(TRAINING_SESSION_STOPPED);
    }

    @Override
    public void onConfigure(Config config) {
        this.mConfig = config;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onDestroy() {
        logger.debug("Destroying DisabledBleProvider");
        // Stopping before the base teardown reports the stopped status if the provider was still
        // running.
        onStop();
        super.onDestroy();
    }
}
