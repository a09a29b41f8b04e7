package com.zalraria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zalraria.horsetrainer.MainActivity;
import com.zalraria.worker.DataCollectorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts around the app under Robolectric: Android's (launching MainActivity, creating
 * DataCollectorService when it is bound or started, delivering its start commands, ending it when
 * it is unbound and stopped) and JS's (calling the module and recording its events).
 */
public class AppHost {
    public static final String MODULE = "IPOSBackgroundWorker";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> activity;
    public final ReactApplicationContext react;
    /** Each event as {name, data}, in the order emitted. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    private ServiceController<DataCollectorService> service;
    private boolean bound;
    private boolean used;
    private int bindIntentsSeen;

    public AppHost() {
        resetStatics();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        prepareService();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        react = activity.get().getReactApplicationContext();
        react.addJSEventListener((name, data) -> events.add(new Object[] {name, data}));
        pump();
    }

    public DataCollectorService service() {
        return service.get();
    }

    /** A call from JS; the value only for a blocking synchronous method. */
    public Object call(String method, Object... args) {
        return react.callNativeMethod(MODULE, method, args);
    }

    /** Calls a method whose last two arguments are its success and error callbacks, and waits for the answer. */
    public Reply callAndWait(String method, Object... args) {
        Reply reply = new Reply();
        Object[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = reply.success;
        all[args.length + 1] = reply.error;
        call(method, all);
        pumpUntil(() -> reply.answered, 10000);
        return reply;
    }

    public List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                data.add(event[1]);
            }
        }
        return data;
    }

    public void pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the given time pass while the app runs. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        pumpUntil(() -> System.currentTimeMillis() >= end, millis + 10000);
    }

    /** One turn of Android's work: the service's life, then the main looper's due messages. */
    public void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean bound = !shadowApp.getBoundServiceConnections().isEmpty();
        if (bound != this.bound) {
            if (bound) {
                service.bind();
            } else {
                service.unbind();
            }
            this.bound = bound;
            used = true;
        }
        // Robolectric lists each bind's intent among the started services too: those are skipped.
        int binds = shadowApp.getBoundServiceConnections().size() + shadowApp.getUnboundServiceConnections().size();
        for (Intent started = shadowApp.getNextStartedService(); started != null; started = shadowApp.getNextStartedService()) {
            if (bindIntentsSeen < binds) {
                bindIntentsSeen++;
                continue;
            }
            service.withIntent(started).startCommand(0, 0);
            used = true;
        }
        if (used && !bound && (shadowOf(service.get()).isStoppedBySelf() || !DataCollectorService.isStarted())) {
            service.destroy();
            prepareService();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric keeps statics between tests: each host starts from a new process' state. */
    private static void resetStatics() {
        try {
            TestDatabase.reset();
            Field status = DataCollectorService.class.getDeclaredField("sServiceStatus");
            status.setAccessible(true);
            status.set(null, DataCollectorService.SERVICE_STOPPED);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The service is created ahead, so that it exists when a bind connects; it is bound, started and ended as Android would. */
    private void prepareService() {
        service = Robolectric.buildService(DataCollectorService.class).create();
        used = false;
        try {
            Field binder = DataCollectorService.class.getDeclaredField("mBinder");
            binder.setAccessible(true);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, DataCollectorService.class), (IBinder) binder.get(service.get()));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The answer of a method's success and error callbacks. */
    public static class Reply {
        public volatile boolean answered;
        public volatile boolean ok;
        public volatile Object[] values;

        public final Callback success = args -> answer(true, args);
        public final Callback error = args -> answer(false, args);

        private void answer(boolean ok, Object[] args) {
            this.ok = ok;
            this.values = args;
            this.answered = true;
        }

        public Object value() {
            return values.length > 0 ? values[0] : null;
        }
    }
}
