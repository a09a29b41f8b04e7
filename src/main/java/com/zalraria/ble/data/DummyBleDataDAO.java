package com.zalraria.ble.data;

/**
 * Stores nothing. Reads return empty results and writes return 0. FileSystemBleDataDAO.create
 * falls back to this when the file cannot be opened.
 */
public class DummyBleDataDAO implements BleDataDAO {

    @Override
    public StringBuilder getSamplesAsCsv() {
        return new StringBuilder();
    }

    @Override
    public void deleteAllSamples() {

    }

    @Override
    public void deleteSampleById(long sampleId) {

    }

    @Override
    public BackgroundBleDataSample[] getAllSamples() {
        return new BackgroundBleDataSample[0];
    }

    @Override
    public BackgroundBleDataSample[] getValidSamples() {
        return new BackgroundBleDataSample[0];
    }

    /**
     * Add a single sample
     * @param sample
     * @return
     */
    @Override
    public long persistSample(BackgroundBleDataSample sample) {
        return 0;
    }

    @Override
    public long persistSample(BackgroundBleDataSample sample, int maxCount) {
        return 0;
    }

    /**
     * Add a collection of samples to the database
     * @param samples
     * @return
     */
    @Override
    public long persistSamples(BackgroundBleDataSample[] samples) {
        return 0;
    }

    /**
     * Add a collection of samples to the database
     * @param samples
     * @param maxCount
     * @return
     */
    @Override
    public long persistSamples(BackgroundBleDataSample[] samples, int maxCount) {
        return 0;
    }
}
