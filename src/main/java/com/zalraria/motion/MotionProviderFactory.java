package com.zalraria.motion;

import android.content.Context;

public class MotionProviderFactory {

    private Context mContext;

    public MotionProviderFactory(Context context) {
        mContext = context;
    }

    /**
     * Ids map to providers: 0 raw, 1 gait, -1 disabled. Any other id throws
     * IllegalArgumentException.
     */
    public MotionProvider getInstance(Integer id) {
        MotionProvider provider;

        switch (id) {
            case 0:
                provider = new RawMotionProvider(mContext);
                break;
            case 1:
                provider = new GaitMotionProvider(mContext);
                break;
            case -1:
                provider = new DisabledMotionProvider(mContext);
                break;
            default:
                throw new IllegalArgumentException("Provider not found");
        }

        return provider;
    }
}
