/*
 * Persists motions through the DAO either at once or in batches, then queues each motion for post
 * on a single background thread. The config must be set before use, since both the batch size and
 * the max-motions limit come from it. Batches gather in a list that is swapped out on each flush,
 * and shutdown flushes the remainder before draining the executor.
 */
package com.zalraria.worker;

import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.motion.data.MotionDAO;
import com.marianhello.logging.LoggerManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class PostMotionTask {
    private volatile Config mConfig;
    private ArrayList<BackgroundMotion> motionBatch;
    private Logger logger;

    private final ExecutorService mExecutor;
    private final MotionDAO mMotionDao;
    private final PostMotionTaskListener mTaskListener;

    public PostMotionTask(MotionDAO motionDao, PostMotionTaskListener taskListener) {
        motionBatch = new ArrayList<>();
        logger = LoggerManager.getLogger(PostMotionTask.class);
        logger.info("Creating PostMotionTask");
        mMotionDao = motionDao;
        mTaskListener = taskListener;
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void setConfig(Config config) {
        mConfig = config;
    }

    public void clearQueue() {

        // The list is handed over without a copy and written on the calling thread; reassigning
        // the field first keeps later adds out of it.
        final ArrayList<BackgroundMotion> motions = motionBatch;

        motionBatch = new ArrayList<>();

        mMotionDao.persistMotions(motions, mConfig.getMaxMotions());

        logger.debug("Persisted motions: {}", motions.size());
    }

    public void add(final BackgroundMotion motion) {

        // Immediate mode sets the id; both modes use getMaxMotions as the limit.
        if (mConfig.getMotionPersistBatchSize() <= 1) {
            long id = mMotionDao.persistMotion(motion, mConfig.getMaxMotions());
            motion.setMotionId(id);
        } else {

            motionBatch.add(motion);

            if (motionBatch.size() >= mConfig.getMotionPersistBatchSize()) {
                persistMotionBatch();
            }
        }

        // Queued after persisting in both modes, so on the single-threaded executor any batch
        // flush this motion triggers runs before its post task.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                post(motion);
            }
        });
    }

    private void persistMotionBatch() {
        // The list is given to the task as it is; because a new list takes its place, no later add
        // changes it while the writer thread reads it.
        final ArrayList<BackgroundMotion> batch = motionBatch;
        motionBatch = new ArrayList<>();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mMotionDao.persistMotions(batch, mConfig.getMaxMotions());
                logger.debug("Persisted motions: {}", batch.size());
            }
        });
    }

    public void shutdown() {
        shutdown(60);
    }

    public void shutdown(int timeout) {
        // Flushes any leftover motions before shutdown, so their write is queued ahead of the
        // executor closing.
        if (motionBatch.size() > 0) {
            persistMotionBatch();
        }

        mExecutor.shutdown();
        try {
            if (!mExecutor.awaitTermination(timeout, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            mExecutor.shutdownNow();
        }

        logger.info("Shutdown PostMotionTask complete!");
    }

    private void post (BackgroundMotion motion) {
    }

    public interface PostMotionTaskListener {
    }
}
