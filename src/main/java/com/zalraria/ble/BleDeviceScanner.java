/*
 * Scans for Bluetooth LE advertisers of one fixed service UUID and hands each parsed result to an
 * optional PluginDelegate. startScanning checks permission and adapter state, builds the platform
 * scanner and a BleScanCallback when missing, and refuses a restart within seven seconds of the
 * last one. The start and stop paths share isScanning and lastScanStart. A broadcast receiver
 * stops a running scan when Bluetooth goes off.
 */
package com.zalraria.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import com.zalraria.react.PluginDelegate;
import com.marianhello.logging.LoggerManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class BleDeviceScanner {
    protected ScanCallback scanCallback;
    protected boolean isScanning = false;
    private BluetoothAdapter bluetoothAdapter = null;
    protected BluetoothLeScanner bluetoothLeScanner = null;
    protected long lastScanStart = 0;
    private final BluetoothManager bluetoothManager;
    private final PluginDelegate mDelegate;
    private final Context context;
    /**
     * Registered by the main constructor; reacts only to adapter state changes and stops a running
     * scan once the adapter reports turning off or off.
     */
    private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is absent, so such an intent matches
                // neither off state and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    stopScanningIfStarted();
                }
            }
        }
    };

    /**
     * Every other constructor ends here, so logger is set before any method uses it and the state
     * receiver is always registered. A null delegate is allowed; scan results are then dropped.
     */
    public BleDeviceScanner(PluginDelegate delegate, Context context, BluetoothManager bluetoothManager, BluetoothAdapter bluetoothAdapter) {
        logger = LoggerManager.getLogger(BleDeviceScanner.class);
        logger.debug("Creating BleDeviceScanner");

        mDelegate = delegate;
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.bluetoothAdapter = bluetoothAdapter;

        // Register for system Bluetooth events
        context.registerReceiver(bleStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public BleDeviceScanner(Context context, BluetoothManager bluetoothManager, BluetoothAdapter bluetoothAdapter) {
        this(null, context, bluetoothManager, bluetoothAdapter);
    }

    public BleDeviceScanner(PluginDelegate delegate, Context context) {
        this(delegate, context, (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
    }

    public BleDeviceScanner(PluginDelegate delegate, Context context, String bluetoothConstantName) {
        // The named system service must be a BluetoothManager, because the next constructor calls
        // getAdapter on it.
        this(delegate, context, (BluetoothManager) (context.getSystemService(bluetoothConstantName)));
    }

    public BleDeviceScanner(PluginDelegate delegate, Context context, BluetoothManager bluetoothManager) {
        this(delegate, context, bluetoothManager, bluetoothManager.getAdapter());
    }

    protected Logger logger;

    /**
     * Returns false, building nothing, unless fine location permission is granted and the adapter
     * exists and is enabled. Otherwise it creates the LE scanner and callback only when missing,
     * so repeated calls reuse them.
     */
    private boolean prepareScanner() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            if (bluetoothAdapter == null) {
                return false;
            } else if (!bluetoothAdapter.isEnabled()) {
                return false;
            }
            if (bluetoothLeScanner == null) {
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            if (scanCallback == null) {
                scanCallback = new BleScanCallback(this);
            }
        }

        return true;
    }

    /**
     * Resolves a device from its address string through the adapter, or logs and returns null when
     * the adapter or address is null.
     */
    public BluetoothDevice getDevice(String peripheralUuid) {
        if (bluetoothAdapter == null || peripheralUuid == null) {
            logger.warn("BluetoothAdapter not initialized or unspecified peripheralUuid.");
            return null;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(peripheralUuid);
        if (device == null) {
            logger.warn("Device {} not found.  Unable to connect.", peripheralUuid);
            return null;
        }

        return device;
    }

    public void startScanning() {
        if (!prepareScanner()) {
            logger.warn("BleDeviceScanner scan not started");
            return;
        }

        long now = System.currentTimeMillis();
        // A start is skipped when the previous one began less than 7000 ms ago. With lastScanStart
        // 10000, a call at 15000 tests 10000 > 8000 and returns; at 17001 it tests 10000 > 10001
        // and proceeds. A skip leaves isScanning unchanged.
        if (lastScanStart > now - 7000) {
            logger.warn("BleDeviceScanner, skip scan start, searches are limited to once every 7 seconds");
            return;
        }

        // getBluetoothLeScanner can yield null, so the scan, the flag and the timestamp change
        // only when a scanner exists.
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), this.scanCallback);
            this.isScanning = true;
            lastScanStart = now;
            logger.info("BleDeviceScanner startScanning");
        } else {
            logger.error("BleDeviceScanner startScanning - FAILED to start scan");
        }
    }

    public void stopScanning() {
        logger.info("BleDeviceScanner stopScanning");
        if (bluetoothLeScanner != null && scanCallback != null) {
            bluetoothLeScanner.stopScan(scanCallback);
            // Dropping the scanner makes the next prepareScanner fetch a fresh one from the
            // adapter; the callback is kept for reuse.
            bluetoothLeScanner = null;
        }

        // Cleared even when no scan was running, so startScanningIfStopped can start one
        // afterwards.
        isScanning = false;
    }

    public void startScanningIfStopped() {
        if (!isScanning) startScanning();
    }

    public void stopScanningIfStarted() {
        if (isScanning) stopScanning();
    }

    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();

        builder.setServiceUuid(ParcelUuid.fromString("00001533-2121-feed-1523-785faecb1d32"));
        scanFilters.add(builder.build());

        return scanFilters;
    }

    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Low-latency mode scans most often and delivers results fastest, at a higher power cost.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return builder.build();
    }

    private String stateToString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "poweredOff";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "turningOff";
            case BluetoothAdapter.STATE_ON:
                return "poweredOn";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "turningOn";
            default:
                return "unknown";
        }
    }

    /**
     * Non-static inner class, so it can use the outer delegate and logger. Single and batched
     * results both go through processScanResult.
     */
    protected class BleScanCallback extends ScanCallback {
        private BleDeviceScanner scanner;

        public BleScanCallback(BleDeviceScanner scanner) {
            super();
            this.scanner = scanner;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            for (ScanResult result : results) {
                processScanResult(result);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            processScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Only logs; isScanning stays true, so stopScanningIfStarted will still call stopScan.
            logger.warn("BleScanCallback; Scan failed with error: " + errorCode);
        }

        private void processScanResult(android.bluetooth.le.ScanResult result) {
            BleDeviceResult bleDeviceResult = BleDeviceResult.fromScanResult(result);
            // A result that BleDeviceResult cannot turn into a device result is dropped.
            if (bleDeviceResult == null) return;

            if (mDelegate != null) mDelegate.onDeviceResult(bleDeviceResult);
        }
    }
}
