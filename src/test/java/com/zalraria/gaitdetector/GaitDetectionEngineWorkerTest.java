package com.zalraria.gaitdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GaitDetectionEngineWorkerTest {

    private static long[] times(java.util.List<SensorSample> buffer) {
        long[] times = new long[buffer.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = buffer.get(i).time;
        }
        return times;
    }

    @Test
    public void windowsAreTimedCleanedAndClassifiedUnknownWithoutATree() {
        GaitDetectionEngineWorker engine = new GaitDetectionEngineWorker();
        engine.initialize(null);
        // A 2 Hz swing on the earth-frame z axis, sampled every 20 ms from 7500 to 11000.
        for (long t = 7500; t <= 11000; t += 20) {
            double z = Math.sin(2 * Math.PI * 2 * t / 1000.0);
            engine.addAccelerometerSample(0.1, 0.2, 1 + z, t);
            engine.addGyroValueSample(z, 0, 0.5, t);
        }

        // The first call only starts the clock; nothing comes before a full window.
        assertNull(engine.checkBuffers(10000));
        assertNull(engine.checkBuffers(10999));

        ClassifiedGait gait = engine.checkBuffers(11000);
        assertEquals(ClassifiedGait.Gait.UNKNOWN, gait.getGait());
        assertEquals(7500, gait.getTime());
        // Cleaned to the last 2560 ms: 8440 .. 11000.
        assertEquals(8440, engine.accelerometerBuffer.get(0).time);
        assertEquals(129, engine.accelerometerBuffer.size());
        assertEquals(8440, engine.gyroBuffer.get(0).time);
        // Features are computed for real: 128 points at 50 Hz, the swing is in bin 5.
        GaitDetectionData data = engine.getDetectionData();
        assertEquals(5 * 50.0 / 128, data.accelZ.getDominantFrequency(), 1e-9);
        assertEquals(7, data.getFeatures().length);

        // More than two windows later: UNKNOWN at once, dated by the oldest sample kept so far.
        gait = engine.checkBuffers(13001);
        assertEquals(ClassifiedGait.Gait.UNKNOWN, gait.getGait());
        assertEquals(8440, gait.getTime());
        assertNull(engine.getDetectionData());
        assertEquals(10460, engine.accelerometerBuffer.get(0).time);

        // Empty buffers: a late window is dated now, a timely one has no gait.
        engine.clear();
        assertNull(engine.checkBuffers(20000));
        gait = engine.checkBuffers(22500);
        assertEquals(ClassifiedGait.Gait.UNKNOWN, gait.getGait());
        assertEquals(22500, gait.getTime());
        engine.addGyroValueSample(1, 0, 0, 22600);
        gait = engine.checkBuffers(23500);
        assertNull(gait.getGait());
        assertEquals(22600, gait.getTime());
    }

    @Test
    public void featuresTakeTheNamedPercentiles() {
        // A ramp 0, 1, .. 127, one point each 20 ms, on the gyro's x and the accelerometer's z.
        java.util.ArrayList<SensorSample> accel = new java.util.ArrayList<>();
        java.util.ArrayList<SensorSample> gyro = new java.util.ArrayList<>();
        for (int i = 0; i < 128; i++) {
            accel.add(new SensorSample(0, 0, i, 20L * i));
            gyro.add(new SensorSample(i, 0, 0, 20L * i));
        }
        double[] features = new GaitDetectionData(accel, gyro).getFeatures();
        assertEquals(GaitDetectionData.featureColumns.length, features.length);
        // "Accelerometer M P75", "Gyro M P75", "Accelerometer Z P25".
        assertEquals(95.75, features[0], 1e-6);
        assertEquals(95.75, features[1], 1e-6);
        assertEquals(31.25, features[4], 1e-6);
    }

    @Test
    public void samplesWithTheLastAcceptedMagnitudeAreSkipped() {
        GaitDetectionEngineWorker engine = new GaitDetectionEngineWorker();
        engine.addGyroValueSample(3, 4, 0, 1);
        engine.addGyroValueSample(0, 0, 5, 2);
        engine.addGyroValueSample(1, 0, 0, 3);
        engine.addGyroValueSample(0, 4, 3, 4);
        engine.addAccelerometerSample(0, 0, 2, 1);
        engine.addAccelerometerSample(2, 0, 0, 2);
        engine.addAccelerometerSample(0, 0, 1, 3);
        assertEquals("[1, 3, 4]", java.util.Arrays.toString(times(engine.gyroBuffer)));
        assertEquals("[1, 3]", java.util.Arrays.toString(times(engine.accelerometerBuffer)));
    }
}
