/*
 * Persists processed BLE samples through the DAO, either one call per sample or in batches written
 * on a single background thread. The config must be set first, because every path reads its batch
 * size or max-data limit. Queued samples sit in a list that is swapped for a new one on each
 * flush; shutdown flushes any remainder and then waits for the writer thread.
 */
package com.zalraria.worker;

import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleProcessedDataDAO;
import com.marianhello.logging.LoggerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class PostBleProcessedDataTask {
    /**
     * Volatile so the writer thread sees the latest config when it reads the max-data limit.
     */
    private volatile Config mConfig;
    private ArrayList<BackgroundBleProcessedDataSample> batch;
    private Logger logger;

    private final ExecutorService mExecutor;
    private final BleProcessedDataDAO mDao;
    private final PostBleProcessedDataTaskListener mTaskListener;

    public PostBleProcessedDataTask(BleProcessedDataDAO dao, PostBleProcessedDataTaskListener taskListener) {
        batch = new ArrayList<>();
        logger = LoggerManager.getLogger(PostBleProcessedDataTask.class);
        logger.info("Creating PostBleProcessedDataTask");
        mDao = dao;
        mTaskListener = taskListener;
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void setConfig(Config config) {
        mConfig = config;
    }

    /**
     * Runs on the calling thread and writes whatever is queued, even an empty array.
     */
    public void clearQueue() {

        BackgroundBleProcessedDataSample[] samples = new BackgroundBleProcessedDataSample[batch.size()];
        BackgroundBleProcessedDataSample[] samplesWithDupes = batch.toArray(samples);

        batch = new ArrayList<>();

        mDao.persistSamples(samplesWithDupes, mConfig.getMaxBleData());

        logger.debug("Persisted processed samples: {}", samplesWithDupes.length);
    }

    public void add(final BackgroundBleProcessedDataSample sample) {

        // A configured batch size of 1 or less writes the sample at once and stores the returned
        // id on it.
        if (mConfig.getBleDataPersistBatchSize() <= 1) {
            long id = mDao.persistSample(sample, mConfig.getMaxBleData());
            sample.setBleDataSampleId(id);
        } else {

            batch.add(sample);

            // Batching starts whenever the configured size is above 1, but the flush point is the
            // fixed count 8: with a size of 20, the eighth sample still flushes.
            if (batch.size() >= 8) {
                persistBatch();
            }
        }
    }

    public void add(BackgroundBleProcessedDataSample[] samples) {
        if (mConfig.getBleDataPersistBatchSize() <= 1) {
            mDao.persistSamples(samples, mConfig.getMaxBleData());
        } else {
            Collections.addAll(batch, samples);

            // Adding 5 samples to a batch of 6 gives 11, so all 11 are flushed in one write.
            if (batch.size() >= 8) {
                persistBatch();
            }
        }
    }

    private void persistBatch() {
        BackgroundBleProcessedDataSample[]  samples = new BackgroundBleProcessedDataSample[batch.size()];
        final BackgroundBleProcessedDataSample[] samplesWithDupes = batch.toArray(samples);

        // Swapping the list before queuing hands the snapshot to the background task alone.
        batch = new ArrayList<>();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDao.persistSamples(samplesWithDupes, mConfig.getMaxBleData());
                logger.debug("Persisted processed samples: {}", samplesWithDupes.length);
            }
        });
    }

    public void shutdown() {
        shutdown(60);
    }

    public void shutdown(int timeout) {
        if (batch.size() > 0) {
            persistBatch();
        }

        // Queued writes run to completion unless the timeout in seconds runs out or the wait is
        // interrupted; in either case shutdownNow discards any writes still pending.
        mExecutor.shutdown();
        try {
            if (!mExecutor.awaitTermination(timeout, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            mExecutor.shutdownNow();
        }

        logger.info("Shutdown PostBleProcessedDataTask complete!");
    }

    public interface PostBleProcessedDataTaskListener {
    }
}
