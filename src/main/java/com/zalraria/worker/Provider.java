package com.zalraria.worker;

import com.github.jparkie.promise.Promise;

/**
 * Lifecycle contract for providers: one-off onCreate, onConfigure for each new Config, start and
 * stop, commands, and a final onDestroy.
 */
public interface Provider {
    /**
     * Command id passed to onCommand as commandId. The value argument carries the modifier.
     */
    int CMD_SWITCH_MODE = 1;

    /**
     * Starts the Provider
     */
    void onStart();

    /**
     * Stops the Provider and any running threads
     */
    void onStop();

    /**
     * Returns a Promise that is completed when the Provider has stopped.
     *
     * @return Promise containing result of stopping
     */
    Promise<Void> promisedStop();

    /**
     * Whether the provider has been started but not stopped
     */
    boolean isStarted();

    /**
     * Method is called with new Config.
     *
     * @param config
     */
    void onConfigure(Config config);

    /**
     * One-off initialization of the Provider
     */
    void onCreate();

    /**
     * Process commands for the Provider
     *
     * @param commandId Id of the command
     * @param value     Modifier value for the command
     */
    void onCommand(int commandId, int value);

    /**
     * Final method called before the Provider is destroyed to cleanup resources
     */
    void onDestroy();
}
