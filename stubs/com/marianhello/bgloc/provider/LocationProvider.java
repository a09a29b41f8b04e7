/* Replacement for the location library's provider contract (written from this project's callers): the lifecycle that DataCollectorService drives, shaped like the project's MotionProvider. */
package com.marianhello.bgloc.provider;

import com.zalraria.worker.Config;

public interface LocationProvider {
    void setDelegate(LocationProviderDelegate delegate);
    void onCreate();
    void onConfigure(Config config);
    void onStart();
    void onStop();
    void onDestroy();
    boolean isStarted();
    void onCommand(int commandId, int value);
}
