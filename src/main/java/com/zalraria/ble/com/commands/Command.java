/*
 * Wraps one BLE GATT operation as a cold Flowable: each subscription stores its emitter and runs
 * execute, and subclasses end the operation from execute or from the GATT callbacks they override.
 * A non-null emitter marks the command as running, so finish, error and cancel become no-ops once
 * it is cleared, and late callbacks are dropped. A delegate must be set before subscribing,
 * because subclasses read the GATT handle and context from it.
 */
package com.zalraria.ble.com.commands;

import android.bluetooth.BluetoothGattCallback;

import com.zalraria.ble.com.BleDeviceCommunicationDelegate;
import com.marianhello.logging.LoggerManager;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;

import org.slf4j.Logger;

public abstract class Command<T> extends BluetoothGattCallback {
    protected Logger logger = LoggerManager.getLogger(Command.class);

    protected FlowableEmitter<T> emitter;
    protected Flowable<T> flowable = Flowable.create(emitter -> {
        this.emitter = emitter;
        // Disposal, including the disposal that follows onComplete, clears the emitter so isActive
        // turns false.
        this.emitter.setCancellable(() -> this.emitter = null);
        this.execute();
    }, BackpressureStrategy.BUFFER);

    protected BleDeviceCommunicationDelegate delegate;

    protected boolean isActive() {
        return this.emitter != null;
    }

    public void cancel() {
        logger.trace("cancel {}", isActive());
        if (!isActive()) return;

        this.emitter.onComplete();
    }

    protected void execute() {
        this.logger.error("Not yet implemented");
        this.error(new CommandExecutionFailure("Not yet implemented"));
    }

    public void setDelegate(BleDeviceCommunicationDelegate delegate) {
        this.delegate = delegate;
    }

    public Flowable<T> getFlowable() {
        return flowable;
    }

    protected void error(Exception e) {
        logger.trace("error: {} {}", isActive(), e);
        if (!isActive()) return;

        this.emitter.tryOnError(e);
        this.emitter = null;
    }

    protected void finish(T result) {
        logger.trace("finish: {}", isActive());
        if (!isActive()) return;

        this.emitter.onNext(result);

        // onNext can lead a subscriber to cancel, which clears the emitter, so it is checked again
        // before completing.
        if (!isActive()) return;
        this.emitter.onComplete();
        this.emitter = null;
    }
}
