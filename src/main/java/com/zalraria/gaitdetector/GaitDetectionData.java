/*
 * Wraps one accelerometer list and one gyro list in per-axis and magnitude calculators, then
 * assembles numeric feature vectors from their statistics. The calculators compute lazily and
 * cache, so building this object is cheap, and only the statistics some getter asks for are ever
 * computed. Statistics shared between vectors, such as accelZ skewness, are computed once.
 */
package com.zalraria.gaitdetector;

import java.util.ArrayList;

public class GaitDetectionData {

    /**
     * Labels for getFeatures, matching it index by index; changing the order or content of one
     * requires the same change in the other.
     */
    public static String[] featureColumns = {
            "Accelerometer M P75",
            "Gyro M P75",
            "Accelerometer Z Dominant Frequency",
            "Accelerometer Z Skewness",
            "Accelerometer Z P25",
            "Accelerometer Z Mean",
            "Accelerometer Z Kurtosis"
    };

    public GaitDetectionDataCalculator accelX;
    public GaitDetectionDataCalculator accelY;
    public GaitDetectionDataCalculator accelZ;
    public GaitDetectionDataCalculator accelMag;
    public GaitDetectionDataCalculator gyroX;
    public GaitDetectionDataCalculator gyroY;
    public GaitDetectionDataCalculator gyroZ;
    public GaitDetectionDataCalculator gyroMag;

    /**
     * The calculators keep references to these lists rather than copies and read them on first
     * computation, so changes to a list before then change the features.
     */
    public GaitDetectionData(ArrayList<SensorSample> accelerometerSamples, ArrayList<SensorSample> gyroSamples) {
        this.accelX = new GaitDetectionDataCalculator(accelerometerSamples, "x");
        this.accelY = new GaitDetectionDataCalculator(accelerometerSamples, "y");
        this.accelZ = new GaitDetectionDataCalculator(accelerometerSamples, "z");
        this.accelMag = new GaitDetectionDataCalculator(accelerometerSamples, "magnitude");
        this.gyroX = new GaitDetectionDataCalculator(gyroSamples, "x");
        this.gyroY = new GaitDetectionDataCalculator(gyroSamples, "y");
        this.gyroZ = new GaitDetectionDataCalculator(gyroSamples, "z");
        this.gyroMag = new GaitDetectionDataCalculator(gyroSamples, "magnitude");
    }

    /**
     * Seven values in the order of featureColumns; this is the vector passed to the decision tree
     * for prediction.
     */
    public double[] getFeatures() {
        return new double[] {
                this.accelMag.getPercentile75(),
                this.gyroMag.getPercentile75(),
                this.accelZ.getDominantFrequency(),
                this.accelZ.getSkewness(),
                this.accelZ.getPercentile25(),
                this.accelZ.getMean(),
                this.accelZ.getKurtosis()
        };
    }

    /**
     * Three-value vector taken from gyro magnitude and vertical acceleration.
     */
    public double[] getStandFeatures() {
        return new double[]{
                this.gyroMag.getRootMeanSquare(),
                this.accelZ.getEnergy(),
                this.gyroMag.getSkewness()
        };
    }

    /**
     * Three-value vector drawn only from the Z axis of the accelerometer.
     */
    public double[] getGaitFeatures() {
        return new double[]{
                this.accelZ.getRootMeanSquare(),
                this.accelZ.getDominantFrequency(),
                this.accelZ.getSkewness()
        };
    }

}
