/*
 * Runs one whole app session under Robolectric and prints each outcome instead of asserting it.
 * AppHost sets up the app and the JS bridge. call and callAndWait invoke module methods by name,
 * and the listener echoes every JS event. The session scans for two advertising BLE devices and
 * talks to one of them. It then configures and starts the service with raw location and motion
 * providers, feeds a GPS fix, reads the collected data, pushes motion data to a local HTTP server,
 * reads log entries and stops. runFor gives the running service time to act between steps.
 */
package com.zalraria.horsetrainer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;
import com.zalraria.AppHost;
import com.zalraria.worker.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import reins.device.ReinsDeviceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README: mvn -q test-compile exec:exec@start). Android's part:
 * MainActivity is launched and the service is run when bound or started. JS's part: a short
 * session calls the module's methods and prints each callback and event.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The permission is granted before the service is configured, so the session's location
        // work runs with fine location allowed.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.react.addJSEventListener((name, data) -> System.out.println("event " + name + " " + data));
        System.out.println("MainActivity started, splash shown: " + ShadowDialog.getLatestDialog().isShowing());

        // BLE: two reins sensors (stand-ins) advertise; JS scans, connects one and reads its firmware.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The two devices differ only in address. Only the left one is connected, so the right one
        // appears only in scan results.
        ReinsDeviceStandIn left = new ReinsDeviceStandIn("C0:FF:EE:00:00:01", 0, 5, new Date());
        ReinsDeviceStandIn right = new ReinsDeviceStandIn("C0:FF:EE:00:00:02", 0, 5, new Date());
        left.startAdvertising();
        right.startAdvertising();
        host.call("startScanBleDevices");
        // The scan gets 500 ms of main-looper time to report advertisements before it is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.call("stopScanBleDevices");
        // callAndWait returns the reply delivered to the method's callback, which print formats.
        // call, used for scanning and for isLe2MPhySupported, waits for no callback, and its
        // return value is printed directly.
        print("connectBleDevice", host.callAndWait("connectBleDevice", left.getAddress()));
        print("getBuildVersion", host.callAndWait("getBuildVersion", left.getAddress()));
        print("disconnectBleDevice", host.callAndWait("disconnectBleDevice", left.getAddress()));

        WritableMap options = Arguments.createMap();
        options.putInt("locationProvider", Config.LOCATION_RAW_PROVIDER);
        options.putInt("motionProvider", Config.MOTION_RAW_PROVIDER);
        // With BLE disabled here, the service session runs on location and motion only.
        options.putInt("bleProvider", Config.BLE_DISABLED);
        options.putString("notificationTitle", "Training session");
        print("configure", host.callAndWait("configure", options));
        print("getConfig", host.callAndWait("getConfig"));
        print("start", host.callAndWait("start"));
        print("checkStatus", host.callAndWait("checkStatus"));
        System.out.println("isLe2MPhySupported -> " + host.call("isLe2MPhySupported"));
        // The started service runs for half a second before the GPS fix arrives.
        host.runFor(500);

        // Android's part: the phone's GPS gets a fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation passes the fix to every listener registered with the shadow location
        // manager, as a real GPS update would.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        host.runFor(500);

        WritableMap what = Arguments.createMap();
        what.putBoolean("location", true);
        what.putBoolean("motion", true);
        // Location and motion data are requested together in one call.
        print("getCollectedData", host.callAndWait("getCollectedData", what));

        // Port 0 lets the system choose a free port, which the push URL reads back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println("server got " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ", " + body.length + " bytes");
            // A length of -1 sends status 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        WritableMap push = Arguments.createMap();
        push.putString("type", "motion");
        push.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/motions.csv");
        push.putString("method", "POST");
        print("pushData", host.callAndWait("pushData", push));
        // pushData has already returned at this point, so the server can be stopped at once.
        server.stop(0);

        print("getLogEntries", host.callAndWait("getLogEntries", 3, 0, "INFO"));
        print("stop", host.callAndWait("stop"));
        // After the service stops, the activity is taken through pause, stop and destroy, and pump
        // runs whatever that posts.
        host.activity.pause().stop().destroy();
        host.pump();
    }

    /**
     * Prints, for example, "stop -> success [..]" or "start -> error [..]", depending on reply.ok.
     */
    private static void print(String method, AppHost.Reply reply) {
        System.out.println(method + " -> " + (reply.ok ? "success " : "error ") + Arrays.toString(reply.values));
    }
}
