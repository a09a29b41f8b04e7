/*
 * Ties a scanner to the React host lifecycle. It looks up the Bluetooth manager by service name
 * and registers itself as a lifecycle listener, so pausing or destroying the host stops any
 * running scan.
 */
package com.zalraria.ble;

import android.content.Context;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zalraria.react.PluginDelegate;

public class BleDeviceScannerForReact extends BleDeviceScanner implements LifecycleEventListener {

    public BleDeviceScannerForReact(PluginDelegate delegate, ReactApplicationContext context) {
        super(delegate, context, Context.BLUETOOTH_SERVICE);

        // Register for application foreground/background events (only through react)
        context.addLifecycleEventListener(this);
    }

    /**
     * {@link LifecycleEventListener} functions
     */

    public void onHostResume() {
        // Resuming only logs and does not restart scanning.
        logger.debug("onHostResume");
    }

    public void onHostPause() {
        logger.info("onHostPause");
        stopScanningIfStarted();
    }

    public void onHostDestroy() {
        logger.info("onHostDestroy");
        stopScanningIfStarted();
    }
}
