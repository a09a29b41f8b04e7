/*
 * Persists each gait motion at once through the DAO, stores the returned id on the motion, then
 * queues the motion for post on a single background thread. setConfig must come first, because add
 * reads the max-locations limit from the config. Nothing is batched, so shutdown only has to drain
 * the executor.
 */
package com.zalraria.worker;

import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.GaitMotionDAO;
import com.marianhello.logging.LoggerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class PostGaitMotionTask {
    private volatile Config mConfig;
    private Logger logger;

    private final ExecutorService mExecutor;
    private final GaitMotionDAO mGaitMotionDao;
    private final PostGaitMotionTaskListener mTaskListener;

    public PostGaitMotionTask(GaitMotionDAO motionDao, PostGaitMotionTaskListener taskListener) {
        logger = LoggerManager.getLogger(PostGaitMotionTask.class);
        logger.info("Creating PostGaitMotionTask");
        mGaitMotionDao = motionDao;
        mTaskListener = taskListener;
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void setConfig(Config config) {
        mConfig = config;
    }

    public void clearQueue() {

    }

    public void add(final BackgroundGaitMotion motion) {
        // The write runs on the caller's thread before the task is queued, so the id is already
        // set when post runs.
        long id = mGaitMotionDao.persistMotion(motion, mConfig.getMaxLocations());
        motion.setMotionId(id);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                post(motion);
            }
        });
    }

    public void shutdown() {
        shutdown(60);
    }

    public void shutdown(int timeout) {
        // Lets queued post tasks finish within the timeout in seconds; after a timeout or an
        // interrupt, shutdownNow drops the tasks still waiting.
        mExecutor.shutdown();
        try {
            if (!mExecutor.awaitTermination(timeout, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            mExecutor.shutdownNow();
        }

        logger.info("Shutdown PostGaitMotionTask complete!");
    }

    private void post (BackgroundGaitMotion motion) {
    }

    public interface PostGaitMotionTaskListener {
    }
}
