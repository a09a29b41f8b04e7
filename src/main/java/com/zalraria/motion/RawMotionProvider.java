/*
 * Forwards raw sensor readings to the delegate as motion samples, with no gait detection. Gyro and
 * linear acceleration are always sampled, and acceleration is rotated into earth axes. When the
 * motion data scope is "full", it also registers the raw accelerometer and the geomagnetic
 * rotation vector, and forwards gravity, magnetic, rotation-vector and orientation-angle samples.
 * onCreate needs the delegate to be set already, because the sensor manager comes from its system
 * services. onStart registers the listeners and onStop unregisters them all.
 */
package com.zalraria.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.worker.Config;

public class RawMotionProvider extends AbstractMotionProvider implements SensorEventListener {

    private SensorManager sensorManager;

    private Sensor gyroSensor;
    private Sensor gravitySensor;
    private Sensor linearAccelerometerSensor;
    private Sensor accelerometerSensor;
    private Sensor geomagneticRotationSensor;
    private Sensor magneticSensor;

    private boolean isStarted = false;
    private BackgroundMotion lastGyro = null;
    private BackgroundMotion lastAccelerometer = null;

    /**
     * Defaults in milliseconds, replaced from the config in onStart.
     */
    private int gyroInterval = 1000;
    private int accelerometerInterval = 1000;
    /**
     * These start at construction time, so the first gyro or acceleration sample is forwarded only
     * once a full interval has passed since the provider was built.
     */
    private double lastGyroUpdate = System.currentTimeMillis();
    private double lastAccelerometerUpdate = System.currentTimeMillis();

    public RawMotionProvider(Context context) {
        super(context);
        PROVIDER_ID = Config.MOTION_RAW_PROVIDER;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.debug("Creating RawMotionProvider");

        sensorManager = (SensorManager)mDelegate.getSystemService(Context.SENSOR_SERVICE);

        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        linearAccelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        geomagneticRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
    }

    @Override
    public void onStart() {
        if (isStarted) { return; }

        gyroInterval = mConfig.getGyroInterval();
        accelerometerInterval = mConfig.getAccelerometerInterval();

        try {
            listenToSensor(gyroSensor, gyroInterval * 1000, "gyro");
            listenToSensor(linearAccelerometerSensor, accelerometerInterval * 1000, "linearAccelerometer");
            listenToSensor(gravitySensor, accelerometerInterval * 1000, "gravity");
            listenToSensor(magneticSensor, accelerometerInterval * 1000, "magnetic");

            // The scope is read here at start, so the extra sensors are registered only after a
            // restart with "full". onSensorChanged also checks the current scope on each event.
            if (mConfig.getMotionDataScope().equals("full")) {
                listenToSensor(accelerometerSensor, accelerometerInterval * 1000, "accelerometer");
                listenToSensor(geomagneticRotationSensor, accelerometerInterval * 1000, "geomagneticRotatation");
            }

            isStarted = true;
        } catch (SecurityException e) {
            logger.error("Security exception: {}", e.getMessage());
            // Sensors registered before the failure are released, as the provider stays stopped.
            sensorManager.unregisterListener(this);
            handleSecurityException(e);
        }
    }

    /**
     * A missing sensor is skipped with a debug toast instead of failing the start. The interval is
     * in microseconds.
     */
    private void listenToSensor(Sensor sensor, int interval, String sensorName) {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, interval);
        } else {
            showDebugToast("No " + sensorName + " sensor found");
        }
    }

    @Override
    public Promise<Void> promisedStop() {
        onStop();
        return Promises.value(null);
    }

    @Override
    public void onStop() {
        if (!isStarted) { return; }

        try {
            sensorManager.unregisterListener(this);
        } catch (SecurityException e) {
            logger.error("Security exception: {}", e.getMessage());
            handleSecurityException(e);
        } finally {
            // The flag resets even if unregistering throws.
            isStarted = false;
        }
    }

    @Override
    public void onConfigure(Config config) {
        mConfig = config;

        // Restarting re-reads the intervals and the scope and registers the listeners again.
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
        double ts = System.currentTimeMillis();

        switch(event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                // Events closer together than the interval in milliseconds are dropped. With a 20
                // ms interval and events every 5 ms, every fourth event is forwarded.
                if (ts - lastGyroUpdate >= gyroInterval) {
                    handleMotion(new BackgroundMotion(event));
                    lastGyroUpdate = ts;
                }

                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                // Earth-axis orientation needs both gravity and magnetic readings, so acceleration
                // is dropped until each has arrived once.
                if (ts - lastAccelerometerUpdate >= accelerometerInterval && gravityValues != null && magneticValues != null) {
                    float[] orientedValues = inEarthSystem(event.values);
                    handleMotion(new BackgroundMotion(event, orientedValues[0], orientedValues[1], orientedValues[2]));
                    lastAccelerometerUpdate = ts;
                }

                break;


            // Return the orientation of the device in respect to cardinal points
            case Sensor.TYPE_ACCELEROMETER:
                // The raw accelerometer reading stands in for gravity to compute azimuth, pitch
                // and roll, and these events are not throttled.
                if (mConfig.getMotionDataScope().equals("full") && magneticValues != null) {
                    float[] orientedValues = updateOrientationAngles(event.values);
                    handleMotion(new BackgroundMotion(event, orientedValues[0], orientedValues[1], orientedValues[2], "ORIENTATION"));
                }

                break;
            case Sensor.TYPE_GRAVITY:
                // Stored even when not forwarded, because acceleration and orientation need it.
                gravityValues = event.values;

                if (mConfig.getMotionDataScope().equals("full")) {
                    handleMotion(new BackgroundMotion(event));
                }

                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticValues = event.values;

                if (mConfig.getMotionDataScope().equals("full")) {
                    handleMotion(new BackgroundMotion(event));
                }

                break;
            // Returned with motion events
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                if (mConfig.getMotionDataScope().equals("full")) {
                    handleMotion(new BackgroundMotion(event));
                }

                break;
        }
    }

    private float[] updateOrientationAngles(float[] values) {

        // Uses a 3x3 rotation matrix and skips the inclination matrix. getOrientation then fills
        // azimuth, pitch and roll in radians, in that order.
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, values, magneticValues);

        float[] orientationAngles = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        return orientationAngles;
    }

    @Override
    public void onDestroy() {
        logger.debug("Destroying RawMotionProvider");

        // Stops first, so the listeners are unregistered before the base releases the tone
        // generator.
        onStop();

        super.onDestroy();
    }
}
