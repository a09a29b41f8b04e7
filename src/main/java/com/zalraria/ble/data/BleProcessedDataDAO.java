package com.zalraria.ble.data;

/**
 * Storage for processed samples, which have a min, max and max-hold value for each side. Samples
 * marked invalid stay readable through getAllSamples.
 */
public interface BleProcessedDataDAO {

    /**
     * Get ALL samples (valid and invalid)
     * Good for debugging - to show all data downloaded, plus a handy inventory of how many
     * valid/invalid samples our algorithm is getting
     * @return
     */
    BackgroundBleProcessedDataSample[] getAllSamples();

    /**
     * Get only the VALID samples
     * These are for uploading to the server
     * @return
     */
    BackgroundBleProcessedDataSample[] getValidSamples();

    /**
     * Get the samples in CSV form
     * @return
     */
    StringBuilder getSamplesAsCsv();

    /**
     * Get the samples in JSON form
     * @return
     */
    StringBuilder getSamplesAsJSON();

    /**
     * Add a collection of samples to the database
     * @param samples
     * @return
     */
    long persistSamples(BackgroundBleProcessedDataSample[] samples);


    /**
     * Add a collection of samples to the database
     * @param samples
     * @param maxCount - discard old records if this count is reached.
     * @return
     */
    long persistSamples(BackgroundBleProcessedDataSample[] samples, int maxCount);

    /**
     * Add a single sample with no size limit.
     */
    long persistSample(BackgroundBleProcessedDataSample sample);

    /**
     * Add a single sample
     * @param sample
     * @param maxRows
     * @return
     */
    long persistSample(BackgroundBleProcessedDataSample sample, int maxRows);

    /**
     * Mark the sample as invalid
     * @param sampleId
     */
    void deleteSampleById(long sampleId);

    /**
     * Truly delete all samples from the database
     */
    void deleteAllSamples();
}
