/*
 * Checked exception that commands pass to their Flowable subscribers on failure.
 */
package com.zalraria.ble.com.commands;

public class CommandExecutionFailure extends Exception {
    public CommandExecutionFailure(String message) {
        super(message);
    }
}
