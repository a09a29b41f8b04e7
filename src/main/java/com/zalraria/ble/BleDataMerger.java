/*
 * Aligns two independent streams of indexed force readings, from the left and right sensors, into
 * combined timestamped samples. Each sensor's readings go into its own MeasurementQueue, which
 * pads gaps in the index sequence with Force.INVALID_VALUE. popSamplesIfReady first emits, as
 * one-sided samples, whatever part of one queue lies before the other's start. It then pairs the
 * overlapping readings index by index. Timestamps are the start time from setTimeOfStart plus 12.5
 * ms per index.
 */
package com.zalraria.ble;

import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.Force;
import com.marianhello.logging.LoggerManager;

import java.util.ArrayList;

import org.slf4j.Logger;

public class BleDataMerger {
    public final static int SENSOR_LEFT = 1;
    public final static int SENSOR_RIGHT = 2;

    private MeasurementQueue queue1 = new MeasurementQueue(SENSOR_LEFT);
    private MeasurementQueue queue2 = new MeasurementQueue(SENSOR_RIGHT);

    private ArrayList<BackgroundBleDataSample> samples = new ArrayList<BackgroundBleDataSample>();

    private Logger logger;

    private long time = 0L;

    /**
     * Buffered readings for one sensor: index is the measurement index of forces.get(0), lastIndex
     * is the highest index pushed, and expectedIndex is the index that would follow the previous
     * push with no gap.
     */
    private class MeasurementQueue {
        private boolean expectsIndex = false;
        private long expectedIndex;
        private long lastIndex = -1;

        private ArrayList<Integer> forces = new ArrayList<Integer>();

        private int refId = 0;
        private long index;

        public MeasurementQueue(int refId) {
            this.refId = refId;
        }

        public long getLastIndex() {
            return this.lastIndex;
        }

        /**
         * Returns how many readings are missing before this push. Example: the first push at index
         * 10 with 4 readings returns 0 and leaves index 10 and expectedIndex 14. A next push at 16
         * with 2 readings returns 16-10-4=2, adds two INVALID_VALUE entries and then the readings,
         * so the buffer covers indices 10 to 17. When the buffer is empty, the gap is counted but
         * not padded, and index jumps to the new value.
         */
        public long push(long index, int[] readingData) {
            this.lastIndex = index;
            long emittedInvalids = 0;
            if (this.expectsIndex == false) {
                this.expectedIndex = index;
                this.expectsIndex = true;
            }
            if (this.forces.size() == 0) {
                emittedInvalids = index - this.expectedIndex;
                this.index = index;

                for(int reading : readingData) {
                    this.forces.add(reading);
                }
            } else {
                emittedInvalids = index - this.index - this.forces.size();
                for (long i = 0; i < emittedInvalids; i++) {
                    this.forces.add(Force.INVALID_VALUE);
                }
                for(int reading : readingData) {
                    this.forces.add(reading);
                }
            }
            this.expectedIndex = index + readingData.length;
            return emittedInvalids;
        }

        /**
         * Keeps index equal to the measurement index of the first buffered reading after removing
         * from the front.
         */
        public void deleteFirstElements(int elements) {
            this.index += elements;

            if (elements >= this.forces.size()) {
                this.forces.clear();
            } else {
                this.forces.subList(0, elements).clear();
            }
        }

        /**
         * The other side of each sample is INVALID_VALUE. The caller must keep elements at or
         * below forces.size(), since forces.get(i) is read for every i.
         */
        public void emitSamples(int elements) {
            for (int i = 0; i < elements; i++) {
                pushSample(
                    this.index + i,
                    this.refId == SENSOR_LEFT ? this.forces.get(i) : Force.INVALID_VALUE,
                    this.refId == SENSOR_RIGHT ? this.forces.get(i) : Force.INVALID_VALUE
                );
            }
            deleteFirstElements(elements);
        }

        /**
         * lastIndex is not reset, so indices at or below the last one seen stay rejected after a
         * flush; index is replaced on the next push because the buffer is then empty.
         */
        public void clear() {
            this.expectedIndex = 0;
            this.expectsIndex = false;
            this.forces.clear();
        }
    }

    /**
     * A try-lock that does not block: a second concurrent popSamplesIfReady call gets null instead
     * of waiting.
     */
    private boolean semaphoreHeld = false;
    private synchronized boolean holdSemaphore() {
        if (this.semaphoreHeld) {
            return false;
        }
        this.semaphoreHeld = true;
        return true;
    }
    private synchronized void releaseSemaphore() {
        this.semaphoreHeld = false;
    }

    public BleDataMerger() {
        this.logger = LoggerManager.getLogger(BleDataMerger.class);
        this.logger.debug("Creating BleDataMerger");
    }

    public void setTimeOfStart(long startTime) {
        this.time = startTime;
    }

    /**
     * An unknown sensorId drops the reading and reports 0 missing.
     */
    public long pushMeasurementFromSensor(int sensorId, long measurementIndex, int[] readingData) {
        switch(sensorId) {
            case SENSOR_LEFT:
                return pushMeasurement1(measurementIndex, readingData);
            case SENSOR_RIGHT:
                return pushMeasurement2(measurementIndex, readingData);
        }
        return 0;
    }

    public void flushMeasurements() {
        this.queue1.clear();
        this.queue2.clear();
    }

    public long pushMeasurement1(long index, int[] readingData) {
        // A duplicate or out-of-order index is ignored and reports no gap.
        if (index <= this.queue1.getLastIndex()) {
            return 0;
        }
        return this.queue1.push(index, readingData);
    }

    public long pushMeasurement2(long index, int[] readingData) {
        if (index <= this.queue2.getLastIndex()) {
            return 0;
        }
        return this.queue2.push(index, readingData);
    }

    /**
     * Nothing is emitted until both sides hold data, because one side's start is only known once
     * it has buffered readings.
     */
    public boolean areSamplesReady() {
        return this.queue1.forces.size() > 0 && this.queue2.forces.size() > 0;
    }

    public BackgroundBleDataSample[] popSamplesIfReady() {
        if (!holdSemaphore()) {
            return null;
        }
        if (!areSamplesReady()) {
            releaseSemaphore();
            return null;
        }

        this.samples.clear();

        // Emit first because there's no opposite side to wait for
        if (this.queue1.index < this.queue2.index) {
            //                                                                          Limit amount to valid viewport into past by buffer queue length
            this.queue1.emitSamples(Math.min((int)(this.queue2.index - this.queue1.index), this.queue1.forces.size()));
        }

        // Mirror case for queue2. It is skipped when the previous step emptied queue1, because an
        // empty queue's index is replaced on its next push and does not mark a real start.
        if (this.queue1.forces.size() > 0 && this.queue1.index > this.queue2.index) {
            //                                                                          Limit amount to valid viewport into past by buffer queue length
            this.queue2.emitSamples(Math.min((int)(this.queue1.index - this.queue2.index), this.queue2.forces.size()));
        }

        // Example: both queues start at 20 with 5 and 3 readings; three paired samples for 20 to
        // 22 are emitted, and queue1 keeps 2 readings starting at 23.
        if (areSamplesReady() && this.queue1.index == this.queue2.index) {
            int samplesToPush = Math.min(this.queue1.forces.size(), this.queue2.forces.size());
            for(int i = 0; i < samplesToPush; i++) {
                try {
                    pushSample(
                        this.queue1.index + i,
                        this.queue1.forces.get(i),
                        this.queue2.forces.get(i)
                    );
                } catch(IndexOutOfBoundsException error) {
                    this.queue1.clear();
                    this.queue2.clear();
                }
            }
            this.queue1.deleteFirstElements(samplesToPush);
            this.queue2.deleteFirstElements(samplesToPush);
        }
        // Null when no sample was produced, for example when every candidate had both sides
        // invalid.
        BackgroundBleDataSample[] emittedSamples = this.samples.size() > 0 ? this.samples.toArray(new BackgroundBleDataSample[0]) : null;
        releaseSemaphore();
        return emittedSamples;
    }

    private void pushSample(long index, int left, int right) {
        // Samples with no valid side on either sensor are not emitted.
        if (left == Force.INVALID_VALUE && right == Force.INVALID_VALUE) {
            return;
        }
        // 12.5 ms per index means 80 readings per second; index 3 gives floor(37.5) = 37 ms after
        // the start time.
        this.samples.add(new BackgroundBleDataSample(
            left,
            right,
            this.time + (long)Math.floor(index * 12.5d) // Result in ms
        ));
    }
}
