/*
 * Feeds gyroscope, linear-acceleration, gravity and magnetic readings into a gait detection engine
 * and reports both raw motion samples and gait changes to the delegate. onCreate needs the
 * delegate to be set already, because the sensors come from its system services, and it also
 * builds the engine with an AES key. onStart registers listeners at the configured intervals, and
 * onSensorChanged throttles and forwards samples, asking the engine for a classification after
 * each gyro or oriented acceleration sample. getStableGait needs three equal classifications in a
 * row, and a gait is reported only when it differs from the last one reported.
 */
package com.zalraria.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.util.Base64;

import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.zalraria.gaitdetector.ClassifiedGait;
import com.zalraria.gaitdetector.GaitDetectionEngineWorker;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.worker.Config;

import java.util.LinkedList;

import javax.crypto.spec.SecretKeySpec;

public class GaitMotionProvider extends AbstractMotionProvider implements SensorEventListener {

    private SensorManager sensorManager;
    private LocationManager locationManager;

    private Sensor gyroSensor;
    private Sensor gravitySensor;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;

    private boolean isStarted = false;
    private double lastGyroSample = 0;
    private double lastAccelerometerSample = 0;
    private int gyroInterval = 1;
    private int accelerometerInterval = 1;

    private GaitDetectionEngineWorker engine;
    private ClassifiedGait lastGait = null;
    /**
     * Sliding window of the most recent classifications, holding at most three after each
     * stability check.
     */
    private LinkedList<ClassifiedGait> lastGaits = new LinkedList<ClassifiedGait>();

    private static byte[] ek = Base64.decode("ITpUUTVjY0NOGmYgYlQyeQ==", Base64.DEFAULT);

    public GaitMotionProvider(Context context) {
        super(context);
        PROVIDER_ID = Config.MOTION_GAIT_PROVIDER;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        locationManager = (LocationManager)mDelegate.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager)mDelegate.getSystemService(Context.SENSOR_SERVICE);

        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        engine = new GaitDetectionEngineWorker();
        // The static key bytes are cloned, so reformatKey's in-place changes never build up across
        // repeated onCreate calls.
        engine.initialize(new SecretKeySpec(reformatKey(ek.clone()), "AES"));
    }

    /**
     * Adds length minus index to each byte in place, wrapping on byte overflow. For example, the
     * bytes of a 4-byte array gain 4, 3, 2 and 1.
     */
    private byte[] reformatKey(byte[] k) {
        for (int i = 0; i < k.length; i++) {
            k[i] += k.length - i;
        }
        return k;
    }

    @Override
    public void onStart() {
        if (isStarted) { return; }

        gyroInterval = mConfig.getGyroInterval();
        accelerometerInterval = mConfig.getAccelerometerInterval();

        // Clearing the engine and the gait history stops samples and classifications from an
        // earlier run from counting toward the new one.
        engine.clear();
        lastGait = null;
        lastGaits = new LinkedList<ClassifiedGait>();

        try {
            if (gyroSensor != null) {
                // Intervals are configured in milliseconds but registerListener takes
                // microseconds, so 20 ms becomes 20000. The platform treats this value as a hint,
                // so onSensorChanged throttles again.
                sensorManager.registerListener(this, gyroSensor, gyroInterval * 1000);
            } else {
                showDebugToast("No gyro found");
            }

            if (accelerometerSensor != null) {
                sensorManager.registerListener(this, accelerometerSensor, accelerometerInterval * 1000);
            } else {
                showDebugToast("No accelerometer found");
            }

            if (gravitySensor != null) {
                // The gravity and magnetic sensors share the accelerometer interval.
                sensorManager.registerListener(this, gravitySensor, accelerometerInterval * 1000);
            } else {
                showDebugToast("No gravity sensor found");
            }

            if (magneticSensor != null) {
                sensorManager.registerListener(this, magneticSensor, accelerometerInterval * 1000);
            } else {
                showDebugToast("No magnetic sensor found");
            }

            // Reached only when every registration succeeded.
            isStarted = true;
        } catch (SecurityException e) {
            logger.error("Security exception: {}", e.getMessage());
            // Sensors registered before the failure are released, as the provider stays stopped.
            sensorManager.unregisterListener(this);
            handleSecurityException(e);
        }
    }

    @Override
    public Promise<Void> promisedStop() {
        onStop();
        return Promises.value(null);
    }

    @Override
    public void onStop() {
        // The engine is cleared even if the provider was never started.
        engine.clear();
        if (!isStarted) { return; }

        try {
            sensorManager.unregisterListener(this);
        } catch (SecurityException e) {
            logger.error("Security exception: {}", e.getMessage());
            handleSecurityException(e);
        } finally {
            // The flag resets even if unregistering throws, so a later onStart can register again.
            isStarted = false;
        }
    }

    @Override
    public void onConfigure(Config config) {
        mConfig = config;

        // Restarting is the only way new intervals reach registerListener.
        if (isStarted) {
            onStop();
            onStart();
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        logger.debug("Accuracy change: {}, {}", sensor.toString(), accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Throttling uses wall-clock milliseconds. The last-sample times start at 0, so the first
        // gyro and acceleration events always pass.
        double ts = System.currentTimeMillis();
        ClassifiedGait gait = null;

        switch(event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                if (ts - lastGyroSample >= gyroInterval) {
                    engine.addGyroValueSample(event.values[0], event.values[1], event.values[2]);
                    lastGyroSample = ts;

                    gait = engine.checkBuffers();

                    handleMotion(new BackgroundMotion(event));
                }

                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                // Acceleration waits until both gravity and magnetic readings exist, because
                // inEarthSystem needs both. The engine then receives both the device-frame sample
                // and the earth-frame sample.
                if (ts - lastAccelerometerSample >= accelerometerInterval && gravityValues != null && magneticValues != null) {
                    engine.addLinearAccelerometerSample(event.values[0], event.values[1], event.values[2]);

                    float[] orientedValues = inEarthSystem(event.values);
                    engine.addAccelerometerSample(orientedValues[0], orientedValues[1], orientedValues[2]);
                    lastAccelerometerSample = ts;

                    gait = engine.checkBuffers();
                    handleMotion(new BackgroundMotion(event, orientedValues[0], orientedValues[1], orientedValues[2]));
                }

                break;
            case Sensor.TYPE_GRAVITY:
                // Gravity and magnetic readings are stored and passed to the engine without
                // throttling.
                gravityValues = event.values;

                engine.addGravityValueSample(event.values[0], event.values[1], event.values[2]);

                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticValues = event.values;
                engine.addMagneticValueSample(event.values[0], event.values[1], event.values[2]);

                break;
        }

        // Only gyro and acceleration events produce a classification.
        if (gait != null && gait.getGait() != null) {
            ClassifiedGait stableGait = getStableGait(gait);
            // A gait is reported only when it changes, so a stable gait seen over many windows is
            // sent once.
            if (stableGait != null && (lastGait == null || stableGait.getGait() != lastGait.getGait())) {
                handleGaitMotion(new BackgroundGaitMotion(stableGait.getGait(), stableGait.getTime()));
                lastGait = stableGait;
            }
        }
    }

    /**
     * Example: classifications W, W, W return the oldest W on the third call. Two T's then give
     * the windows [W,W,T] and [W,T,T], which both return null, and a third T returns the oldest T.
     * Returning the oldest entry reports the time the gait was first seen in the window.
     */
    private ClassifiedGait getStableGait(ClassifiedGait gait) {
        lastGaits.add(gait);
        if (lastGaits.size() >= 3) {

            // Keep the last 3 elements to check the stability
            while (lastGaits.size() > 3) {
                lastGaits.remove();
            }

            // Check if all 3 elements are the same as the newest detected gait
            for(ClassifiedGait g : lastGaits) {
                if (g.getGait() != gait.getGait()) {
                    return null;
                }
            }

            return lastGaits.getFirst();
        }

        return null;
    }

    @Override
    public void onDestroy() {
        logger.debug("Destroying GaitMotionProvider");

        onStop();

        super.onDestroy();
    }
}
