package com.zalraria.gaitdetector;

import java.security.Key;
import java.util.HashMap;

import smile.classification.DecisionTree;

/**
 * Classifies the gait at most once per bufferProcessWindow, using a decision tree on the last
 * bufferSize ms of accelerometer and gyro samples.
 */
public class GaitDetectionEngineWorker extends AbstractGaitDetectionEngine implements GaitDetectionEngine {

    /**
     * Maps decision tree class labels to gaits. Any other label is reported as UNKNOWN.
     */
    private static HashMap<Integer, ClassifiedGait.Gait> gaitMap = new HashMap<>();
    static {
        gaitMap.put(0, ClassifiedGait.Gait.WALK);
        gaitMap.put(1, ClassifiedGait.Gait.TROT);
        gaitMap.put(2, ClassifiedGait.Gait.CANTER);
        gaitMap.put(3, ClassifiedGait.Gait.STAND);
        gaitMap.put(4, ClassifiedGait.Gait.UNKNOWN);
    }

    private DecisionTree decisionTree;
    private GaitDetectionData detectionData;

    public GaitDetectionEngineWorker() {
        super();
    }

    @Override
    public void initialize(Key data) {
        this.decisionTree = GaitTraining.decisionTree(data);
    }

    @Override
    public void clear() {
        super.clear();
        this.detectionData = null;
    }

    @Override
    public ClassifiedGait checkBuffers() {
        return this.checkBuffers(System.currentTimeMillis());
    }

    /**
     * The first call only records the time and returns null. Later calls also return null until
     * bufferProcessWindow ms have passed. If more than twice the window has passed, the result is
     * UNKNOWN without classifying. Example: last 10000, now 12500 gives UNKNOWN.
     */
    @Override
    public ClassifiedGait checkBuffers(long now) {
        // Set initial buffer process time
        if (this.lastBufferProcess == 0) {
            this.lastBufferProcess = now;
            return null;
        }

        // Check if we have enough to go for!
        long timeDiff = (now - this.lastBufferProcess);
        // Cleared on every call after the first, so getDetectionData only ever shows the latest
        // processed window.
        this.detectionData = null;
        if (timeDiff >= GaitDetectionParams.bufferProcessWindow) {
            this.lastBufferProcess = now;
        } else {
            return null;
        }

        // Gauge the process start time
        // We say the gait ran until the last detected sample, so we know
        // what gait was going on from at least that specific time!
        // We might lose samples by clearing up the buffer later, but in the end, we don't want to
        // process buffer too soon again, so the risk of erroneous results is low.
        long processStartingTime = getOldestSampleTime();

        // Work on the buffer
        this.cleanBuffer(this.accelerometerBuffer, now, GaitDetectionParams.bufferSize);
        this.cleanBuffer(this.gyroBuffer, now, GaitDetectionParams.bufferSize);

        // If ever the buffer timers go out of sync, we have to assume any gait has been
        // walked for a while, so its better to assume unknown than think a horse is still
        // walking / standing.
        if (timeDiff > GaitDetectionParams.bufferProcessWindow * 2) {
            // Math.min covers empty buffers, where the oldest sample time is Long.MAX_VALUE.
            return new ClassifiedGait(ClassifiedGait.Gait.UNKNOWN, Math.min(processStartingTime, now));
        }

        // Process the buffer and present the result to the parent
        ClassifiedGait.Gait gait = this.processBuffer();
        // processBuffer returns null when neither buffer has two samples.
        return new ClassifiedGait(gait, processStartingTime);
    }

    public GaitDetectionData getDetectionData() {
        return this.detectionData;
    }

    /**
     * Returns Long.MAX_VALUE when both buffers are empty. It is read before cleanBuffer runs, so
     * it can predate the kept window.
     */
    private long getOldestSampleTime() {
        long accelOldest = Long.MAX_VALUE;
        long gyroOldest = Long.MAX_VALUE;
        if (gyroBuffer.size() > 0) {
            gyroOldest = gyroBuffer.get(0).time;
        }
        if (accelerometerBuffer.size() > 0) {
            accelOldest = accelerometerBuffer.get(0).time;
        }
        return Math.min(accelOldest, gyroOldest);
    }

    private ClassifiedGait.Gait processBuffer() {
        // Not enough samples???
        if ((gyroBuffer.size() < 2) && (accelerometerBuffer.size() < 2)) {
            return null;
        }

        // Calculate gait detection data
        this.detectionData = new GaitDetectionData(accelerometerBuffer, gyroBuffer);

        // Predict; any failure falls back to UNKNOWN
        try {
            // Only one buffer needs two samples, so the other may be too short for spline
            // interpolation. The resulting exception, or one from an uninitialized tree, ends up
            // as UNKNOWN.
            int result = this.decisionTree.predict(detectionData.getFeatures());
            if (gaitMap.containsKey(result)) {
                return gaitMap.get(result);
            }
        } catch (Exception e) {
            ; // nop
        }
        return ClassifiedGait.Gait.UNKNOWN;
    }

}
