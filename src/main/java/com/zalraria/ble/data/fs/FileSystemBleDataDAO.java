package com.zalraria.ble.data.fs;

import android.content.Context;

import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BleDataDAO;
import com.zalraria.ble.data.DummyBleDataDAO;
import com.marianhello.logging.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * CSV based storage
 */
public class FileSystemBleDataDAO implements BleDataDAO
{
    private Logger logger;

    /**
     * Derived from the file length at startup rather than by counting lines. The persist methods
     * keep it in step afterwards.
     */
    private int recordCount = 0;

    private static byte newLine = (byte)'\n';

    private File file;
    private Context context;

    /**
     * Create if doesn't already exist.
     *
     * @param context
     */
    public FileSystemBleDataDAO(Context context) throws IOException
    {
        logger = LoggerManager.getLogger(FileSystemBleDataDAO.class);

        logger.debug("Creating FileSystemBleDataDAO");

        this.context = context;

        file = new File(this.context.getFilesDir() + File.separator + "BleDataDAO.temp.csv");

        if (file.exists() == false)
        {
            logger.debug("Created file {} {}", file.createNewFile(), file.getAbsoluteFile());
        }
        else
        {
            // Counts 23 bytes per record, including the newline, so a 230-byte file gives 10.
            // Lines of another length make this count and the maxCount limits inexact.
            this.recordCount = ((int)file.length()) / 23;

            logger.debug("Loaded file {} {}", file.length(), recordCount);
        }
    }

    /**
     * Callers always get a DAO. If the file cannot be created, the DAO they get keeps no data.
     */
    public static BleDataDAO create(Context context)
    {
        BleDataDAO dataDao = null;

        try
        {
            dataDao = new FileSystemBleDataDAO(context);
        }
        catch (IOException e)
        {
            dataDao = new DummyBleDataDAO();
        }

        return dataDao;
    }

    /**
     * Get ALL samples (valid and invalid)
     * Good for debugging - to show all data downloaded, plus a handy inventory of how many
     * valid/invalid samples our algorithm is getting
     * @return
     */
    @Override
    public BackgroundBleDataSample[] getAllSamples()
    {
        int bytesRead = 0;

        // The whole file is read into a single buffer.
        int bufferSize = (int)file.length();

        logger.debug("Reading {} bytes of samples", bufferSize);

        byte[] sampleBytes = new byte[bufferSize];

        try (FileInputStream fis = new FileInputStream(file))
        {
            bytesRead = fis.read(sampleBytes);
        }
        catch(IOException e)
        {
            logger.debug("getAllSamples {}", e.getMessage());
            e.printStackTrace();
        }

        // An empty file and a failed read both give an empty array.
        if (bytesRead <= 0)
        {
            return new BackgroundBleDataSample[0];
        }
        else
        {
            // Decoded with the platform default charset, the same one getBytes uses when writing.
            String samplesCsv = new String(sampleBytes);

            return BackgroundBleDataSample.fromCSV(samplesCsv);
        }
    }

    /**
     * Returns all stored samples, as the file keeps no validity flag.
     * @return
     */
    @Override
    public BackgroundBleDataSample[] getValidSamples()
    {
        return getAllSamples();
    }

    /**
     * Returns an empty builder; the samples are already stored as CSV.
     * @return
     */
    @Override
    public StringBuilder getSamplesAsCsv()
    {
        return new StringBuilder();
    }

    @Override
    public long persistSample(BackgroundBleDataSample sample)
    {
        long rval = -1;
        try (FileOutputStream fos = new FileOutputStream(file, true))
        {
            fos.write(sample.toCSV().getBytes());
            fos.write(newLine);
            // The count rises only after both writes succeed. On IOException it is unchanged and
            // -1 is returned.
            rval = ++this.recordCount;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        return rval;
    }

    @Override
    public long persistSample(BackgroundBleDataSample sample, int maxCount)
    {
        // At the limit, new samples are dropped and old ones kept. The current count is returned
        // instead of a new one.
        if (this.recordCount >= maxCount)
        {
            return this.recordCount;
        }

        return persistSample(sample);
    }

    /**
     * Add a collection of samples to the end of the file
     * @param samples
     * @return
     */
    @Override
    public long persistSamples(BackgroundBleDataSample[] samples)
    {
        long rval = -1;
        try (FileOutputStream fos = new FileOutputStream(file, true))
        {
            logger.debug("persistSamples persisting {} samples", samples.length);

            for (BackgroundBleDataSample s : samples)
            {
                fos.write(s.toCSV().getBytes());
                fos.write(newLine);
            }

            fos.flush();

            // The count grows by the array length only when every write succeeded. Otherwise -1 is
            // returned.
            rval = this.recordCount += samples.length;
        }
        catch(IOException e)
        {
            logger.debug("persistSamples {}", e.getMessage());
            e.printStackTrace();
        }

        return rval;
    }

    @Override
    public long persistSamples(BackgroundBleDataSample[] samples, int maxCount)
    {
        // if current count is bigger than max, then return

        if (this.recordCount >= maxCount)
        {
            return this.recordCount;
        }

        // if new samples count goes over max, then reduce the samples array by the difference

        if (samples.length > (maxCount - this.recordCount))
        {
            // Keeps the leading samples that fit. With maxCount 100 and 95 stored, only the first
            // 5 are written.
            return persistSamples(Arrays.copyOf(samples, maxCount - this.recordCount));
        }

        return persistSamples(samples);
    }

    /**
     * No-op, because the file keeps no per-record id or validity flag.
     */
    @Override
    public void deleteSampleById(long sampleId)
    {
    }

    /**
     * Truly delete all samples from the file
     */
    @Override
    public void deleteAllSamples()
    {
        // Opening without append truncates the file. The empty write adds nothing.
        try (FileOutputStream fos = new FileOutputStream(file, false))
        {
            logger.debug("deleteAllSamples deleting");
            fos.write("".getBytes());
            this.recordCount = 0;

        }
        catch(IOException e)
        {
            logger.debug("deleteAllSamples {}", e.getMessage());
            e.printStackTrace();
        }
    }
}
