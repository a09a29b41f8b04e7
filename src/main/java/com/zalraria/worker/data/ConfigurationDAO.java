/*
 * Contract for loading and saving the worker's Config, independent of the storage behind it.
 */
package com.zalraria.worker.data;

import com.zalraria.worker.Config;

import org.json.JSONException;

public interface ConfigurationDAO {
    public Config retrieveConfiguration() throws JSONException;
    public boolean persistConfiguration(Config config) throws NullPointerException;
}
