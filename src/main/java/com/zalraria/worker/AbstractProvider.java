/*
 * Base for providers: it keeps the Android context, config, logger, id and delegate that
 * subclasses share. Its lifecycle hooks do nothing except onConfigure, which stores the config,
 * and its receiver helpers pass straight to the context.
 */
package com.zalraria.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;

public class AbstractProvider {

    protected Context mContext;

    protected Config mConfig;
    protected Logger logger;
    protected Integer PROVIDER_ID;

    protected Provider mDelegate;

    public AbstractProvider(Context context) {
        mContext = context;
    }

    /**
     * Method is called with new Config.
     * Default implementation is provided, but can be overridden to support reconfiguration
     * @param config
     */
    public void onConfigure(Config config) {
        mConfig = config;
    };

    public void onCreate() {}

    public void onCommand(int command, int arg) {}

    public void onDestroy() {}

    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Returns what Context.registerReceiver returns: the first sticky broadcast that matches
        // the filter, or null if there is none.
        return mContext.registerReceiver(receiver, filter);
    }

    protected void unregisterReceiver(BroadcastReceiver receiver) {
        mContext.unregisterReceiver(receiver);
    }
}
