/*
 * pushData drives the whole flow. It reads the cache file if one exists; otherwise it builds CSV
 * or JSON text from the matching DAO and writes it to the cache. It then sends the text with
 * attemptTransfer. The result map reports the cache path and whether the upload succeeded.
 * Unsupported types, bad URLs and invalid methods surface as PluginException, while network or
 * server failures only yield the "SAVED" status.
 */
package com.zalraria.react.data;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.zalraria.react.PluginException;
import com.zalraria.worker.data.DAOFactory;
import com.marianhello.logging.LoggerManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Exports stored data as CSV or JSON, keeps a copy in one cache file per type and URL, and tries
 * to upload it.
 */
public class DataTransfer {
    private Context mContext;
    private Logger logger;
    private String cachePath;

    public DataTransfer(Context context) {
        super();
        mContext = context;
        logger = LoggerManager.getLogger(DataTransfer.class);

        // The cache directory lives under the app's private files directory, and mkdir creates
        // only this one level.
        cachePath = this.mContext.getFilesDir() + File.separator + "DataTransferCache";
        File cachePathObj = new File(cachePath);
        if (!cachePathObj.exists()) { cachePathObj.mkdir(); }
    }

    public WritableMap pushData(String type, String url, String method, HashMap<String,String> headers) throws PluginException {
        // An existing cache file takes precedence, so repeated calls for the same type and URL
        // resend the cached content and do not read fresh data.
        StringBuilder data = fetchDataFromCache(type, url);

        // If we fail to retrieve from the cache then fetch data from persistence
        if (data == null) {
            // The URL suffix picks the format: a URL ending in ".json", in any letter case,
            // selects JSON and anything else selects CSV. An unsupported type throws before
            // anything is written to the cache.
            data = (url.toLowerCase().endsWith(".json") ? fetchJsonData(type) : fetchCsvData(type));
            writeDataToCache(type, url, data);
        }

        // Set the local path of the cached data
        WritableMap result = Arguments.createMap();
        // The path is reported even after a successful upload, because the cache file is kept in
        // both cases.
        result.putString("localPath",dataPath(type, url));

        // Try to upload the data to the given URL; otherwise it stays saved locally
        if (attemptTransfer(url,method,headers,data)) {
            result.putString("status", "UPLOADED");
        } else {
            result.putString("status", "SAVED");
        }

        return result;
    }

    private String getCacheFileName(String type, String url) {
        // Every character other than letters, digits, '-', '.' and '_' becomes '_', so the name is
        // a single path segment; for example, type "motion" with URL "a:b/c.json" gives
        // "motion_a_b_c.json". Different URLs can therefore map to the same file.
        return (type + "_" + url).replaceAll("[^A-Za-z0-9\\-\\._]", "_");
    }

    private String dataPath(String type, String url) {
        String cacheFileName = getCacheFileName(type, url);
        return cachePath + File.separator + cacheFileName;
    }

    private StringBuilder fetchDataFromCache(String type, String url) {
        String cacheFilePath = dataPath(type, url);
        File cacheFile = new File(cacheFilePath);
        if (!cacheFile.exists()) { return null; }

        StringBuilder result = new StringBuilder();
        String line;

        try(BufferedReader br = new BufferedReader(new FileReader(cacheFile))) {
            // readLine strips line terminators and "\n" is added back, so CRLF content returns
            // with LF endings and always ends with a newline. An empty file yields empty, non-null
            // data, which is resent as it is.
            while ((line = br.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
        } catch (IOException e) { return null; }

        return result;
    }

    private void writeDataToCache(String type, String url, StringBuilder data) {
        String cacheFileName = getCacheFileName(type, url);
        File cacheFile = new File(cachePath + File.separator + cacheFileName);

        // The old file is deleted first. A failed write deletes the partial file, so the cache may
        // end up missing but never truncated.
        if (cacheFile.exists()) { cacheFile.delete(); }
        try(BufferedWriter bw = new BufferedWriter(new FileWriter(cacheFile))) {
            bw.write(data.toString());
        } catch (IOException e) { cacheFile.delete(); }
    }

    private StringBuilder fetchCsvData(String type) throws PluginException {
        StringBuilder data;

        // Each supported type maps to one DAO's CSV export; any other type throws a
        // PluginException with code 0.
        switch (type) {
            case "motion":
                data = DAOFactory.createMotionDAO(mContext).getMotionsAsCsv(); break;
            case "force_raw":
                data = DAOFactory.createBleDataDAO(mContext).getSamplesAsCsv(); break;
            case "force_processed":
                data = DAOFactory.createBleProcessedDataDAO(mContext).getSamplesAsCsv(); break;
            case "location":
                data = DAOFactory.createLocationDAO(mContext).getLocationsAsCsv(); break;
            default:
                throw new PluginException("Unsupported csv type" + type, 0);

        }
        return data;
    }

    private StringBuilder fetchJsonData(String type) throws PluginException {
        StringBuilder data;
        // Only "force_processed" has a JSON export, so any other type paired with a ".json" URL
        // fails.
        switch (type) {
            case "force_processed":
                data = DAOFactory.createBleProcessedDataDAO(mContext).getSamplesAsJSON(); break;
            default:
                throw new PluginException("Unsupported json type" + type, 0);
        }
        return data;
    }

    private boolean attemptTransfer(String url, String method, HashMap<String,String> headers, StringBuilder data) throws PluginException {
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The connect and read timeouts are each capped at 60 seconds.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            // setRequestMethod throws ProtocolException for a method HttpURLConnection does not
            // support, and that is reported as "Invalid Method".
            conn.setRequestMethod(method);
            // A null header map sends the request with default headers only.
            if (headers != null)
                for (Map.Entry<String, String> header: headers.entrySet()) { conn.setRequestProperty(header.getKey(), header.getValue()); }

            // The data is written as text in the platform default charset.
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(data.toString());
            out.close();

            // Drain the response
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            while (rd.readLine() != null) { }

            rd.close();

            return true;
        } catch (MalformedURLException e) {
            throw new PluginException("Invalid URL", 0);
        } catch (ProtocolException e) {
            throw new PluginException("Invalid Method", 0);
        } catch (IOException e) {
            // Network and server failures are logged and return false, which leaves the data only
            // in the cache.
            logger.info("Data transfer failed: {}", e.getMessage());
            return false;
        } finally {
            // disconnect runs on every path, including the ones that rethrow as PluginException.
            if (conn != null) { conn.disconnect(); }
        }
    }
}
