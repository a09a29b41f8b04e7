package com.zalraria.gaitdetector;

/**
 * One three-axis sensor reading stamped with a time in ms. magnitude is the vector's length.
 */
public class SensorSample {

    public final double x;
    public final double y;
    public final double z;
    public final double magnitude;
    public final long time;

    public SensorSample(double x, double y, double z, long time) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.magnitude = Math.sqrt(x * x + y * y + z * z);
        this.time = time;
    }

    /**
     * A sample stays in the buffer while it is not older than the cutoff time.
     */
    public boolean withinBuffer(long cutoff) {
        return this.time >= cutoff;
    }

    /**
     * prop is one of "x", "y", "z" or "magnitude".
     */
    public double getProp(String prop) {
        switch (prop) {
            case "x":
                return this.x;
            case "y":
                return this.y;
            case "z":
                return this.z;
            case "magnitude":
                return this.magnitude;
            default:
                throw new IllegalArgumentException("Unknown sample property: " + prop);
        }
    }
}
