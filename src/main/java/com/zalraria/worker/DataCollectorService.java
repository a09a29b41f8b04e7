package com.zalraria.worker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.jparkie.promise.Action;
import com.github.jparkie.promise.Function;
import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.github.jparkie.promise.Schedulers;
import com.zalraria.ble.BleProvider;
import com.zalraria.ble.BleProviderDelegate;
import com.zalraria.ble.BleProviderFactory;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleDeviceStatus;
import com.zalraria.motion.MotionProvider;
import com.zalraria.motion.MotionProviderDelegate;
import com.zalraria.motion.MotionProviderFactory;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.react.PluginException;
import com.zalraria.react.R;
import com.zalraria.worker.data.ConfigurationDAO;
import com.zalraria.worker.data.DAOFactory;
import com.marianhello.bgloc.ConnectivityListener;
import com.marianhello.bgloc.PostLocationTask;
import com.marianhello.bgloc.data.BackgroundActivity;
import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.bgloc.headless.ActivityTask;
import com.marianhello.bgloc.headless.HeadlessTaskRunner;
import com.marianhello.bgloc.headless.LocationTask;
import com.marianhello.bgloc.headless.StationaryTask;
import com.marianhello.bgloc.headless.Task;
import com.marianhello.bgloc.provider.LocationProvider;
import com.marianhello.bgloc.provider.LocationProviderDelegate;
import com.marianhello.bgloc.provider.LocationProviderFactory;
import com.marianhello.logging.LoggerManager;
import com.marianhello.logging.UncaughtExceptionLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.chromium.content.browser.ThreadUtils;
import org.json.JSONException;
import org.slf4j.Logger;

/**
 * This service enables tracking of location, motion and BLE data within its own thread.
 */

public class DataCollectorService extends Service implements LocationProviderDelegate, MotionProviderDelegate, BleProviderDelegate {
    /**
     * Used both by startForeground and by notify(), so an updated notification replaces the
     * existing one.
     */
    private static int NOTIFICATION_ID = 1;
    // Status constants
    public static final int SERVICE_STOPPED = 0;
    public static final int SERVICE_STARTED = 1;
    // Messages
    public static final int MSG_ON_ERROR = 100;
    public static final int MSG_ON_LOCATION = 101;
    public static final int MSG_ON_STATIONARY = 102;
    public static final int MSG_ON_ACTIVITY = 103;
    public static final int MSG_ON_SERVICE_STOPPED = 104;
    public static final int MSG_ON_SERVICE_STARTED = 105;

    public static final int MSG_ON_MOTION = 131;
    public static final int MSG_ON_GAIT_MOTION = 132;
    public static final int MSG_ON_BLE_DATA_SAMPLE = 133;
    public static final int MSG_ON_BLE_PROCESSED_DATA_SAMPLE = 134;
    public static final int MSG_ON_BLE_DEVICE_STATUS = 135;
    public static final int MSG_ON_TRAINING_SESSION_STATUS = 136;

    /**
     * Every message is sent with this action through LocalBroadcastManager. The message type is
     * stored under the "action" extra.
     */
    public static final String ACTION_BROADCAST = ".broadcast";

    /**
     * Current state of the service (started/stopped)
     */
    private static int sServiceStatus = SERVICE_STOPPED;

    private LocationProvider locationProvider;
    private MotionProvider motionProvider;
    private BleProvider bleProvider;

    private ResourceResolver mResolver;
    private HeadlessTaskRunner mHeadlessTaskRunner;
    private Config mConfig;

    private volatile HandlerThread mHandlerThread;
    private ServiceHandler mServiceHandler;
    private Handler handler;

    private boolean mHasConnectivity = true;
    /**
     * Decides whether headless tasks run and whether status messages are broadcast right away.
     */
    private boolean mIsBound = false;
    private PostLocationTask mPostLocationTask;
    private PostMotionTask mPostMotionTask;
    private PostGaitMotionTask mPostGaitMotionTask;
    private PostBleDataTask mPostBleDataTask;
    private PostBleProcessedDataTask mPostBleProcessedDataTask;
    private final IBinder mBinder = new LocalBinder();

    private Logger logger;

    /**
     * Both clocks start at construction, so the first broadcast waits one full interval.
     */
    private double lastMotion = System.currentTimeMillis();
    private double lastBleData = System.currentTimeMillis();

    // Looping player that runs while the service is started
    private MediaPlayer player = null;

    // Last status messages by key, rebroadcast when a client binds
    private Map<String, Bundle> rebroadcastOnBind = new HashMap<String, Bundle>();

    // Batch BLE messages
    private ArrayList<BackgroundBleDataSample> bleDataSinceLastSend = new ArrayList<>();
    private boolean broadcastBleSampleDataRunnableIsDelayed = false;
    /**
     * Runs on the service's background looper as the fallback flush for BLE samples that arrived
     * too soon after the last send. It clears the pending flag first, so the next early sample can
     * schedule a new flush.
     */
    private Runnable broadcastBleSampleDataRunnable = new Runnable() {
        @Override
        public void run() {
            broadcastBleSampleDataRunnableIsDelayed = false;

            double now = System.currentTimeMillis();
            double timeSinceLastSend = now - lastBleData;
            // The time is checked again because the callback can fire without a full interval
            // having passed. In that case nothing is rescheduled, and the samples wait for the
            // next onBleDataSamples call.
            boolean timeToSend = timeSinceLastSend >= mConfig.getBleDataEventInterval();
            if(timeToSend) {
                bundleAndBroadcastAccumulatedBleDataSamples(now);
            }
        }
    };

    private PostLocationTask.PostLocationTaskListener mPostLocationTaskListener = new PostLocationTask.PostLocationTaskListener() {
        @Override
        public void onHttpAuthorizationUpdates() {
        }

        @Override
        public void onSyncRequested() {
        }
        @Override
        public void onRequestedAbortUpdates() {
        }
    };

    private PostMotionTask.PostMotionTaskListener mPostMotionTaskListener = new PostMotionTask.PostMotionTaskListener() {
    };

    private PostGaitMotionTask.PostGaitMotionTaskListener mPostGaitMotionTaskListener = new PostGaitMotionTask.PostGaitMotionTaskListener() {
    };

    private PostBleDataTask.PostBleDataTaskListener mPostBleDataTaskListener = new PostBleDataTask.PostBleDataTaskListener() {
    };

    private PostBleProcessedDataTask.PostBleProcessedDataTaskListener mPostBleProcessedDataTaskListener = new PostBleProcessedDataTask.PostBleProcessedDataTaskListener() {
    };

    /**
     * onCreate: Method is invoked when the worker is initialized.
     * The onCreate method contains the initiation for the following:
     * - logger
     * - Posting tasks for location, motion, gait motion, BLE data and processed BLE data.
     * - register receiver: receives connectivity change and update service network status based on
     * receiver.
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Register UncaughtException logger
        UncaughtExceptionLogger.register(this);
        logger = LoggerManager.getLogger(DataCollectorService.class);
        logger.info("Creating DataCollectorService");
        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it background priority
        // so CPU-intensive work will not disrupt our UI.
        mHandlerThread = new HandlerThread("LocationService.Thread", Process.THREAD_PRIORITY_BACKGROUND);
        // Start the thread running:
        mHandlerThread.start();
        // An Android handler thread internally operates on a looper.
        mServiceHandler = new ServiceHandler(mHandlerThread.getLooper());
        // Shares the background looper, so the delayed BLE flush runs on that thread.
        handler = new Handler(mHandlerThread.getLooper());
        mResolver = ResourceResolver.newInstance(this);
        // New task for [posting] motion data
        mPostMotionTask = new PostMotionTask(
                DAOFactory.createMotionDAO(this),
                mPostMotionTaskListener
        );
        // New task for [posting] gait motion data
        mPostGaitMotionTask = new PostGaitMotionTask(
                DAOFactory.createGaitMotionDAO(this),
                mPostGaitMotionTaskListener
        );
        // New task for [posting] BLE data
        mPostBleDataTask = new PostBleDataTask(
                DAOFactory.createBleDataDAO(this),
                mPostBleDataTaskListener
        );
        // New task for [posting] processed BLE data
        mPostBleProcessedDataTask = new PostBleProcessedDataTask(
                DAOFactory.createBleProcessedDataDAO(this),
                mPostBleProcessedDataTaskListener
        );
        // New task for [posting] location data
        mPostLocationTask = new PostLocationTask(
                DAOFactory.createLocationDAO(this),
                mPostLocationTaskListener,
                new ConnectivityListener() {
                    @Override
                    public boolean hasConnectivity() {
                        // Connectivity is checked live on each call, not taken from
                        // mHasConnectivity.
                        return isNetworkAvailable();
                    }
                });

        // Receive connectivity change and update service network status based on
        // receiver.
        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        NotificationHelper.registerServiceChannel(this);
    }

    /**
     * Method is invoked when the worker service is destroyed.
     * During destruction, onDestroy method cleans the following:
     * - Location Provider
     * - Motion Provider
     * - BLE Provider
     * - Post location task
     * - Post motion task
     * - Post gait motion task
     * - Post BLE data task
     * - Post BLE processed data task
     * - The worker thread
     * - Worker receiver
     * - Media player
     *
     */
    @Override
    public void onDestroy() {
        logger.info("Destroying DataCollectorService");
        if (locationProvider != null) {
            locationProvider.onDestroy();
            locationProvider = null;
        }
        if (motionProvider != null) {
            motionProvider.onDestroy();
            motionProvider = null;
        }
        if (bleProvider != null) {
            bleProvider.onDestroy();
            bleProvider = null;
        }
        if (mPostMotionTask != null) {
            mPostMotionTask.shutdown();
        }
        if (mPostGaitMotionTask != null) {
            mPostGaitMotionTask.shutdown();
        }
        if (mPostLocationTask != null) {
            mPostLocationTask.shutdown();
        }
        if (mPostBleDataTask != null) {
            mPostBleDataTask.shutdown();
        }
        if (mPostBleProcessedDataTask != null) {
            mPostBleProcessedDataTask.shutdown();
        }

        // Terminate the worker thread
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // quitSafely handles messages that are already due and drops delayed ones, such as a
            // pending BLE flush. quit() drops every pending message.
            mHandlerThread.quitSafely();
        } else {
            mHandlerThread.quit();
        }

        // Paired with the registerReceiver call in onCreate.
        unregisterReceiver(connectivityChangeReceiver);

        // The player can be null if the service was never started.
        if(player != null) {
            player.release();
        }

        super.onDestroy();
    }

    /**
     * onBind: Method binds to worker and calls rebroadcast of last message
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("Client binds to service");

        // While a client is bound, the notification is dropped unless foreground mode is
        // configured.
        if (!getConfig().getStartForeground()) {
            stopForeground(true);
        }

        rebroadcastLastMessages();

        mIsBound = true;

        return mBinder;
    }

    /**
     * Method is invoked when a client rebinds to the worker.
     * During rebind, onRebind method logs event and rebroadcasts the last status messages
     *
     */
    @Override
    public void onRebind(Intent intent) {
        logger.debug("Client rebinds to service");

        if (!getConfig().getStartForeground()) {
            stopForeground(true);
        }

        rebroadcastLastMessages();

        mIsBound = true;

        super.onRebind(intent);
    }

    /**
     * Method is invoked when all clients have been unbound from the service.
     * During unbind, onUnbind method logs event and moves a started worker to the foreground
     *
     */
    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("All clients have been unbound from service");

        // A started service with no bound clients is moved to the foreground, unless it is already
        // there.
        if (isStarted() && !isInForeground(this)) {
            startForeground();
        }

        mIsBound = false;

        // Ensures onRebind() is called when a client re-binds.
        return true;
    }

    /**
     * Method is invoked when the task of the app is removed. If the worker is configured to
     * stop on terminate, the worker stops itself.
     *
     */

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.debug("Task has been removed");

        if (getConfig().getStopOnTerminate()) {
            logger.info("Stopping self");
            stopSelf();
        } else {
            logger.info("Continue running in background");
        }

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Method is invoked when the worker has been started.
     * onStartCommand: Worker logger logs service event and sets default configuration parameters.
     * The providers are (re)created, configured and started.
     * During start commands, foreground configuration tasks are managed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("Service started");

        // A start command without a prior configure() uses the stored or default configuration
        // through getConfig().
        if (mConfig == null) {
            logger.warn("Attempt to start unconfigured service. Will use stored or default.");
            mConfig = getConfig();
        }

        logger.debug("Will start service with: {}", mConfig.toString());


        // Each post task gets the current config and an empty queue before any provider can
        // produce data.
        mPostLocationTask.setConfig(mConfig);
        mPostLocationTask.clearQueue();
        mPostMotionTask.setConfig(mConfig);
        mPostMotionTask.clearQueue();
        mPostGaitMotionTask.setConfig(mConfig);
        mPostGaitMotionTask.clearQueue();
        mPostBleDataTask.setConfig(mConfig);
        mPostBleDataTask.clearQueue();
        mPostBleProcessedDataTask.setConfig(mConfig);
        mPostBleProcessedDataTask.clearQueue();

        // Providers left from an earlier start command are destroyed before new ones replace them.
        if (locationProvider != null) {
            locationProvider.onDestroy();
        }
        if (motionProvider != null) {
            motionProvider.onDestroy();
        }
        if (bleProvider != null) {
            bleProvider.onDestroy();
        }

        LocationProviderFactory lpf = new LocationProviderFactory(this);
        MotionProviderFactory mpf = new MotionProviderFactory(this);
        BleProviderFactory bpf = new BleProviderFactory(this);
        locationProvider = lpf.getInstance(mConfig.getLocationProvider());
        motionProvider = mpf.getInstance(mConfig.getMotionProvider());
        bleProvider = bpf.getInstance(mConfig.getBleProvider());
        // Delegates are set before onCreate/onStart so that the first callbacks reach this
        // service.
        locationProvider.setDelegate(this);
        motionProvider.setDelegate(this);
        bleProvider.setDelegate(this);
        // Foreground is entered before the providers start. The later call repeats it with the
        // same id, so the same notification is reused.
        if (mConfig.getStartForeground()) {
            startForeground();
        }
        locationProvider.onCreate();
        locationProvider.onConfigure(mConfig);
        locationProvider.onStart();
        motionProvider.onCreate();
        motionProvider.onConfigure(mConfig);
        motionProvider.onStart();
        bleProvider.onCreate();
        bleProvider.onConfigure(mConfig);
        bleProvider.onStart();

        // If the configuration is set to use Android's foreground service we try to simulate it
        // by showing a notification
        if (mConfig.getStartForeground()) {
            startForeground();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_SERVICE_STARTED);
        broadcastMessage(bundle);

        // Set here as well, because a sticky restart reaches onStartCommand without going through
        // start().
        sServiceStatus = SERVICE_STARTED;

        // Stop old sound player if it exists
        if (this.player != null) {
            this.player.release();
        }

        // Start sound player that will be released when service is stopped or destroyed
        this.player = MediaPlayer.create(this, R.raw.nothing);
        this.player.setLooping(true); // Set looping
        this.player.start();

        // After the system kills the service it can recreate it with a null intent. The intent is
        // never read here.
        return START_STICKY;

    }

    /**
     * Moves the worker to the foreground, showing the configured notification.
     */
    private void startForeground() {
        Config config = getConfig();

        NotificationHelper.NotificationFactory nf = new NotificationHelper.NotificationFactory(this);
        Notification notification = nf.getNotification(
                config.getNotificationTitle(),
                config.getNotificationText(),
                config.getLargeNotificationIcon(),
                config.getSmallNotificationIcon(),
                config.getNotificationIconColor());
        super.startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Invokes the start service command which starts the worker, unless it is already started.
     */
    public synchronized void start() {
        // Ignore multiple invocations
        if (isStarted()) {
            return;
        }

        // Start an extra intent service
        startService(new Intent(getApplicationContext(), DataCollectorService.class));

        // Update the current state
        this.sServiceStatus = SERVICE_STARTED;
    }

    /**
     * Stops the worker service: stops the location and motion providers,
     * asynchronously stops the BLE provider and then finishes stopping.
     */

    public synchronized void stop() {
        // A stop request while already stopped still broadcasts the stopped message, so the caller
        // always gets a reply.
        if (!isStarted()) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", MSG_ON_SERVICE_STOPPED);
            broadcastMessage(bundle);
            return;
        }

        logger.info("Service stopping");
        // This starts from an already resolved promise, so the chain works whether or not a BLE
        // provider exists.
        Promise<Void> promise = Promises.value(null);
        if (locationProvider != null) {
            locationProvider.onStop();
        }
        if (motionProvider != null) {
            motionProvider.onStop();
        }
        if (bleProvider != null) {
            promise = promise.then(Schedulers.newSimpleScheduler(), new Function<Void, Void>() {
                @Override
                public Promise<Void> call(Promise<Void> voidPromise) {
                    return bleProvider.promisedStop();
                }
            });
        }
        // finishStopping runs whether the BLE stop completes or is cancelled.
        promise.then(Schedulers.newSimpleScheduler(), new Action<Void>() {
            @Override
            public void call(Promise<Void> promise) {
                finishStopping();
            }
            @Override
            public void cancel() {
                finishStopping();
            }
        });
    }

    /**
     * Clears pending tasks, stops the service and broadcasts that it has stopped.
     */
    private void finishStopping() {
        // Pending queued data is dropped. The stopped broadcast is sent before the player is
        // released and the status is reset.
        mPostLocationTask.clearQueue();
        mPostMotionTask.clearQueue();
        mPostGaitMotionTask.clearQueue();
        mPostBleDataTask.clearQueue();
        mPostBleProcessedDataTask.clearQueue();

        if (getConfig().getStartForeground()) {
            stopForeground(true);
        }

        stopSelf();

        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_SERVICE_STOPPED);
        broadcastMessage(bundle);

        // Stopping the player can throw IllegalStateException when it is already stopped. That is
        // ignored so that the status is still reset.
        try {
            player.stop();
            player.release();
        } catch(IllegalStateException e) {
            // not sure why it stops twice sometimes...
        }
        // The status becomes stopped only at the very end, so isStarted() stays true while the BLE
        // stop is pending.
        sServiceStatus = SERVICE_STOPPED;
        logger.info("Service stop completed");
    }

    /**
     * The configure method refreshes the context of the service. A new config can be provided
     * to the worker.
     * During configure, motion, location and BLE providers will be destroyed, reinitiated and then
     * started if their configuration has been modified.
     */
    public void configure(Config config) {
        // Before any configuration or provider exists (a bind reads the config before a start),
        // the new one is only stored. The providers are built later, in onStartCommand.
        Config currentConfig = mConfig;
        if (currentConfig == null || locationProvider == null) {
            mConfig = config;
            return;
        }

        mConfig = config;

        mPostLocationTask.setConfig(config);
        mPostMotionTask.setConfig(mConfig);
        mPostGaitMotionTask.setConfig(mConfig);
        mPostBleDataTask.setConfig(mConfig);
        mPostBleProcessedDataTask.setConfig(mConfig);

        // At this point we assume that configured providers will eventually start, but they could fail to.
        // That is too complicated to deal with, so for now we will ignore the failures.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isStarted()) {
                    // There are three transitions: leaving foreground stops it, entering
                    // foreground starts it, and staying in foreground only updates the
                    // notification in place.
                    if (currentConfig.getStartForeground() && !mConfig.getStartForeground()) { // was running as foreground service but not anymore
                        stopForeground(true);
                    }

                    if (mConfig.getStartForeground()) {
                        if (!currentConfig.getStartForeground()) { // was not running as foreground service before
                            startForeground();
                        } else { // is already running as foreground service
                            Config config = mConfig;
                            Notification notification = (new NotificationHelper.NotificationFactory(DataCollectorService.this))
                                    .getNotification(
                                            config.getNotificationTitle(),
                                            config.getNotificationText(),
                                            config.getLargeNotificationIcon(),
                                            config.getSmallNotificationIcon(),
                                            config.getNotificationIconColor());

                            NotificationManager nm = (NotificationManager) DataCollectorService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Reusing NOTIFICATION_ID replaces the existing foreground
                            // notification instead of adding a second one.
                            nm.notify(NOTIFICATION_ID, notification);
                        }
                    }
                }

                // A provider of a different type is destroyed and rebuilt, and it is started only
                // if the old one was running. An unchanged provider is only reconfigured.
                if (currentConfig.getLocationProvider() != mConfig.getLocationProvider()) {
                    boolean wasStarted = locationProvider.isStarted();
                    locationProvider.onDestroy();
                    LocationProviderFactory lpf = new LocationProviderFactory(DataCollectorService.this);
                    locationProvider = lpf.getInstance(mConfig.getLocationProvider());
                    locationProvider.setDelegate(DataCollectorService.this);
                    locationProvider.onCreate();
                    locationProvider.onConfigure(mConfig);
                    if (wasStarted) {
                        locationProvider.onStart();
                    }
                } else {
                    locationProvider.onConfigure(mConfig);
                }
                if (currentConfig.getMotionProvider() != mConfig.getMotionProvider()) {
                    boolean wasStarted = motionProvider.isStarted();
                    motionProvider.onDestroy();
                    MotionProviderFactory mpf = new MotionProviderFactory(DataCollectorService.this);
                    motionProvider = mpf.getInstance(mConfig.getMotionProvider());
                    motionProvider.setDelegate(DataCollectorService.this);
                    motionProvider.onCreate();
                    motionProvider.onConfigure(mConfig);
                    if (wasStarted) {
                        motionProvider.onStart();
                    }
                } else {
                    motionProvider.onConfigure(mConfig);
                }
                if (currentConfig.getBleProvider() != mConfig.getBleProvider()) {
                    boolean wasStarted = bleProvider.isStarted();
                    bleProvider.onDestroy();
                    BleProviderFactory bpf = new BleProviderFactory(DataCollectorService.this);
                    bleProvider = bpf.getInstance(mConfig.getBleProvider());
                    bleProvider.setDelegate(DataCollectorService.this);
                    bleProvider.onCreate();
                    bleProvider.onConfigure(mConfig);
                    if (wasStarted) {
                        bleProvider.onStart();
                    }
                } else {
                    bleProvider.onConfigure(mConfig);
                }
            }
        });
    }

    /**
     * Method registers and initiates an instance of headless task.
     * @param taskRunner function run by the headless task runner
     */
    public void registerHeadlessTask(String taskRunner) {
        logger.debug("Registering headless task");
        mHeadlessTaskRunner = new HeadlessTaskRunner(this);
        mHeadlessTaskRunner.setFunction(taskRunner);
    }

    @Override
    public void onLocation(BackgroundLocation location) {
        logger.debug("New location {}", location.toString());

        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_LOCATION);
        bundle.putParcelable("payload", location);
        broadcastMessage(bundle);

        runHeadlessTask(new LocationTask(location) {
            @Override
            public void onError(String error) {
                logger.error("Location task error: {}", error);
            }
            @Override
            public void onResult(String result) {
                logger.debug("Location task result: {}", result);
            }
        });

        // The location is queued for posting after the broadcast and the headless task.
        handleLocation(location);
    }

    @Override
    public void onStationary(BackgroundLocation location) {
        logger.debug("New stationary {}", location.toString());

        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_STATIONARY);
        bundle.putParcelable("payload", location);
        broadcastMessage(bundle);

        runHeadlessTask(new StationaryTask(location) {
            @Override
            public void onError(String error) {
                logger.error("Stationary task error: {}", error);
            }
            @Override
            public void onResult(String result) {
                logger.debug("Stationary task result: {}", result);
            }
        });

        handleLocation(location);
    }

    @Override
    public void onActivity(BackgroundActivity activity) {
        logger.debug("New activity {}", activity.toString());

        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_ACTIVITY);
        bundle.putParcelable("payload", activity);
        broadcastMessage(bundle);

        runHeadlessTask(new ActivityTask(activity) {
            @Override
            public void onError(String error) {
                logger.error("Activity task error: {}", error);
            }
            @Override
            public void onResult(String result) {
                logger.debug("Activity task result: {}", result);
            }
        });
    }

    @Override
    public void onMotion(BackgroundMotion motion) {
        // Fire motion event only based on specific interval
        double now = System.currentTimeMillis();
        // Timestamps are in milliseconds. With an interval of 200 and the last send at 1000, a
        // sample at 1150 is not broadcast, but one at 1200 is.
        boolean timeToSend = now - lastMotion >= mConfig.getMotionEventInterval();

        boolean isGyroOrAccMotion = "GYROSCOPE".equals(motion.getProvider()) || "ACCELEROMETER".equals(motion.getProvider());

        // send these motion data only periodically; the motion observations are still stored even if they don't get broadcast
        if (mConfig.getMotionEventInterval() >= 0 && timeToSend && isGyroOrAccMotion) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", MSG_ON_MOTION);
            bundle.putParcelable("payload", motion);
            broadcastMessage(bundle);

            lastMotion = now;
        }

        handleMotion(motion);
    }

    @Override
    public void onGaitMotion(BackgroundGaitMotion motion) {
        logger.debug("New gait motion {}", motion.toString());

        // Only a negative interval suppresses gait broadcasts. Other values do not throttle them.
        if (mConfig.getGaitEventInterval() >= 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", MSG_ON_GAIT_MOTION);
            bundle.putParcelable("payload", motion);
            broadcastMessage(bundle);
        }

        handleGaitMotion(motion);
    }

    @Override
    public void onBleDataSamples(BackgroundBleDataSample[] data) {
        // Fire event based on specific interval and accumulate them in between
        double now = System.currentTimeMillis();
        // With an interval of 1000 ms and the last send at t=0, samples at t=300 are only
        // accumulated, and a flush is posted for t=1300. Samples at t=1100 are sent at once, and
        // the flush is moved to t=2100.
        boolean timeToSend = now - lastBleData >= mConfig.getBleDataEventInterval();

        // send these periodically; the BLE observations are still stored even if they don't get broadcast
        if (mConfig.getBleDataEventInterval() >= 0) {
            bleDataSinceLastSend.addAll(Arrays.asList(data));

            if (timeToSend) {
                bundleAndBroadcastAccumulatedBleDataSamples(now);

                // Any pending flush is removed before a new one is posted, so at most one flush
                // stays queued. If nothing arrives before it fires, it broadcasts an empty payload
                // array.
                handler.removeCallbacks(broadcastBleSampleDataRunnable);
                handler.postDelayed(broadcastBleSampleDataRunnable, mConfig.getBleDataEventInterval()); // reschedule since the data was just sent
                broadcastBleSampleDataRunnableIsDelayed = true;
            } else {
                // The flag stops each early arrival from posting another flush. Only the first
                // sample after a send schedules one.
                if (!broadcastBleSampleDataRunnableIsDelayed) { // only delay it if it is not already delayed
                    handler.postDelayed(broadcastBleSampleDataRunnable, mConfig.getBleDataEventInterval());
                    broadcastBleSampleDataRunnableIsDelayed = true;
                }
            }
        }

        handleBleDataSamples(data);
    }

    @Override
    public void onBleProcessedDataSample(BackgroundBleProcessedDataSample data) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_BLE_PROCESSED_DATA_SAMPLE);
        bundle.putParcelable("payload", data);
        broadcastMessage(bundle);

        handleBleProcessedDataSample(data);
    }

    /**
     * Uses the current time as the new send time.
     */
    private void bundleAndBroadcastAccumulatedBleDataSamples() {
        bundleAndBroadcastAccumulatedBleDataSamples(System.currentTimeMillis());
    }

    private void bundleAndBroadcastAccumulatedBleDataSamples(double now) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_BLE_DATA_SAMPLE);

        // The accumulated samples are copied into an array before the list is cleared, so samples
        // added later go into the next batch.
        Parcelable[] samples = bleDataSinceLastSend.toArray(new Parcelable[0]);
        bleDataSinceLastSend.clear();

        bundle.putParcelableArray("payload", samples);
        broadcastMessage(bundle);

        // Resets the interval clock. This is shared by the direct send and the delayed flush.
        lastBleData = now;
    }

    @Override
    public void onTrainingSessionStatusChange(int status, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_TRAINING_SESSION_STATUS);
        bundle.putInt("status", status);
        bundle.putString("message", message);

        // One fixed key means that only the newest training-session status is kept for
        // rebroadcast.
        broadcastMessageAndSaveForRebroadcast(String.valueOf(MSG_ON_TRAINING_SESSION_STATUS), bundle); // messages with key should be sent only once, so that when rebroadcasting, only the newest status messages get broadcast
    }

    @Override
    public void onBleDeviceStatusChange(String address, BleDeviceStatus status) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_BLE_DEVICE_STATUS);
        bundle.putString("address", address);
        bundle.putParcelable("status", status);
        // The key combines the message code and the device address, so the latest status is kept
        // per device.
        broadcastMessageAndSaveForRebroadcast(String.format(Locale.getDefault(), "%d-%s", MSG_ON_BLE_DEVICE_STATUS, address), bundle); // messages with key should be sent only once, so that when rebroadcasting, only the newest status messages get broadcast
    }

    @Override
    public void onError(PluginException error) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", MSG_ON_ERROR);
        bundle.putBundle("payload", error.toBundle());
        broadcastMessage(bundle);
    }

    public void broadcastMessage(Bundle bundle) {
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtras(bundle);
        // A local broadcast reaches only receivers inside this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void executeProviderCommand(final int command, final int value) {
        // There is nothing to dispatch before any provider exists. The null checks are repeated
        // inside, because the fields may change before the UI thread runs this.
        if (locationProvider == null && motionProvider == null && bleProvider == null) {
            return;
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (locationProvider != null) {
                    locationProvider.onCommand(command, value);
                }
                if (motionProvider != null) {
                    motionProvider.onCommand(command, value);
                }
                if (bleProvider != null) {
                    bleProvider.onCommand(command, value);
                }
            }
        });
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // All receivers registered by this service deliver on the background handler thread, so
        // connectivityChangeReceiver never runs on the main thread.
        return super.registerReceiver(receiver, filter, null, mServiceHandler);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        super.unregisterReceiver(receiver);
    }

    /**
     * Loads the stored configuration lazily, falling back to the default when nothing is stored or
     * the JSON is invalid. The result is cached in mConfig, so even a plain read makes later
     * configure() calls take the comparison path.
     */
    public Config getConfig() {
        Config config = mConfig;
        if (config == null) {
            ConfigurationDAO dao = DAOFactory.createConfigurationDAO(this);
            try {
                config = dao.retrieveConfiguration();
            } catch (JSONException e) {
                logger.error("Config exception: {}", e.getMessage());
            }
        }
        if (config == null) {
            config = Config.getDefault();
        }
        mConfig = config;
        return mConfig;
    }

    private void runHeadlessTask(Task task) {
        // While a client is bound, headless tasks are skipped. They run only when the app has no
        // bound client.
        if (mIsBound) { //app is alive, task must be running in activity so skip...
            return;
        }

        logger.debug("Running headless task: {}", task);
        if (mHeadlessTaskRunner == null) {
            logger.warn("HeadlessTaskRunner is null. Skipping task: {}", task);
        } else {
            mHeadlessTaskRunner.runTask(task);
        }
    }

    private void handleLocation(BackgroundLocation location) {
        mPostLocationTask.add(location);
    }

    private void handleMotion(BackgroundMotion motion) {
        mPostMotionTask.add(motion);
    }

    private void handleGaitMotion(BackgroundGaitMotion motion) {
        mPostGaitMotionTask.add(motion);
    }

    private void handleBleDataSamples(BackgroundBleDataSample[] samples) {
        mPostBleDataTask.add(samples);
    }

    private void handleBleProcessedDataSample(BackgroundBleProcessedDataSample sample) {
        mPostBleProcessedDataTask.add(sample);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null) && (activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Matches the running service by the fully qualified class name of this service. It returns
     * false when the service is not running.
     */
    public static boolean isInForeground(Context context) {
        String className = DataCollectorService.class.getName();
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    /**
     * Return current state of service (running/stopped)
     *
     * @return return true if started
     */
    public static boolean isStarted() {
        // The status is static, so it is shared by every instance and by static callers.
        return sServiceStatus == SERVICE_STARTED;
    }

    /**
     * While no client is bound, the status is only stored, not broadcast. Stored entries are
     * replaced per key and replayed when a client binds.
     */
    private void broadcastMessageAndSaveForRebroadcast(String key, Bundle bundle) {
        if (mIsBound) {
            broadcastMessage(bundle);
        }

        logger.debug("broadcastMessageAndSaveForRebroadcast {} {}", key, bundle.toString());
        rebroadcastOnBind.put(key, bundle);
    }

    private void rebroadcastLastMessages() {
        logger.debug("rebroadcastLastMessages {}", rebroadcastOnBind.size());
        // The replay follows the map's iteration order, not the order in which the messages
        // arrived.
        for (Bundle bundle : rebroadcastOnBind.values()) {
            broadcastMessage(bundle);
        }
    }

    public class LocalBinder extends Binder {
        DataCollectorService getService() {
            return DataCollectorService.this;
        }
    }

    private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the location post task is told about connectivity changes. The other post tasks
            // get no connectivity updates here.
            mHasConnectivity = isNetworkAvailable();
            mPostLocationTask.setHasConnectivity(mHasConnectivity);

            logger.info("Network condition changed has connectivity: {}", mHasConnectivity);
        }
    };

    /**
     * Handles no messages of its own. It supplies the thread for receiver callbacks.
     */
    private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
