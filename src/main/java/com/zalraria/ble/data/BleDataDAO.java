/*
 * Declares storage for raw samples: persisting one or many, each with an optional
 * maxSamplesInDatabase argument, reading valid or all samples, deleting by id or entirely, and
 * exporting as CSV.
 */
package com.zalraria.ble.data;

public interface BleDataDAO {

    long persistSample(BackgroundBleDataSample sample);

    long persistSample(BackgroundBleDataSample sample, int maxSamplesInDatabase);

    long persistSamples(BackgroundBleDataSample[] samples);

    long persistSamples(BackgroundBleDataSample[] samples, int maxSamplesInDatabase);

    BackgroundBleDataSample[] getValidSamples();

    BackgroundBleDataSample[] getAllSamples();

    void deleteSampleById(long sampleId);

    void deleteAllSamples();

    StringBuilder getSamplesAsCsv();
}
