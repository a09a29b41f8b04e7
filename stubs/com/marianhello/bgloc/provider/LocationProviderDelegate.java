/* Replacement for the location library's provider delegate (written from this project's callers): receives fixes, stationary locations, activities and errors. */
package com.marianhello.bgloc.provider;

import com.marianhello.bgloc.data.BackgroundActivity;
import com.marianhello.bgloc.data.BackgroundLocation;
import com.zalraria.react.PluginException;

public interface LocationProviderDelegate {
    void onLocation(BackgroundLocation location);
    void onStationary(BackgroundLocation location);
    void onActivity(BackgroundActivity activity);
    void onError(PluginException error);
}
