/*
 * Pairs a detected gait with the time it applies from; both are fixed at construction.
 */
package com.zalraria.gaitdetector;

public class ClassifiedGait {

    private long _time;
    private Gait _gait;

    public long getTime() {
        return this._time;
    }

    public Gait getGait() {
        return this._gait;
    }

    public ClassifiedGait(Gait gait, long time) {
        this._time = time;
        this._gait = gait;
    }

    /**
     * Possible classifications, including UNKNOWN for when no gait could be decided.
     */
    public enum Gait {
        UNKNOWN,
        STAND,
        WALK,
        TROT,
        CANTER
    }
}
