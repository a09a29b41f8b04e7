/*
 * Keeps a rolling buffer of merged force samples and, on a java.util.Timer, reduces it to per-side
 * minimum and maximum over a recent window plus a maximum over a longer hold window, then hands
 * each result to BleProcessedDataDelegate. handleSamples appends samples from the producer side.
 * setup clears the buffer, turns the window lengths from milliseconds into sample counts at an
 * assumed 80 Hz, and restarts the timer; stop cancels it. On each tick the buffer is trimmed to
 * the longer window, and any side with no valid reading in a window repeats the previous result's
 * value.
 */
package com.zalraria.ble;

import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.Force;
import com.marianhello.logging.LoggerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

public class BleDataPostProcessor {
    private class Limits {
        public SideLimits left;
        public SideLimits right;

        Limits() {
            this.left = new SideLimits();
            this.right = new SideLimits();
        }
    }
    /**
     * Starts inverted, with min at MAX_VALID_VALUE and max at MIN_VALID_VALUE, so the first update
     * sets both. A default left untouched is how process detects that no valid reading was seen.
     */
    private class SideLimits {
        public int min;
        public int max;
        public int maxHold;

        SideLimits() {
            this.min = Force.MAX_VALID_VALUE;
            this.max = Force.MIN_VALID_VALUE;
            this.maxHold = Force.MIN_VALID_VALUE;
        }
        public void update(int force) {
            this.max = Math.max(this.max, force);
            this.min = Math.min(this.min, force);
        }

        public void updateHold(int force) {
            this.maxHold = Math.max(this.maxHold, force);
        }
    }

    /**
     * Samples per second, matching the 12.5 ms index spacing used by BleDataMerger.
     */
    private static int assumedHertz = 80;

    private Timer timer;

    private Logger logger;

    private BleProcessedDataDelegate delegate;

    private int sampleWindow;
    private int holdSampleWindow;

    private BackgroundBleProcessedDataSample previousSample;

    private LinkedList<BackgroundBleDataSample> sampleBuffer = new LinkedList<BackgroundBleDataSample>();

    /**
     * Until setup runs, the windows are 80 and 240 samples, the timer has no task and
     * previousSample is null; process is only scheduled by setup.
     */
    public BleDataPostProcessor(BleProcessedDataDelegate delegate) {
        this.sampleWindow = BleDataPostProcessor.assumedHertz;
        this.holdSampleWindow = this.sampleWindow * 3;

        this.timer = new Timer();
        this.delegate = delegate;

        this.logger = LoggerManager.getLogger(BleDataPostProcessor.class);
    }

    public void setup(int intervalMs, int sampleWindowMs, int holdWindowMs) {
        synchronized (this.sampleBuffer) {
            this.sampleBuffer.clear();
        }

        // Initialize first sample to all 0

        this.previousSample = new BackgroundBleProcessedDataSample(0, 0, 0, 0, 0, 0);
        TimerTask task;

        // Milliseconds divided by 12.5 ms per sample: a 500 ms window gives 40 samples, and 3000
        // ms gives 240.
        this.sampleWindow = Math.round(Float.valueOf(sampleWindowMs) / (1000f / Float.valueOf(BleDataPostProcessor.assumedHertz)));
        this.holdSampleWindow = Math.round(Float.valueOf(holdWindowMs) / (1000f / Float.valueOf(BleDataPostProcessor.assumedHertz)));

        // A cancelled Timer cannot take new tasks, so a fresh one is made; calling setup again
        // replaces the earlier schedule.
        timer.cancel();
        timer = new Timer();
        task =  new TimerTask() {
            @Override
            public void run() {
                process();
            }
        };
        // The first run comes after intervalMs, then again every intervalMs, on the timer's own
        // thread.
        this.timer.schedule(task, intervalMs, intervalMs);
    }

    public void stop() {
        timer.cancel();
    }

    private void process() {
        if (this.sampleBuffer.size() < 1) {
            return;
        }

        sanitize(this.sampleBuffer);

        if (this.sampleBuffer.size() < 1) {
            return;
        }

        Limits limits = getLimits(this.sampleBuffer);
        BackgroundBleProcessedDataSample processedSample = new BackgroundBleProcessedDataSample(
            /*
                When no valid force was found, getLimits leaves the MIN/MAX_VALID
                defaults in place; fall back to the previous sample's values then.
            */
            limits.left.max == Force.MIN_VALID_VALUE ? this.previousSample.getMaxLeft() : limits.left.max,
            limits.left.min == Force.MAX_VALID_VALUE ? this.previousSample.getMinLeft() : limits.left.min,
            limits.left.maxHold == Force.MIN_VALID_VALUE ? this.previousSample.getMaxHoldLeft() : limits.left.maxHold,
            limits.right.max == Force.MIN_VALID_VALUE ? this.previousSample.getMaxRight() : limits.right.max,
            limits.right.min == Force.MAX_VALID_VALUE ? this.previousSample.getMinRight() : limits.right.min,
            limits.right.maxHold == Force.MIN_VALID_VALUE ? this.previousSample.getMaxHoldRight() : limits.right.maxHold
        );
        // Kept so that the next tick can fall back to these values for a side with no fresh data.
        previousSample = processedSample;
        this.delegate.onProcessedSample(processedSample);
    }

    /**
     * Maps values on a 0 to 5000 scale onto 40 columns. Example: min 1000 and max 2500 give 8
     * dots, 12 hashes and 20 spaces; when min and max land on the same column, the max is moved
     * one column right so the range still shows.
     */
    private void printSample(BackgroundBleProcessedDataSample sample) {
        /*
            Debug helper, prints the min/max range of each side as a text graph
         */

        int graphWidth = 40;
        int leftMinPos = Math.round(Float.valueOf(sample.getMinLeft()) / 5000f * Float.valueOf(graphWidth));
        int leftMaxPos = Math.round(Float.valueOf(sample.getMaxLeft()) / 5000f * Float.valueOf(graphWidth));
        if (leftMinPos == leftMaxPos) leftMaxPos += 1;
        int rightMinPos = Math.round(Float.valueOf(sample.getMinRight()) / 5000f * Float.valueOf(graphWidth));
        int rightMaxPos = Math.round(Float.valueOf(sample.getMaxRight()) / 5000f * Float.valueOf(graphWidth));
        if (rightMinPos == rightMaxPos) rightMaxPos += 1;
        logger.debug(
            "Raw data:\n" +
            "L [" + this.repeat(".", leftMinPos) + this.repeat("#", leftMaxPos - leftMinPos) + this.repeat(" ", graphWidth - leftMaxPos) + "]\n" +
            "R [" + this.repeat(".", rightMinPos) + this.repeat("#", rightMaxPos - rightMinPos) + this.repeat(" ", graphWidth - rightMaxPos) + "]"
        );
    }

    /**
     * Recursive, with depth equal to count; zero or a negative count gives an empty string.
     */
    public static String repeat(String s, int count) {
        if (count <= 0) {
            return "";
        };
        return s + repeat(s, count-1) ;
    }

    private Limits getLimits(LinkedList<BackgroundBleDataSample> dataSet) {
        Limits stats = new Limits();
        if (dataSet.size() < 1) {
            return stats;
        }
        synchronized (dataSet) {
            int index = 0;
            for (BackgroundBleDataSample sample: dataSet) {
                // Counts from the end, so the newest sample has offset 1. A sample counts toward a
                // window only when its offset is below the window size, so with sampleWindow 40
                // only the 39 newest samples affect min and max.
                long offsetToHere = dataSet.size() - index;

                if (validForce(sample.getLeft())) {
                    int value = sample.getLeft();
                    if (offsetToHere < this.sampleWindow) {
                        stats.left.update(value);
                    }
                    if (offsetToHere < this.holdSampleWindow) {
                        stats.left.updateHold(value);
                    }
                }

                if (validForce(sample.getRight())) {
                    int value = sample.getRight();
                    if (offsetToHere < this.sampleWindow) {
                        stats.right.update(value);
                    }
                    if (offsetToHere < this.holdSampleWindow) {
                        stats.right.updateHold(value);
                    }
                }
                index += 1;
            }
        }
        return stats;
    }

    private void sanitize(LinkedList<BackgroundBleDataSample> dataSet) {
        // Keeps only as many of the newest samples as the longer window needs; older ones are
        // polled off the front.
        int totalWindow = Math.max(this.sampleWindow, holdSampleWindow);
        synchronized (dataSet) {
            while(dataSet.size() > totalWindow) {
                dataSet.poll();
            }
        }
    }

    /**
     * Values equal to either bound are excluded, so any valid reading always changes the inverted
     * SideLimits defaults.
     */
    private boolean validForce(Integer force) {
        return force != null
            && force > Force.MIN_VALID_VALUE
            && force < Force.MAX_VALID_VALUE
            && force != Force.INVALID_VALUE
            ;
    }

    /**
     * An empty array is ignored. Appends happen under the buffer's lock, the same lock that
     * sanitize and getLimits take.
     */
    public void handleSamples(BackgroundBleDataSample[] samples) {
        if (samples.length > 0) {
            synchronized(this.sampleBuffer) {
                this.sampleBuffer.addAll(new ArrayList<BackgroundBleDataSample>(Arrays.asList(samples)));
            }
        }
    }
}
