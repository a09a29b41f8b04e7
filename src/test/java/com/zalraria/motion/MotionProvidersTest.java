/*
 * Tests the motion providers directly, without the service. Each test gets a provider from
 * MotionProviderFactory by id, attaches a delegate that collects plain and gait motions into two
 * lists, and drives the provider through create, configure and start. setUp registers the phone's
 * sensors with Robolectric's shadow SensorManager, and send later delivers events to whatever
 * listeners the provider registered. Both sensor intervals are zeroed in setUp, so a test sees
 * throttling only when it sets an interval itself. One test checks the raw provider's throttling,
 * earth-frame rotation and scopes. The other swaps in a scripted engine by reflection to check
 * when a gait is reported.
 */
package com.zalraria.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalraria.gaitdetector.ClassifiedGait;
import com.zalraria.gaitdetector.GaitDetectionEngineWorker;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.react.PluginException;
import com.zalraria.worker.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The providers' own rules, made as MotionProviderFactory makes them; MotionServiceTest runs them
 * in the service.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionProvidersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<BackgroundMotion> motions = new ArrayList<>();
    private final List<BackgroundGaitMotion> gaits = new ArrayList<>();
    private SensorManager sensorManager;
    private Config config;

    private final MotionProviderDelegate delegate = new MotionProviderDelegate() {
        @Override
        public void onMotion(BackgroundMotion motion) {
            motions.add(motion);
        }

        @Override
        public void onGaitMotion(BackgroundGaitMotion motion) {
            gaits.add(motion);
        }

        // Any provider error fails the test at once instead of being collected.
        @Override
        public void onError(PluginException error) {
            throw new AssertionError(error);
        }

        // Providers obtain system services through the delegate, so they get the shadowed sensor
        // manager configured in setUp.
        @Override
        public Object getSystemService(String name) {
            return context.getSystemService(name);
        }
    };

    @Before
    public void setUp() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Every sensor type the providers use is added before any provider is made, because
        // getDefaultSensor only finds sensors that the shadow already knows.
        for (int type : new int[] {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR}) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        config = Config.getDefault();
        config.setGyroInterval(0);
        config.setAccelerometerInterval(0);
    }

    /**
     * Id 1 yields a GaitMotionProvider, since the gait test sets that class's engine field on the
     * provider it returns. The config is applied before onStart, so the intervals and scope are
     * already set when the provider starts.
     */
    private MotionProvider start(int id) {
        MotionProvider provider = new MotionProviderFactory(context).getInstance(id);
        provider.setDelegate(delegate);
        provider.onCreate();
        provider.onConfigure(config);
        provider.onStart();
        return provider;
    }

    /**
     * The event is built for the default sensor of the given type and delivered straight to the
     * registered listeners. The delegate's lists are therefore already updated when send returns.
     */
    private void send(int type, float... values) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    private List<String> providers(Iterable<BackgroundMotion> list) {
        List<String> names = new ArrayList<>();
        for (BackgroundMotion motion : list) {
            names.add(motion.getProvider());
        }
        return names;
    }

    @Test
    public void rawProviderThrottlesGyroAndTurnsAccelerationIntoTheEarthFrame() throws Exception {
        config.setGyroInterval(100);
        MotionProvider provider = start(0);
        // The sleep puts more than the 100 ms interval between start and the first gyro event, so
        // that event is accepted. The second event, sent immediately after, falls inside the
        // interval and is dropped.
        Thread.sleep(120);
        send(Sensor.TYPE_GYROSCOPE, 1, 2, 3);
        send(Sensor.TYPE_GYROSCOPE, 4, 5, 6); // sooner than the gyro interval
        send(Sensor.TYPE_LINEAR_ACCELERATION, 1, 2, 3); // no gravity and magnetic yet
        // Device x points up, device y north, so device -z points east.
        send(Sensor.TYPE_GRAVITY, 9.81f, 0, 0);
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, 0);
        send(Sensor.TYPE_LINEAR_ACCELERATION, 1, 2, 3);
        assertEquals(List.of("GYROSCOPE", "ACCELEROMETER"), providers(motions));
        assertEquals(1, motions.get(0).getX(), 0); // the first gyro sample
        // Gravity lies along device x (up), magnetic along device y (north), and device -z points
        // east. The device vector (1, 2, 3) therefore becomes east -3, north 2 and up 1.
        BackgroundMotion earth = motions.get(1);
        assertEquals(-3, earth.getX(), 1e-5);
        assertEquals(2, earth.getY(), 1e-5);
        assertEquals(1, earth.getZ(), 1e-5);

        // The full scope adds gravity, magnetic, rotation and orientation motions.
        config.setMotionDataScope(Config.MOTION_DATA_SCOPE_FULL);
        // The running provider is reconfigured without being restarted, and the wider scope
        // applies to the following events.
        provider.onConfigure(config);
        send(Sensor.TYPE_GRAVITY, 9.81f, 0, 0);
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, 0);
        send(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, 0, 0, 0, 1);
        send(Sensor.TYPE_ACCELEROMETER, 9.81f, 0, 0);
        // The four events sent after reconfiguring add exactly four motions, in this order.
        assertEquals(List.of("GYROSCOPE", "ACCELEROMETER", "GRAVITY", "MAGNETIC_FIELD", "GEOMAGNETIC_ROTATION",
                "ORIENTATION"), providers(motions));

        provider.onDestroy();
        // The provider is itself the sensor listener, and onDestroy unregisters it.
        assertFalse(shadowOf(sensorManager).hasListener((SensorEventListener) provider));
    }

    @Test
    public void onlyThreeAgreeingWindowsWithAChangedGaitAreReported() throws Exception {
        MotionProvider provider = start(1);
        ClassifiedGait.Gait W = ClassifiedGait.Gait.WALK;
        ClassifiedGait.Gait T = ClassifiedGait.Gait.TROT;
        // Windows without samples have no gait (null): they count for nothing.
        final ClassifiedGait.Gait[] script = {W, T, W, W, W, W, null, null, null, T, T, T};
        // The engine field is replaced through reflection. The replacement's checkBuffers returns
        // the next scripted gait, dated by its 1-based window number, and the twelve gyro events
        // use up the twelve script entries.
        Field engine = GaitMotionProvider.class.getDeclaredField("engine");
        engine.setAccessible(true);
        engine.set(provider, new GaitDetectionEngineWorker() {
            private int window = 0;

            @Override
            public ClassifiedGait checkBuffers() {
                window++;
                return new ClassifiedGait(script[window - 1], window);
            }
        });
        for (int i = 0; i < script.length; i++) {
            send(Sensor.TYPE_GYROSCOPE, i, 0, 0);
        }
        // Trace: WALK at window 1 is broken by TROT at 2. WALK at 3, 4 and 5 agrees three times,
        // so WALK is reported with the first agreeing window, 3. WALK at 6 is no change, and the
        // nulls count for nothing. TROT at 10, 11 and 12 is reported with time 10.
        assertEquals(2, gaits.size());
        assertEquals(BackgroundGaitMotion.GAIT_WALK, gaits.get(0).getGait());
        assertEquals(3, gaits.get(0).getTime());
        assertEquals(BackgroundGaitMotion.GAIT_TROT, gaits.get(1).getGait());
        assertEquals(10, gaits.get(1).getTime());
        provider.onDestroy();
    }
}
