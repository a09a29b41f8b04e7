package com.zalraria.motion;

import android.content.Context;

import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.zalraria.worker.Config;

public class DisabledMotionProvider extends AbstractMotionProvider {
    private boolean isStarted = false;

    public DisabledMotionProvider(Context context) {
        super(context);
        PROVIDER_ID = Config.MOTION_DISABLED;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.debug("Creating DisabledMotionProvider");

    }

    @Override
    public void onStart() {
        if (isStarted) { return; }

        isStarted = true;
    }

    @Override
    public Promise<Void> promisedStop() {
        // Resolves at once, since there is nothing to release.
        onStop();
        return Promises.value(null);
    }

    @Override
    public void onStop() {
        if (!isStarted) { return; }
        isStarted = false;
    }

    @Override
    public void onConfigure(Config config) {
        // Only stores the config, because nothing is sampled and no restart is needed.
        mConfig = config;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onDestroy() {
        logger.debug("Destroying DisabledMotionProvider");

        onStop();

        super.onDestroy();
    }
}
