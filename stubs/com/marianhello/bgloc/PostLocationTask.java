/*
 * Replacement for the location library's location post task (written from this project's callers):
 * each location is stored through the LocationDAO within the config's maxLocations, and gets its id.
 * Config names no URL, so nothing is posted: no post queue builds up and the listener and the
 * connectivity, which serve posting only, are never needed.
 */
package com.marianhello.bgloc;

import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.bgloc.data.LocationDAO;
import com.marianhello.logging.LoggerManager;
import com.zalraria.worker.Config;

import org.slf4j.Logger;

public class PostLocationTask {
    private volatile Config mConfig;
    private final LocationDAO mLocationDao;
    private final Logger logger;

    public PostLocationTask(LocationDAO locationDao, PostLocationTaskListener taskListener,
                            ConnectivityListener connectivityListener) {
        logger = LoggerManager.getLogger(PostLocationTask.class);
        mLocationDao = locationDao;
    }

    public void setConfig(Config config) {
        mConfig = config;
    }

    /** Nothing is posted, so no location ever waits in a post queue. */
    public void clearQueue() {
    }

    public void add(BackgroundLocation location) {
        long id = mLocationDao.persistLocation(location, mConfig.getMaxLocations());
        location.setLocationId(id);
        logger.debug("Persisted location: {}", id);
    }

    public void setHasConnectivity(boolean hasConnectivity) {
        logger.debug("Connectivity: {}", hasConnectivity);
    }

    /** Each location is stored as it is added, so nothing is left to finish. */
    public void shutdown() {
    }

    public interface PostLocationTaskListener {
        void onHttpAuthorizationUpdates();
        void onSyncRequested();
        void onRequestedAbortUpdates();
    }
}
