/*
 * Converts a gait motion sample into a bridge map holding its time as a double and its integer
 * gait value. toWriteableMapWithId adds the stored id only when one is present.
 */
package com.zalraria.react.data;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.marianhello.utils.Convert;

public class GaitMotionMapper {
    public static WritableMap toWriteableMap(BackgroundGaitMotion motion) {
        WritableMap map = Arguments.createMap();
        map.putDouble("time", new Long(motion.getTime()).doubleValue());
        map.putInt("gait", motion.getGait());
        return map;
    }

    public static WritableMap toWriteableMapWithId(BackgroundGaitMotion motion) {
        WritableMap map = toWriteableMap(motion);
        Long motionId = motion.getMotionId();
        // When there is no id, "id" is left out entirely rather than set to null.
        if (motionId != null) { map.putInt("id", Convert.safeLongToInt(motionId)); }
        return map;
    }
}
