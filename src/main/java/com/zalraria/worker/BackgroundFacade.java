/*
 * Carries the React module's calls through to DataCollectorService and relays what the service
 * reports. Calls that need the live service bind it, wait on a worker thread for the connection,
 * then act; start and stop return promises that a later started or stopped broadcast resolves
 * through a one-shot listener on the matching message handler. Broadcasts from the service arrive
 * on a local receiver and are dispatched by action to PluginDelegate, while a location-mode
 * receiver and the check in resume report permission and mode changes. Configuration goes through
 * the stored config, and location fixes and stored records are read directly on the caller's
 * thread.
 */
package com.zalraria.worker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.jparkie.promise.Action;
import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.github.jparkie.promise.Schedulers;
import com.marianhello.bgloc.data.BackgroundActivity;
import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.logging.LogEntry;
import com.marianhello.logging.LoggerManager;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.react.PluginDelegate;
import com.zalraria.react.PluginException;
import com.zalraria.worker.data.DAOFactory;

import org.slf4j.Logger;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Joins the React module to DataCollectorService: binds it, calls it, and turns its broadcast
 * messages into PluginDelegate calls.
 */
public class BackgroundFacade {
    /**
     * Values passed to onAuthorizationChanged; getAuthorizationStatus returns only these two.
     */
    public static final int AUTHORIZATION_DENIED = 0;
    public static final int AUTHORIZATION_AUTHORIZED = 1;

    /**
     * Codes this class puts on a PluginException: 1000 when the platform refuses location access,
     * 1002 when reading, merging or storing the config fails, 1003 when getCurrentLocation gets no
     * fix.
     */
    public static final int ERROR_PERMISSION_DENIED = 1000;
    public static final int ERROR_CONFIGURATION = 1002;
    public static final int ERROR_LOCATION_UNAVAILABLE = 1003;

    private final Context mContext;
    private final PluginDelegate mDelegate;
    private final Logger logger;

    /**
     * Written by the binder callbacks and by unbindService, and read from the worker threads
     * withService starts, so volatile lets each thread see the latest reference; switchMode and
     * configure copy it to a local before the null check.
     */
    private volatile DataCollectorService mService;
    /**
     * Changed only inside the synchronized bindService and unbindService, so concurrent callers
     * share one binding and one latch.
     */
    private ProxyServiceConnection mServiceConnection;
    /**
     * The status last passed to the delegate, or read at construction; resume compares against it
     * so an unchanged permission raises no event.
     */
    private int mLastAuthorizationStatus;

    /**
     * handleMessage releases these when the service broadcasts that it started or stopped;
     * finishOn hangs the pending promise on them.
     */
    private final AsynchronousMessageHandler mStartHandler = new AsynchronousMessageHandler();
    private final AsynchronousMessageHandler mStopHandler = new AsynchronousMessageHandler();

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casting to DataCollectorService.LocalBinder to reach the service object works only
            // for a service bound in this same process.
            mService = ((DataCollectorService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The platform calls this when the service's process goes away, not on an unbind of
            // our own, which is why unbindService clears mService itself.
            mService = null;
        }
    };

    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMessage(intent.getExtras());
        }
    };

    private final BroadcastReceiver mLocationModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires when location mode is switched on or off, even if the permission itself has
            // not changed.
            notifyAuthorization();
        }
    };

    public BackgroundFacade(Context context, PluginDelegate delegate) {
        mContext = context;
        mDelegate = delegate;
        logger = LoggerManager.getLogger(BackgroundFacade.class);
        // Snapshot for resume to compare against.
        mLastAuthorizationStatus = getAuthorizationStatus();

        // The local manager is taken from the application context here and in destroy, so
        // registration and removal reach the same instance.
        LocalBroadcastManager.getInstance(mContext.getApplicationContext())
                .registerReceiver(mServiceReceiver, new IntentFilter(DataCollectorService.ACTION_BROADCAST));
        // Registered on mContext rather than the application context, so destroy must unregister
        // it through mContext.
        ContextCompat.registerReceiver(mContext, mLocationModeReceiver,
                new IntentFilter(LocationManager.MODE_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED);

        // Binds at once only when a service from an earlier session is already running; otherwise
        // start binds on demand and BIND_AUTO_CREATE creates the service.
        if (DataCollectorService.isStarted()) {
            bindService();
        }
    }

    private void handleMessage(Bundle bundle) {
        // Dispatches on the int under "action"; an action without a case is dropped. Most payloads
        // sit under "payload", while device status and training status use their own keys.
        switch (bundle.getInt("action")) {
            case DataCollectorService.MSG_ON_ERROR:
                Bundle error = bundle.getBundle("payload");
                // Rebuilds the error from the two keys PluginException.toBundle writes, so the
                // service is expected to send that bundle as the payload.
                mDelegate.onError(new PluginException(error.getString(PluginException.MESSAGE_KEY), error.getInt(PluginException.CODE_KEY)));
                break;
            case DataCollectorService.MSG_ON_LOCATION:
                mDelegate.onLocationChanged((BackgroundLocation) bundle.getParcelable("payload"));
                break;
            case DataCollectorService.MSG_ON_STATIONARY:
                mDelegate.onStationaryChanged((BackgroundLocation) bundle.getParcelable("payload"));
                break;
            case DataCollectorService.MSG_ON_ACTIVITY:
                mDelegate.onActivityChanged((BackgroundActivity) bundle.getParcelable("payload"));
                break;
            case DataCollectorService.MSG_ON_SERVICE_STARTED:
                mDelegate.onServiceStatusChanged(DataCollectorService.SERVICE_STARTED);
                // The delegate hears of the new status before the pending start promise resolves.
                mStartHandler.notifyFinish();
                break;
            case DataCollectorService.MSG_ON_SERVICE_STOPPED:
                mDelegate.onServiceStatusChanged(DataCollectorService.SERVICE_STOPPED);
                mStopHandler.notifyFinish();
                break;
            case DataCollectorService.MSG_ON_MOTION:
                mDelegate.onMotionChanged((BackgroundMotion) bundle.getParcelable("payload"));
                break;
            case DataCollectorService.MSG_ON_GAIT_MOTION:
                mDelegate.onGaitMotionChanged((BackgroundGaitMotion) bundle.getParcelable("payload"));
                break;
            case DataCollectorService.MSG_ON_BLE_DATA_SAMPLE:
                Parcelable[] parcelables = bundle.getParcelableArray("payload");
                // A Parcelable[] cannot be cast to BackgroundBleDataSample[], so the elements are
                // copied into an array of the right type; arraycopy checks each element and throws
                // ArrayStoreException on one of another class, and an empty payload gives an empty
                // array.
                BackgroundBleDataSample[] samples = new BackgroundBleDataSample[parcelables.length];
                System.arraycopy(parcelables, 0, samples, 0, parcelables.length);
                mDelegate.onBleDataSampleReceived(samples);
                break;
            case DataCollectorService.MSG_ON_BLE_PROCESSED_DATA_SAMPLE:
                mDelegate.onBleProcessedDataSampleReceived((BackgroundBleProcessedDataSample) bundle.getParcelable("payload"));
                break;
            case DataCollectorService.MSG_ON_BLE_DEVICE_STATUS:
                mDelegate.onBleDeviceStatusChange(bundle.getString("address"), (BleDeviceStatus) bundle.getParcelable("status"));
                break;
            case DataCollectorService.MSG_ON_TRAINING_SESSION_STATUS:
                mDelegate.onTrainingSessionStatusChange(bundle.getInt("status"), bundle.getString("message"));
                break;
        }
    }

    /**
     * A second call while bound returns the same connection without binding again.
     * BIND_AUTO_CREATE creates the service if needed, and BIND_IMPORTANT raises its priority to
     * match this client's.
     */
    private synchronized ProxyServiceConnection bindService() {
        if (mServiceConnection == null) {
            mServiceConnection = new ProxyServiceConnection(mConnection);
            mContext.bindService(new Intent(mContext, DataCollectorService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        return mServiceConnection;
    }

    private synchronized void unbindService() {
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
            // onServiceDisconnected does not run on a deliberate unbind, so the reference is
            // dropped here to keep later calls from reaching a service no longer bound.
            mService = null;
        }
    }

    /**
     * Binds, then runs the task with the service on a thread of its own once it has connected.
     */
    private void withService(final Promise<Void> promise, final ServiceTask task) {
        final CountDownLatch connected = bindService().mConnectedLatch;
        // A thread of its own because onServiceConnected is delivered on the main thread; waiting
        // for the latch there would block that delivery for good.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connected.await();
                    // mService is read after the wait, not before, so the task gets the value the
                    // connection callback set.
                    task.run(mService);
                } catch (InterruptedException e) {
                    // An interrupted wait fails the caller's promise and the task never runs.
                    promise.setError(e);
                }
            }
        }).start();
    }

    private interface ServiceTask {
        void run(DataCollectorService service);
    }

    /**
     * Resolves once the service has broadcast that it started, or at once when it already runs.
     */
    public Promise<Void> start() {
        final Promise<Void> promise = Promises.promise();
        withService(promise, new ServiceTask() {
            @Override
            public void run(DataCollectorService service) {
                // Already running: the promise resolves without waiting for a broadcast.
                if (DataCollectorService.isStarted()) {
                    promise.set(null);
                    return;
                }
                // The listener is set before start so that even a started broadcast that arrives
                // at once finds it.
                finishOn(mStartHandler, promise);
                service.start();
            }
        });
        return promise;
    }

    /**
     * Resolves once the service has broadcast that it stopped; it always does.
     */
    public Promise<Void> stop() {
        final Promise<Void> promise = Promises.promise();
        withService(promise, new ServiceTask() {
            @Override
            public void run(DataCollectorService service) {
                // There is no running check here, so the promise resolves only when the stopped
                // broadcast comes.
                finishOn(mStopHandler, promise);
                service.stop();
            }
        });
        // Unbound once stopped, the service ends, and the next start reads the stored config.
        promise.then(Schedulers.newSimpleScheduler(), new Action<Void>() {
            @Override
            public void call(Promise<Void> result) {
                unbindService();
            }

            @Override
            public void cancel() {
            }
        });
        return promise;
    }

    private void finishOn(final AsynchronousMessageHandler handler, final Promise<Void> promise) {
        handler.setOnFinishListener(new AsynchronousMessageHandler.OnFinishListener() {
            @Override
            public void onFinish() {
                // The listener removes itself before resolving, so a later broadcast on the same
                // handler cannot resolve this promise a second time.
                handler.setOnFinishListener(null);
                promise.set(null);
            }
        });
    }

    public void switchMode(Integer modeId) {
        // Local copy so the null check and the call see the same reference; while unbound the mode
        // switch is dropped without notice.
        DataCollectorService service = mService;
        if (service != null) {
            service.executeProviderCommand(Provider.CMD_SWITCH_MODE, modeId);
        }
    }

    /**
     * Merges the given settings over the current config and stores the result. A started service
     * gets it at once; a stopped one reads it when it starts.
     */
    public void configure(Config config) throws PluginException {
        try {
            // Starts from getConfig, so from the stored config or the defaults when none is
            // stored; a failure there throws its PluginException as is.
            Config newConfig = Config.merge(getConfig(), config);
            // Stored before the service sees it, so a failed write leaves a running service on its
            // old config.
            if (!DAOFactory.createConfigurationDAO(mContext).persistConfiguration(newConfig)) {
                throw new PluginException("Configuration not persisted", ERROR_CONFIGURATION);
            }
            DataCollectorService service = mService;
            if (service != null && DataCollectorService.isStarted()) {
                service.configure(newConfig);
            }
        } catch (CloneNotSupportedException | RuntimeException e) {
            // PluginException is checked and not a RuntimeException, so the one thrown above for a
            // failed write passes through unwrapped; only clone failures and runtime errors get
            // this generic message.
            throw new PluginException("Configuration error", e, ERROR_CONFIGURATION);
        }
    }

    public Config getConfig() throws PluginException {
        try {
            Config config = DAOFactory.createConfigurationDAO(mContext).retrieveConfiguration();
            // A null from the DAO means nothing has been stored yet.
            return config != null ? config : Config.getDefault();
        } catch (Exception e) {
            // Any failure of the DAO, checked or not, becomes code 1002.
            throw new PluginException("Error retrieving config", e, ERROR_CONFIGURATION);
        }
    }

    public static void showLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed to start an activity from a context that is not an activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isRunning() {
        return DataCollectorService.isStarted();
    }

    public boolean locationServicesEnabled() throws PluginException {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public int getAuthorizationStatus() {
        // Only fine location counts: with just coarse location granted, the status is
        // AUTHORIZATION_DENIED.
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ? AUTHORIZATION_AUTHORIZED : AUTHORIZATION_DENIED;
    }

    private void notifyAuthorization() {
        try {
            // Stored before the delegate call, so resume does not report the same change again.
            mLastAuthorizationStatus = getAuthorizationStatus();
            mDelegate.onAuthorizationChanged(mLastAuthorizationStatus, locationServicesEnabled());
        } catch (PluginException e) {
            // A failure while checking the providers reaches onError instead of
            // onAuthorizationChanged, with the new status already stored.
            mDelegate.onError(e);
        }
    }

    /**
     * The last known fix when it is no older than maximumAge, else one fresh fix within timeout.
     */
    public BackgroundLocation getCurrentLocation(int timeout, long maximumAge, boolean enableHighAccuracy) throws PluginException {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Example: enableHighAccuracy false with the network provider on picks network; with it
        // off, or with high accuracy asked, GPS is used.
        String provider = enableHighAccuracy || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // One-element holder because the anonymous listener can only write through an effectively
        // final local; the latch orders that write before the read below.
        final Location[] fix = new Location[1];
        final CountDownLatch received = new CountDownLatch(1);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fix[0] = location;
                received.countDown();
            }
        };
        try {
            Location last = lm.getLastKnownLocation(provider);
            // Example: with maximumAge 60000 a fix taken 45000 ms ago is returned as is, while one
            // 75000 ms old leads to a fresh request.
            if (last != null && System.currentTimeMillis() - last.getTime() <= maximumAge) {
                return new BackgroundLocation(last);
            }
            // Updates are delivered on the main looper, so this method must run off the main
            // thread; called there, the await blocks the very thread the fix has to arrive on and
            // ends only at the timeout with no fix.
            lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            try {
                // The boolean result is not needed: a timeout leaves fix[0] null, which the check
                // below turns into an error.
                received.await(timeout, TimeUnit.MILLISECONDS);
            } finally {
                // In finally so that updates stop after a fix, a timeout and an interrupt alike.
                lm.removeUpdates(listener);
            }
        } catch (SecurityException e) {
            // Thrown by getLastKnownLocation or requestLocationUpdates when the location
            // permission is missing.
            throw new PluginException("Location permission denied", e, ERROR_PERMISSION_DENIED);
        } catch (InterruptedException e) {
            throw new PluginException("Location request interrupted", e, ERROR_LOCATION_UNAVAILABLE);
        }
        if (fix[0] == null) {
            throw new PluginException("Location not available", ERROR_LOCATION_UNAVAILABLE);
        }
        return new BackgroundLocation(fix[0]);
    }

    /**
     * limit, offset and minLevel go to LoggerManager unchanged.
     */
    public Collection<LogEntry> getLogEntries(Integer limit, Integer offset, String minLevel) {
        return LoggerManager.getEntries(limit, offset, minLevel);
    }

    /**
     * This and the methods below read or clear stored records through a DAO that DAOFactory
     * creates for each call, on the caller's thread.
     */
    public Collection<BackgroundLocation> getValidLocations() {
        return DAOFactory.createLocationDAO(mContext).getValidLocations();
    }

    public Collection<BackgroundMotion> getValidMotions() {
        return DAOFactory.createMotionDAO(mContext).getValidMotions();
    }

    public Collection<BackgroundGaitMotion> getValidGaitMotions() {
        return DAOFactory.createGaitMotionDAO(mContext).getValidMotions();
    }

    public BackgroundBleDataSample[] getValidBleSampleData() {
        return DAOFactory.createBleDataDAO(mContext).getValidSamples();
    }

    public void deleteAllMotions() {
        DAOFactory.createMotionDAO(mContext).deleteAllMotions();
    }

    public void deleteAllGaitMotions() {
        DAOFactory.createGaitMotionDAO(mContext).deleteAllMotions();
    }

    public void deleteAllLocations() {
        DAOFactory.createLocationDAO(mContext).deleteAllLocations();
    }

    public void deleteAllBleSampleData() {
        DAOFactory.createBleDataDAO(mContext).deleteAllSamples();
    }

    /**
     * Binds again when the service runs, and tells of a permission changed while paused.
     */
    public void resume() {
        // Rebinds after pause, which drops the binding even while the service runs.
        if (DataCollectorService.isStarted()) {
            bindService();
        }
        // Catches a permission granted or revoked in system settings while paused, which the
        // location mode receiver does not see.
        if (getAuthorizationStatus() != mLastAuthorizationStatus) {
            notifyAuthorization();
        }
    }

    public void pause() {
        // Only drops the binding; mService becomes null, so switchMode and configure skip the
        // service until resume binds again.
        unbindService();
    }

    /**
     * Stops listening, and stops the service when the config says to stop on terminate.
     */
    public void destroy() {
        // Receivers go first, so this facade makes no more delegate calls, and the stop below is
        // fired without a promise waiting on its stopped broadcast.
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mServiceReceiver);
        mContext.unregisterReceiver(mLocationModeReceiver);
        boolean stopOnTerminate = false;
        try {
            // A config that cannot be read counts as false, so the service is left running and
            // only unbound.
            stopOnTerminate = getConfig().getStopOnTerminate();
        } catch (PluginException e) {
            logger.error("Error reading config on destroy: {}", e.getMessage());
        }
        if (stopOnTerminate && DataCollectorService.isStarted()) {
            // The promise is fresh and nobody reads it; if the wait is interrupted it takes the
            // error, and the service is neither stopped nor unbound.
            withService(Promises.<Void>promise(), new ServiceTask() {
                @Override
                public void run(DataCollectorService service) {
                    service.stop();
                    // Unbinds right after asking the service to stop, without waiting for its
                    // stopped broadcast.
                    unbindService();
                }
            });
        } else {
            unbindService();
        }
    }
}
