/*
 * Replacement for the location library's activity provider (written from this project's callers):
 * reports fixes and, on each change, the activity. Google's activity recognition can't be had, so a
 * plain stand-in tells STILL or a moving type from the fixes' speed (or, lacking one, from the
 * distance to the previous fix). With stopOnStillActivity, fixes pause while still: none is
 * reported and they come only every activitiesInterval, to notice moving again.
 */
package com.marianhello.bgloc.provider;

import android.content.Context;
import android.location.Location;

import com.marianhello.bgloc.data.BackgroundActivity;
import com.zalraria.worker.Config;

public class ActivityLocationProvider extends AbstractLocationProvider {

    /** Upper speeds in m/s of STILL, WALKING and RUNNING; above them, IN_VEHICLE. */
    static final float STILL_SPEED = 0.5f;
    static final float WALKING_SPEED = 2.5f;
    static final float RUNNING_SPEED = 7f;

    private Location lastFix;
    private BackgroundActivity lastActivity;
    private boolean paused;

    public ActivityLocationProvider(Context context) {
        super(context);
        PROVIDER_ID = Config.LOCATION_ACTIVITY_PROVIDER;
    }

    @Override
    protected float getMinUpdateDistance() {
        return 0;
    }

    @Override
    public void onStart() {
        lastFix = null;
        lastActivity = null;
        paused = false;
        super.onStart();
    }

    @Override
    public void onLocationChanged(Location location) {
        BackgroundActivity activity = detectActivity(location);
        lastFix = location;
        if (activity != null && (lastActivity == null || lastActivity.getType() != activity.getType())) {
            lastActivity = activity;
            handleActivity(activity);
            boolean still = activity.getType() == BackgroundActivity.STILL;
            if (Boolean.TRUE.equals(mConfig.getStopOnStillActivity()) && still != paused) {
                paused = still;
                requestUpdates(paused ? mConfig.getActivitiesInterval() : mConfig.getInterval());
            }
        }
        if (!paused) {
            handleLocation(location);
        }
    }

    /** Null when the speed can't be told: no speed in the fix and no earlier fix. */
    private BackgroundActivity detectActivity(Location location) {
        float speed;
        int confidence;
        if (location.hasSpeed()) {
            speed = location.getSpeed();
            confidence = 100;
        } else if (lastFix != null && location.getTime() > lastFix.getTime()) {
            speed = location.distanceTo(lastFix) * 1000f / (location.getTime() - lastFix.getTime());
            confidence = 50;
        } else {
            return null;
        }
        int type = speed < STILL_SPEED ? BackgroundActivity.STILL
                : speed < WALKING_SPEED ? BackgroundActivity.WALKING
                : speed < RUNNING_SPEED ? BackgroundActivity.RUNNING
                : BackgroundActivity.IN_VEHICLE;
        return new BackgroundActivity(confidence, type);
    }
}
