/*
 * Requests a connection priority on the delegate's GATT handle and resolves from the call's
 * boolean return, with no callback to wait for.
 */
package com.zalraria.ble.com.commands;

import com.marianhello.logging.LoggerManager;

public class SetConnectionPriority extends Command<Boolean> {
    private int priority;

    public SetConnectionPriority(int priority) {
        this.logger = LoggerManager.getLogger(SetConnectionPriority.class);

        this.priority = priority;
    }

    @Override
    public void execute() {
        logger.debug("execute");

        // Needs a handle in the delegate, since getDevice() is dereferenced directly.
        if (this.delegate.getDevice().requestConnectionPriority(this.priority)) {
            finish(true);
        } else {
            this.error(new CommandExecutionFailure("Set connection priority failed " + this.priority));
        }
    }
}
