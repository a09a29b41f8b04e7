/*
 * Converts a motion sample into a bridge map with its time, x, y and z values and its provider
 * name. toWriteableMapWithId builds the same map and adds "id" only when the motion has a stored
 * id.
 */
package com.zalraria.react.data;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.zalraria.motion.data.BackgroundMotion;
import com.marianhello.utils.Convert;

public class MotionMapper {
    public static WritableMap toWriteableMap(BackgroundMotion motion) {
        WritableMap map = Arguments.createMap();
        // The long time is written as a double, which is exact up to 2^53.
        map.putDouble("time", new Long(motion.getTime()).doubleValue());
        map.putDouble("x", motion.getX());
        map.putDouble("y", motion.getY());
        map.putDouble("z", motion.getZ());
        map.putString("provider", motion.getProvider());
        return map;
    }

    public static WritableMap toWriteableMapWithId(BackgroundMotion motion) {
        WritableMap map = toWriteableMap(motion);
        Long motionId = motion.getMotionId();
        if (motionId != null) { map.putInt("id", Convert.safeLongToInt(motionId)); }
        return map;
    }
}
