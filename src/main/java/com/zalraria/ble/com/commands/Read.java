/*
 * Has no execute of its own, so subscribing fails immediately with the base
 * CommandExecutionFailure.
 */
package com.zalraria.ble.com.commands;

import com.marianhello.logging.LoggerManager;

public class Read extends Command<Void> {
    public Read() {
        this.logger = LoggerManager.getLogger(Read.class);
    }

    // TODO: implement read
}
