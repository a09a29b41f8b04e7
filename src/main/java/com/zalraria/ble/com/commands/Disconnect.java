/*
 * Closes the delegate's GATT handle and clears it, then completes with true at once without
 * waiting for any callback; with no handle it just completes.
 */
package com.zalraria.ble.com.commands;

import com.marianhello.logging.LoggerManager;

public class Disconnect extends Command<Boolean> {
    public Disconnect() {
        this.logger = LoggerManager.getLogger(Disconnect.class);
    }

    @Override
    public void execute() {
        logger.debug("execute");

        if (this.delegate.getDevice() != null) {
            this.delegate.getDevice().close();
            this.delegate.setDevice(null);
        }

        finish(true);
    }
}
