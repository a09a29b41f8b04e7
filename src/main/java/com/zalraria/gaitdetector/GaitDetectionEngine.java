/*
 * Contract for a gait detector: initialize builds its model from a key, sensor readings are fed in
 * with or without an explicit time, and checkBuffers is polled, optionally with the current time,
 * to obtain a ClassifiedGait.
 */
package com.zalraria.gaitdetector;

import java.security.Key;

public interface GaitDetectionEngine {

    /**
     * The key is the input from which the implementation builds its classifier.
     */
    void initialize(Key data);

    void addAccelerometerSample(double x, double y, double z, long time);
    void addGyroValueSample(double x, double y, double z, long time);

    void addLinearAccelerometerSample(double x, double y, double z, long time);
    void addGravityValueSample(double x, double y, double z, long time);
    void addMagneticValueSample(double x, double y, double z, long time);

    void addAccelerometerSample(double x, double y, double z);
    void addGyroValueSample(double x, double y, double z);

    void addLinearAccelerometerSample(double x, double y, double z);
    void addGravityValueSample(double x, double y, double z);
    void addMagneticValueSample(double x, double y, double z);

    void clear();

    ClassifiedGait checkBuffers();
    ClassifiedGait checkBuffers(long time);

}
