/*
 * Persists BLE data samples through the DAO, either one call per sample or in batches written on a
 * single background thread. Every path reads the config, so setConfig must be called before add or
 * clearQueue. Batches build up in an in-memory list, which is swapped for a fresh one whenever it
 * is flushed, and shutdown flushes any remainder before it stops the writer thread.
 */
package com.zalraria.worker;

import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BleDataDAO;
import com.marianhello.logging.LoggerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class PostBleDataTask {
    /**
     * Volatile so that a config set on the caller's thread is seen by the writer thread, which
     * reads the max-data limit when a queued batch runs.
     */
    private volatile Config mConfig;
    private ArrayList<BackgroundBleDataSample> batch;
    private Logger logger;

    private final ExecutorService mExecutor;
    private final BleDataDAO mDao;
    private final PostBleDataTaskListener mTaskListener;

    public PostBleDataTask(BleDataDAO dao, PostBleDataTaskListener taskListener) {
        batch = new ArrayList<>();
        logger = LoggerManager.getLogger(PostBleDataTask.class);
        logger.info("Creating PostBleDataTask");
        mDao = dao;
        mTaskListener = taskListener;
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void setConfig(Config config) {
        mConfig = config;
    }

    /**
     * Writes the queued samples on the calling thread, not through the executor; an empty batch
     * still leads to a persistSamples call with a zero-length array.
     */
    public void clearQueue() {

        BackgroundBleDataSample[] samples = new BackgroundBleDataSample[batch.size()];
        BackgroundBleDataSample[] samplesWithDupes = batch.toArray(samples);

        batch = new ArrayList<>();

        mDao.persistSamples(samplesWithDupes, mConfig.getMaxBleData());

        logger.debug("Persisted samples: {}", samplesWithDupes.length);
    }

    public void add(final BackgroundBleDataSample sample) {

        // A batch size of 0 or 1 turns batching off: the sample is written now and stores the id
        // the DAO returns.
        if (mConfig.getBleDataPersistBatchSize() <= 1) {
            long id = mDao.persistSample(sample, mConfig.getMaxBleData());
            sample.setBleDataSampleId(id);
        } else {

            batch.add(sample);

            if (batch.size() >= mConfig.getBleDataPersistBatchSize()) {
                persistBatch();
            }
        }
    }

    public void add(BackgroundBleDataSample[] samples) {
        if (mConfig.getBleDataPersistBatchSize() <= 1) {
            mDao.persistSamples(samples, mConfig.getMaxBleData());
        } else {
            Collections.addAll(batch, samples);

            // A flush can hold more than the configured size: adding 3 samples to a batch of 3
            // with size 5 gives 6, and all 6 are written together.
            if (batch.size() >= mConfig.getBleDataPersistBatchSize()) {
                persistBatch();
            }
        }
    }

    private void persistBatch() {
        BackgroundBleDataSample[]  samples = new BackgroundBleDataSample[batch.size()];
        final BackgroundBleDataSample[] samplesWithDupes = batch.toArray(samples);

        // The list is replaced before the write is queued, so the background task owns this
        // snapshot and later adds start a new batch.
        batch = new ArrayList<>();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDao.persistSamples(samplesWithDupes, mConfig.getMaxBleData());
                logger.debug("Persisted samples: {}", samplesWithDupes.length);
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

        // Queued writes may still finish after shutdown; if they outlast the timeout in seconds,
        // or the wait is interrupted, shutdownNow drops any writes still waiting.
        mExecutor.shutdown();
        try {
            if (!mExecutor.awaitTermination(timeout, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            mExecutor.shutdownNow();
        }

        logger.info("Shutdown PostBleDataTask complete!");
    }

    public interface PostBleDataTaskListener {
    }
}
