/*
 * Collects timestamped motion-sensor readings for detector subclasses. Gyro and accelerometer
 * readings are appended to growing buffers, skipping any reading whose magnitude equals that of
 * the last kept one. Linear acceleration, gravity and magnetic readings only keep their latest
 * value. The overloads without a time stamp use the current wall-clock milliseconds. cleanBuffer
 * trims a buffer to a time window ending at a given moment.
 */
package com.zalraria.gaitdetector;

import java.util.ArrayList;
import java.util.ListIterator;

public abstract class AbstractGaitDetectionEngine {

    protected ArrayList<SensorSample> gyroBuffer = new ArrayList<>();
    protected ArrayList<SensorSample> accelerometerBuffer = new ArrayList<>();

    protected SensorSample lastAccelerometerSample;
    protected SensorSample lastGyroSample;

    protected SensorSample lastGravity = null;
    protected SensorSample lastLinearAccelerometer = null;
    protected SensorSample lastMagnetic = null;

    /**
     * clear resets this to 0; subclasses read and set it when deciding whether to process the
     * buffers.
     */
    protected long lastBufferProcess = 0;

    public void addGyroValueSample(double x, double y, double z, long time) {
        SensorSample sample = new SensorSample(x, y, z, time);
        // Skip samples whose magnitude equals that of the previous sample.
        if ((this.lastGyroSample == null) || (this.lastGyroSample.magnitude != sample.magnitude)) {
            this.gyroBuffer.add(sample);
            this.lastGyroSample = sample;
        }
    }

    public void addAccelerometerSample(double x, double y, double z, long time) {
        SensorSample sample = new SensorSample(x, y, z, time);
        // Skip samples whose magnitude equals that of the previous sample.
        if ((this.lastAccelerometerSample == null) || (this.lastAccelerometerSample.magnitude != sample.magnitude)) {
            this.accelerometerBuffer.add(sample);
            this.lastAccelerometerSample = sample;
        }
    }

    public void addLinearAccelerometerSample(double x, double y, double z, long time) {
        this.lastLinearAccelerometer = new SensorSample(x, y, z, time);
    }

    public void addGravityValueSample(double x, double y, double z, long time) {
        this.lastGravity = new SensorSample(x, y, z, time);
    }

    public void addMagneticValueSample(double x, double y, double z, long time) {
        this.lastMagnetic = new SensorSample(x, y, z, time);
    }

    public void addGyroValueSample(double x, double y, double z) {
        this.addGyroValueSample(x, y, z, System.currentTimeMillis());
    }

    public void addAccelerometerSample(double x, double y, double z) {
        this.addAccelerometerSample(x, y, z, System.currentTimeMillis());
    }

    public void addLinearAccelerometerSample(double x, double y, double z) {
        this.addLinearAccelerometerSample(x, y, z, System.currentTimeMillis());
    }

    public void addGravityValueSample(double x, double y, double z) {
        this.addGravityValueSample(x, y, z, System.currentTimeMillis());
    }

    public void addMagneticValueSample(double x, double y, double z) {
        this.addMagneticValueSample(x, y, z, System.currentTimeMillis());
    }

    public void clear() {
        // New lists are assigned rather than the old ones emptied, so anything still holding the
        // old lists, such as calculators built from them, keeps its samples unchanged.
        this.gyroBuffer = new ArrayList<>();
        this.accelerometerBuffer = new ArrayList<>();
        this.lastGravity = null;
        this.lastLinearAccelerometer = null;
        this.lastMagnetic = null;
        this.lastBufferProcess = 0;
        this.lastAccelerometerSample = null;
        this.lastGyroSample = null;
    }

    protected void cleanBuffer(ArrayList<SensorSample> buffer, long now, int bufferSize) {
        // Removing through the iterator lets entries be dropped while walking the list without a
        // concurrent-modification error.
        ListIterator<SensorSample> bufferIterator = buffer.listIterator();
        while (bufferIterator.hasNext()) {
            SensorSample next = bufferIterator.next();
            // The cutoff is now minus bufferSize: with now 10000 and bufferSize 2560, samples for
            // which withinBuffer(7440) is false are removed.
            if (!next.withinBuffer(now - bufferSize)) {
                bufferIterator.remove();
            }
        }
    }

}
