/*
 * Pins down three data rules with fixed inputs: how BuildVersion reads bytes and compares
 * versions, how BleDataMerger lines up left and right readings by index into timed samples, and
 * how BleDataPostProcessor turns sample streams into minimum, maximum and hold values. The merger
 * and post-processor tests each feed data in two rounds, so the second round checks state kept
 * from the first: the last index per side, readings still waiting, and the hold window.
 */
package com.zalraria.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BuildVersion;
import com.zalraria.ble.data.Force;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that turn the sensors' bytes and streams into versions and samples. */
@RunWith(RobolectricTestRunner.class)
public class ForceDataRulesTest {
    /**
     * Marks a missing reading on either side; the expected samples below use it wherever a side
     * has no valid force.
     */
    private static final int X = Force.INVALID_VALUE;

    @Test
    public void parsesTheBuildVersion() {
        // 0.4, built 2023-12-31 23:59:58 UTC, read from a buffer whose position has moved.
        ByteBuffer bytes = ByteBuffer.wrap(new byte[] {0, 4, 7, 0x20, 0x23, 0x12, 0x31, (byte) 0xFF, 0x23, 0x59, 0x58});
        // The expected text is all eleven bytes in hex from index 0, so fromByteBuffer reads from
        // the buffer's start and ignores the moved position.
        bytes.position(5);
        BuildVersion version = BuildVersion.fromByteBuffer(bytes);
        assertEquals("00040720231231FF235958", version.toString());
        assertEquals(1704067198000L, version.getBuildMillis());
        assertTrue(version.isAtLeast(0, 4));
        assertFalse(version.isAtLeast(0, 5));
        // Version 1.0 passes isAtLeast(0, 9), so the major number is compared before the minor.
        assertTrue(BuildVersion.fromByteBuffer(ByteBuffer.wrap(new byte[] {1, 0, 0, 0x20, 0x24, 1, 1, (byte) 0xFF, 0, 0, 0})).isAtLeast(0, 9));

        BuildVersion dummy = BuildVersion.createDummy();
        assertFalse(dummy.isAtLeast(0, 0));
        assertEquals(0, dummy.getBuildMillis());
    }

    @Test
    public void mergesTheSidesByIndex() {
        BleDataMerger merger = new BleDataMerger();
        // Sample times are this start plus index × 12.5 ms, cut to whole milliseconds: index 100
        // gives 1250, and index 103 gives 1287.5, kept as 1287.
        merger.setTimeOfStart(1000);
        // The return counts the indices padded with invalid readings; a side's first push has
        // nothing to pad, so it is 0.
        assertEquals(0, merger.pushMeasurementFromSensor(BleDataMerger.SENSOR_LEFT, 100, new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
        assertNull(merger.popSamplesIfReady());
        merger.pushMeasurementFromSensor(BleDataMerger.SENSOR_RIGHT, 104, new int[] {21, 22, 23, 24, 25, 26, 27});

        // Left alone up to the right's start, then pairs; one right reading waits.
        BackgroundBleDataSample[] samples = merger.popSamplesIfReady();
        assertEquals(10, samples.length);
        assertSample(samples[0], 1, X, 1000 + 1250);
        assertSample(samples[3], 4, X, 1000 + 1287);
        assertSample(samples[4], 5, 21, 1000 + 1300);
        assertSample(samples[9], 10, 26, 1000 + 1362);

        // A repeated index is dropped; gaps are padded with invalid readings, and a sample with
        // neither side valid is left out.
        assertEquals(0, merger.pushMeasurementFromSensor(BleDataMerger.SENSOR_LEFT, 100, new int[] {9}));
        merger.pushMeasurementFromSensor(BleDataMerger.SENSOR_LEFT, 110, new int[] {31});
        // Left last reached 110, so 111 and 112 are padded, giving 2; the right push below pads
        // only 111, giving 1.
        assertEquals(2, merger.pushMeasurementFromSensor(BleDataMerger.SENSOR_LEFT, 113, new int[] {34}));
        assertEquals(1, merger.pushMeasurementFromSensor(BleDataMerger.SENSOR_RIGHT, 112, new int[] {43, 44}));
        samples = merger.popSamplesIfReady();
        // Index 111 is padded on both sides and so dropped; 112 keeps right 43 with an invalid
        // left, and 113 pairs 34 with 44.
        assertEquals(3, samples.length);
        assertSample(samples[0], 31, 27, 1000 + 1375);
        assertSample(samples[1], X, 43, 1000 + 1400);
        assertSample(samples[2], 34, 44, 1000 + 1412);
        assertNull(merger.popSamplesIfReady());
    }

    @Test
    public void processesMinMaxOverTheWindows() throws Exception {
        BlockingQueue<BackgroundBleProcessedDataSample> processed = new LinkedBlockingQueue<>();
        BleDataPostProcessor processor = new BleDataPostProcessor(processed::add);
        // 50 ms interval, 100 ms window (8 samples, the newest 7 counted), 250 ms hold (20, 19).
        processor.setup(50, 100, 250);
        BackgroundBleDataSample[] falling = new BackgroundBleDataSample[30];
        for (int i = 0; i < 30; i++) {
            falling[i] = new BackgroundBleDataSample(1000 - 10 * i, i == 29 ? 5 : X);
        }
        processor.handleSamples(falling);
        // Results reach the queue through the consumer given to the constructor; the timed poll
        // waits for them.
        BackgroundBleProcessedDataSample sample = processed.poll(2, TimeUnit.SECONDS);
        assertNotNull(sample);
        // Of samples 22–29 the newest 7 are 23–29, left 770 down to 710; invalid rights are
        // skipped, leaving only the last sample's 5 as right max and min.
        assertEquals(770, sample.getMaxLeft());
        assertEquals(710, sample.getMinLeft());
        // The hold counts the newest 19 samples, 11–29, so its left maximum is sample 11's 890.
        assertEquals(890, sample.getMaxHoldLeft());
        assertEquals(5, sample.getMaxRight());
        assertEquals(5, sample.getMinRight());

        // With no valid left force in the window, the left keeps the previous values.
        BackgroundBleDataSample[] rightOnly = new BackgroundBleDataSample[8];
        for (int i = 0; i < 8; i++) {
            rightOnly[i] = new BackgroundBleDataSample(X, 500 + 10 * i);
        }
        processor.handleSamples(rightOnly);
        // Results from the first batch, with a right maximum of 5, may still arrive; the loop
        // skips them until one from this batch shows up or the poll times out.
        do {
            sample = processed.poll(2, TimeUnit.SECONDS);
        } while (sample != null && sample.getMaxRight() == 5);
        processor.stop();
        assertNotNull(sample);
        assertEquals(570, sample.getMaxRight());
        assertEquals(510, sample.getMinRight());
        assertEquals(770, sample.getMaxLeft());
        assertEquals(710, sample.getMinLeft());
        // The hold spans both batches: its 19 newest are the 8 right-only samples, invalid on the
        // left, plus falling samples 19–29, so the left hold drops to 810.
        assertEquals(810, sample.getMaxHoldLeft());
    }

    private static void assertSample(BackgroundBleDataSample sample, int left, int right, long time) {
        assertEquals(left, (int) sample.getLeft());
        assertEquals(right, (int) sample.getRight());
        assertEquals(time, sample.getTime());
    }
}
