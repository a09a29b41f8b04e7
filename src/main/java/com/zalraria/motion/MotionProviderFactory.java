/*
 * Maps a provider id from Config to a provider built with the stored context. Each call builds a
 * fresh instance.
 */
package com.zalraria.motion;

import android.content.Context;

import com.zalraria.worker.Config;

public class MotionProviderFactory {

    private Context mContext;

    public MotionProviderFactory(Context context) {
        mContext = context;
    }

    public MotionProvider getInstance(Integer id) {
        MotionProvider provider;

        // Unboxing a null id throws NullPointerException, and any id other than the three
        // constants throws IllegalArgumentException.
        switch (id) {
            case Config.MOTION_RAW_PROVIDER:
                provider = new RawMotionProvider(mContext);
                break;
            case Config.MOTION_GAIT_PROVIDER:
                provider = new GaitMotionProvider(mContext);
                break;
            case Config.MOTION_DISABLED:
                provider = new DisabledMotionProvider(mContext);
                break;
            default:
                throw new IllegalArgumentException("Provider not found");
        }

        return provider;
    }
}
