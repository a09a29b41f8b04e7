package com.zalraria.gaitdetector;

class GaitDetectionParams {

    // Every this many ms, we process the sensor buffer to detect which gait the horse is walking.
    public static final int bufferProcessWindow = 1000; // ms

    // Time span of sensor samples kept in the buffers.
    public static final int bufferSize = 2560; // ms

    // Sample rate in hertz (target) of the values sent to the gait detector.
    public static final int targetHertz = 50;
    public static final int targetSampleInterval = 1000 / targetHertz;
    /**
     * 2560 / 20 gives 128 samples. FastFourierTransformer needs a power-of-two length, so
     * bufferSize and targetHertz must keep this count a power of two.
     */
    public static final int targetSampleCount = (bufferSize / targetSampleInterval);

}
