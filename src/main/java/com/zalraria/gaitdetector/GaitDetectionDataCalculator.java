/*
 * Turns one property of a list of sensor samples into statistics. Raw values and their timestamps
 * are read once from the samples. A cubic spline through them is then resampled onto a fixed grid
 * of evenly spaced times. Every statistic works on that resampled array and is cached on first
 * request. Getters that share work fill each other's caches: getEnergy also sets rootMeanSquare,
 * and getDominantFrequency also fills the spectrum table.
 */
package com.zalraria.gaitdetector;

import java.util.ArrayList;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.stat.descriptive.moment.Kurtosis;
import org.apache.commons.math3.stat.descriptive.moment.Skewness;
import org.apache.commons.math3.stat.descriptive.moment.Variance;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class GaitDetectionDataCalculator {

    /**
     * Shared by every instance; their evaluate calls take the data as an argument.
     */
    private static Skewness skewnessCalculator = new Skewness();
    private static Kurtosis kurtosisCalculator = new Kurtosis();
    private static Variance varianceCalculator = new Variance();
    private static Percentile percentileCalculator = new Percentile();
    private static FastFourierTransformer fastFourierTransformer = new FastFourierTransformer(DftNormalization.STANDARD);

    private double[] rawValues = null;
    private double[] rawTimestamps = null;
    private double[] timestamps = null;
    private double[] values = null;

    /**
     * A null cache field means the statistic has not been computed yet.
     */
    private Double mean = null;
    private Double energy = null;
    private Double rootMeanSquare = null;
    private Double skewness = null;
    private Double kurtosis = null;
    private Double variance = null;
    private Double dominantFrequency = null;
    private double[][] fftFrequency = null;

    private Double percentile25 = null;
    private Double percentile50 = null;
    private Double percentile75 = null;

    private ArrayList<SensorSample> buffer;
    private String prop;

    public GaitDetectionDataCalculator(ArrayList<SensorSample> buffer, String prop) {
        this.buffer = buffer;
        this.prop = prop;
    }

    public double[] getRawValues() {
        if (this.rawValues != null) {
            return this.rawValues;
        }
        this.rawTimestamps = new double[this.buffer.size()];
        this.rawValues = new double[this.buffer.size()];
        for (int i = 0; i < this.buffer.size(); i++) {
            SensorSample sample = this.buffer.get(i);
            // prop selects the component; the strings passed in are "x", "y", "z" and "magnitude".
            this.rawValues[i] = sample.getProp(prop);
            this.rawTimestamps[i] = sample.time;
        }
        return this.rawValues;
    }

    public double[] getRawTimestamps() {
        if (this.rawTimestamps != null) {
            return this.rawTimestamps;
        }
        this.getRawValues();
        return this.rawTimestamps;
    }

    public double[] getValues() {
        // Cached?
        if (this.values != null) {
            return this.values;
        }

        // Interpolate
        SplineInterpolator spl = new SplineInterpolator();
        // The library rejects fewer than three points or timestamps that are not strictly
        // increasing by throwing, so the samples must arrive in time order with distinct times.
        PolynomialSplineFunction pfn = spl.interpolate(this.getRawTimestamps(), this.getRawValues());

        // The knots are the raw timestamps, so the first and last bound the range the spline
        // covers.
        double[] knots = pfn.getKnots();

        // Create the target values at x
        this.timestamps = new double[GaitDetectionParams.targetSampleCount];
        // With a 2560 ms window and 50 Hz this is 2560 / 20 = 128 points, always this many
        // regardless of how many raw samples exist.
        this.values = new double[GaitDetectionParams.targetSampleCount];
        for (int i = 0; i < this.values.length; i++) {
            // Example: a first sample at 1000 ms gives grid times 1000, 1020, 1040 and so on up to
            // 3540.
            double time = knots[0] + (i * GaitDetectionParams.targetSampleInterval);
            this.timestamps[i] = time;
            // The spline cannot be evaluated past its last knot, so grid points after the last
            // sample are filled with zeros instead.
            if (time > knots[knots.length - 1]) { // Don't let time go outside the available time
                this.values[i] = 0;
            } else {
                this.values[i] = pfn.value(time);
            }
        }

        // Results
        return this.values;
    }

    public double[] getTimestamps() {
        if (this.timestamps != null) {
            return this.timestamps;
        }
        this.getValues();
        return this.timestamps;
    }

    public double getMean() {
        if (this.mean != null) {
            return this.mean;
        }
        double[] values = this.getValues();
        // Divides by the 128 grid points, so any zero padding pulls the mean toward zero.
        this.mean = smile.math.Math.sum(values) / values.length;
        return this.mean;
    }

    public double getEnergy() {
        if (this.energy != null) {
            return this.energy;
        }
        double[] values = this.getValues();

        this.energy = 0.0;
        double squared = 0.0;
        for (double d : values) {
            // Energy is the sum of squared values.
            this.energy += Math.pow(Math.abs(d), 2);
            squared += Math.pow(d, 2);
        }

        // Root of the same sum, not divided by the count: values 3 and 4 give energy 25 and
        // rootMeanSquare 5.
        this.rootMeanSquare = Math.sqrt(squared);

        return this.energy;
    }

    public double getRootMeanSquare() {
        if (this.rootMeanSquare != null) {
            return this.rootMeanSquare;
        }
        // getEnergy fills rootMeanSquare as a side effect.
        this.getEnergy();
        return this.rootMeanSquare;
    }

    public double getSkewness() {
        if (this.skewness != null) {
            return this.skewness;
        }
        this.skewness = skewnessCalculator.evaluate(this.getValues());
        return this.skewness;
    }

    public double getKurtosis() {
        if (this.kurtosis != null) {
            return this.kurtosis;
        }
        this.kurtosis = kurtosisCalculator.evaluate(this.getValues());
        return this.kurtosis;
    }

    public double getVariance() {
        if (this.variance != null) {
            return this.variance;
        }
        this.variance = varianceCalculator.evaluate(this.getValues());
        return this.variance;
    }

    public double getDominantFrequency() {
        if (this.dominantFrequency != null) {
            return this.dominantFrequency;
        }

        double[] values = this.getValues();

        // The transform only accepts lengths that are a power of two; 128 is one, but a change to
        // the window or rate that breaks this makes it throw.
        Complex[] complex = fastFourierTransformer.transform(values, TransformType.FORWARD);

        double[] magnitude = new double[complex.length];

        for (int i = 0; i < complex.length; i++) {
            double real = complex[i].getReal();
            double imaginary = complex[i].getImaginary();
            magnitude[i] = Math.sqrt(real * real + imaginary * imaginary);
        }

        // Only the first half of the bins is kept, covering 0 up to just below half the sampling
        // rate.
        int count = (magnitude.length / 2);

        // Output array
        this.fftFrequency = new double[count][];

        // Calc per freq
        double largest = 0.0;
        double frequency = 0.0;
        for (int i = 0; i < count; i++) {
            // Bin i is i * 50 / 128 Hz: bin 1 is about 0.39 Hz and bin 63 about 24.6 Hz.
            double sampleFreq = (i * GaitDetectionParams.targetHertz) / ((double) magnitude.length);
            double sampleMag = magnitude[i];

            // Bin 0 is the constant offset and is skipped; the strict comparison keeps the lower
            // frequency on ties, and frequency stays 0 if no later bin has magnitude above 0.
            if ((i > 0) && (sampleMag > largest)) { // skip 0!
                largest = sampleMag;
                frequency = sampleFreq;
            }

            // Each row is a frequency in Hz paired with its magnitude.
            this.fftFrequency[i] = new double[] {sampleFreq, sampleMag};
        }

        this.dominantFrequency = frequency;
        return this.dominantFrequency;
    }

    public double[][] getFFTFrequency() {
        if (this.fftFrequency != null) {
            return this.fftFrequency;
        }
        this.getDominantFrequency();
        return this.fftFrequency;
    }

    public Double getPercentile25() {
        if (this.percentile25 != null) {
            return this.percentile25;
        }

        double[] values = this.getValues();
        this.percentile25 = percentileCalculator.evaluate(values, 25);

        return this.percentile25;
    }

    public Double getPercentile50() {
        if (this.percentile50 != null) {
            return this.percentile50;
        }

        double[] values = this.getValues();
        this.percentile50 = percentileCalculator.evaluate(values, 50);

        return this.percentile50;
    }

    public Double getPercentile75() {
        if (this.percentile75 != null) {
            return this.percentile75;
        }

        double[] values = this.getValues();
        this.percentile75 = percentileCalculator.evaluate(values, 75);

        return this.percentile75;
    }

    public double[][] asPairOverTime(double[] values) {
        return asPairOverTime(this.getTimestamps(), values);
    }

    /**
     * Each row pairs timestamps[i] with values[i]; timestamps must be at least as long as values.
     */
    public double[][] asPairOverTime(double[] timestamps, double[] values) {
        double[][] pairOverTime = new double[values.length][];

        for (int i = 0; i < values.length; i++) {
            pairOverTime[i] = new double[] {timestamps[i], values[i]};
        }

        return pairOverTime;
    }

}
