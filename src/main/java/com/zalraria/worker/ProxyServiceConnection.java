/*
 * Wraps a caller's ServiceConnection, passes on connect and disconnect callbacks when a caller was
 * given, and releases a one-shot latch on the first connect so that other threads can wait on
 * mConnectedLatch.
 */
package com.zalraria.worker;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public class ProxyServiceConnection implements ServiceConnection {
    private ServiceConnection mCallerConnection;
    public final CountDownLatch mConnectedLatch = new CountDownLatch(1);

    ProxyServiceConnection(ServiceConnection connection) {
        mCallerConnection = connection;
    }

    public void onServiceConnected(ComponentName className,   IBinder service) {
        if (mCallerConnection != null) {
            mCallerConnection.onServiceConnected(className, service);
        }
        // The count is 1, so later reconnects leave the latch open, and a disconnect never resets
        // it.
        mConnectedLatch.countDown();
    }

    public void onServiceDisconnected(ComponentName className) {
        if (mCallerConnection != null) {
            mCallerConnection.onServiceDisconnected(className);
        }
    }
}
