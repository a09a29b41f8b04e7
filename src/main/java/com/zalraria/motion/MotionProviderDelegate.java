/*
 * Callbacks a motion provider uses to report samples, gait changes and errors, and to get Android
 * system services.
 */
package com.zalraria.motion;

import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.react.PluginException;

public interface MotionProviderDelegate {
    void onMotion(BackgroundMotion motion);
    void onGaitMotion(BackgroundGaitMotion motion);
    void onError(PluginException error);
    Object getSystemService(String name);
}
