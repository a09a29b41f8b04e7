/*
 * A provider that also accepts the delegate that receives its motion output.
 */
package com.zalraria.motion;

import com.zalraria.worker.Provider;

public interface MotionProvider extends Provider {
    public void setDelegate(MotionProviderDelegate delegate);

}
