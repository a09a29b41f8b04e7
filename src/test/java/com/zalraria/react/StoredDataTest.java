/*
 * Checks the module's stored-data calls. Rows written straight through the DAOFactory DAOs come
 * back from getCollectedData under one key per requested type, and clearCollectedData empties
 * them. pushData turns a type's rows into CSV or JSON, sends them to a local HttpServer and
 * reports UPLOADED or SAVED with a local file. Bad pushData options fail with fixed messages and
 * code 0, and getLogEntries filters and pages logged entries. The server records each request into
 * requests under a lock, and stopServer shuts it down after each test.
 */
package com.zalraria.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.logging.LoggerManager;
import com.sun.net.httpserver.HttpServer;
import com.zalraria.AppHost;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.worker.data.DAOFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.Logger;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** getCollectedData, clearCollectedData, pushData and getLogEntries through the module. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {
    /** Each request that arrived: {method, path, body, X-Token, X-Count}. */
    private final List<String[]> requests = new ArrayList<>();
    /**
     * Stays null unless startServer ran, and is set back to null when a test stops the server
     * itself; stopServer checks it for that reason.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A server on 127.0.0.1 that records each request and answers 200, or 500 under /refuse/. */
    private String startServer() throws Exception {
        // Port 0 lets the system choose a free port; the returned base URL carries the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The handler runs on a server thread, so adds to the list go through a lock on it.
            synchronized (requests) {
                requests.add(new String[] {exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        new String(body, StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("X-Token"),
                        exchange.getRequestHeaders().getFirst("X-Count")});
            }
            boolean refuse = exchange.getRequestURI().getPath().startsWith("/refuse/");
            // The declared length 2 matches the two-byte "ok" body written below.
            exchange.sendResponseHeaders(refuse ? 500 : 200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Builds pushData options. A null argument leaves that key out, which pushDataErrorAnswers
     * relies on for its missing-key cases.
     */
    private static WritableMap push(String type, String url, String method) {
        WritableMap options = Arguments.createMap();
        if (type != null) options.putString("type", type);
        if (url != null) options.putString("url", url);
        if (method != null) options.putString("method", method);
        return options;
    }

    /**
     * Stores one raw BLE sample and returns the row id the DAO assigned.
     */
    private static long storeRawSample(Context context, int left, int right, long time) {
        return DAOFactory.createBleDataDAO(context).persistSample(new BackgroundBleDataSample(left, right, time));
    }

    @Test
    public void getCollectedDataThenClear() {
        AppHost host = new AppHost();
        Location fix = new Location("gps");
        fix.setTime(1000L);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        // Rows go in through the DAOs directly, so the module's reply can be checked against the
        // ids the database handed out.
        long locationId = DAOFactory.createLocationDAO(host.app).persistLocation(new BackgroundLocation(fix), 100);
        BackgroundMotion motion = new BackgroundMotion();
        motion.setProvider("ACCELEROMETER");
        motion.setX(1.5);
        motion.setTime(2000L);
        long motionId = DAOFactory.createMotionDAO(host.app).persistMotion(motion);
        long gaitId = DAOFactory.createGaitMotionDAO(host.app).persistMotion(new BackgroundGaitMotion(BackgroundGaitMotion.GAIT_TROT));
        long sampleId = storeRawSample(host.app, 7, 8, 3000L);
        DAOFactory.createBleDataDAO(host.app).deleteSampleById(storeRawSample(host.app, 1, 1, 3100L));

        WritableMap all = Arguments.createMap();
        for (String key : new String[] {"location", "motion", "gait", "bleSampleData"}) {
            all.putBoolean(key, true);
        }
        AppHost.Reply reply = host.callAndWait("getCollectedData", all);
        assertTrue(reply.ok);
        Map<?, ?> data = (Map<?, ?>) reply.value();
        // The four requested flags give four keys: locations, motions, gaitMotions and
        // bleSampleData.
        assertEquals(4, data.size());
        Map<?, ?> location = (Map<?, ?>) ((List<?>) data.get("locations")).get(0);
        // Ids are compared as int, because the reply holds Integer while the DAOs return long.
        assertEquals((int) locationId, location.get("id"));
        assertEquals(48.5, (Double) location.get("latitude"), 1e-9);
        Map<?, ?> storedMotion = (Map<?, ?>) ((List<?>) data.get("motions")).get(0);
        assertEquals((int) motionId, storedMotion.get("id"));
        assertEquals(1.5, (Double) storedMotion.get("x"), 1e-9);
        Map<?, ?> gait = (Map<?, ?>) ((List<?>) data.get("gaitMotions")).get(0);
        assertEquals((int) gaitId, gait.get("id"));
        assertEquals(BackgroundGaitMotion.GAIT_TROT, gait.get("gait"));
        // The invalidated sample is left out.
        List<?> samples = (List<?>) data.get("bleSampleData");
        assertEquals(1, samples.size());
        assertEquals((int) sampleId, ((Map<?, ?>) samples.get(0)).get("id"));
        assertEquals(7, ((Map<?, ?>) samples.get(0)).get("left"));

        WritableMap some = Arguments.createMap();
        some.putBoolean("motion", true);
        some.putBoolean("gait", false);
        // Only flags set to true are answered. motion true with gait false yields just motions,
        // and an empty map yields an empty reply.
        assertEquals(new HashSet<>(Arrays.asList("motions")), ((Map<?, ?>) host.callAndWait("getCollectedData", some).value()).keySet());
        assertTrue(((Map<?, ?>) host.callAndWait("getCollectedData", Arguments.createMap()).value()).isEmpty());

        AppHost.Reply cleared = host.callAndWait("clearCollectedData");
        assertTrue(cleared.ok);
        // clearCollectedData answers true. Afterwards every list is empty and no raw BLE sample
        // remains in the table.
        assertEquals(true, cleared.value());
        data = (Map<?, ?>) host.callAndWait("getCollectedData", all).value();
        for (Object list : data.values()) {
            assertTrue(((List<?>) list).isEmpty());
        }
        assertEquals(0, DAOFactory.createBleDataDAO(host.app).getAllSamples().length);
    }

    @Test
    public void pushDataUploadsCachesAndSaves() throws Exception {
        AppHost host = new AppHost();
        String base = startServer();
        // One raw sample at time 1000 with left 5 and right 6 becomes the CSV row 1000,5,6 under
        // the header Time,Left,Right.
        storeRawSample(host.app, 5, 6, 1000L);

        WritableMap options = push("force_raw", base + "/up/raw.csv", "PUT");
        WritableMap headers = Arguments.createMap();
        headers.putString("X-Token", "secret");
        // An int header is sent as text, so X-Count arrives as "3".
        headers.putInt("X-Count", 3);
        options.putMap("headers", headers);
        AppHost.Reply reply = host.callAndWait("pushData", options);
        assertTrue(reply.ok);
        Map<?, ?> result = (Map<?, ?>) reply.value();
        assertEquals("UPLOADED", result.get("status"));
        String[] request = requests.get(0);
        // Each recorded request is method, path, body, X-Token and X-Count, in that order.
        assertEquals(Arrays.asList("PUT", "/up/raw.csv", "Time,Left,Right\n1000,5,6\n", "secret", "3"), Arrays.asList(request));
        File cached = new File((String) result.get("localPath"));
        // The file at localPath holds exactly the body that was sent.
        assertEquals(request[2], new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));

        // The cache: a new row stored since, yet the same URL sends the cached file.
        storeRawSample(host.app, 9, 9, 2000L);
        assertEquals("UPLOADED", ((Map<?, ?>) host.callAndWait("pushData", push("force_raw", base + "/up/raw.csv", "POST")).value()).get("status"));
        // The second push uses POST, yet its body is the first body, without the row stored at
        // time 2000.
        assertEquals(Arrays.asList("POST", request[2]), Arrays.asList(requests.get(1)[0], requests.get(1)[2]));

        // Each CSV type sends its own rows, even to one URL.
        Location fix = new Location("gps");
        fix.setTime(1500L);
        DAOFactory.createLocationDAO(host.app).persistLocation(new BackgroundLocation(fix), 100);
        BackgroundMotion motion = new BackgroundMotion();
        motion.setProvider("GYROSCOPE");
        motion.setTime(1500L);
        DAOFactory.createMotionDAO(host.app).persistMotion(motion);
        DAOFactory.createBleProcessedDataDAO(host.app).persistSample(new BackgroundBleProcessedDataSample(40, 10, 45, 30, 5, 35, 1500L));
        // The expected bodies come from each DAO's own CSV export, in the same order as types.
        String[] expected = {
                DAOFactory.createMotionDAO(host.app).getMotionsAsCsv().toString(),
                DAOFactory.createBleProcessedDataDAO(host.app).getSamplesAsCsv().toString(),
                DAOFactory.createLocationDAO(host.app).getLocationsAsCsv().toString()};
        String[] types = {"motion", "force_processed", "location"};
        for (int i = 0; i < types.length; i++) {
            // All three types share one URL, yet each request must carry that type's own CSV. A
            // file cached for one type is therefore not reused for another.
            host.callAndWait("pushData", push(types[i], base + "/csv/data.csv", "POST"));
            assertEquals(expected[i], requests.get(requests.size() - 1)[2]);
        }
        // The processed CSV header starts Time,MaxLeft,MaxRight. The constructor values
        // 40,10,45,30,5,35 at time 1500 appear in the row as 1500,40,30,10,5,45,35.
        assertTrue(expected[1].startsWith("Time,MaxLeft,MaxRight") && expected[1].contains("\n1500,40,30,10,5,45,35\n"));

        // force_processed as JSON for a URL ending in .json (any case).
        reply = host.callAndWait("pushData", push("force_processed", base + "/up/processed.JSON", "POST"));
        assertEquals("UPLOADED", ((Map<?, ?>) reply.value()).get("status"));
        // The JSON body is an array with one object per processed sample; the one sample gives
        // time 1500, maxHoldLeft 45 and minRight 5.
        JSONArray json = new JSONArray(requests.get(requests.size() - 1)[2]);
        assertEquals(1, json.length());
        JSONObject sample = json.getJSONObject(0);
        assertEquals(1500L, sample.getLong("time"));
        assertEquals(45, sample.getInt("maxHoldLeft"));
        assertEquals(5, sample.getInt("minRight"));

        // Refused by the server, or the server down: kept locally.
        reply = host.callAndWait("pushData", push("force_raw", base + "/refuse/raw.csv", "POST"));
        // A 500 answer yields SAVED, and the file named by localPath exists.
        assertEquals("SAVED", ((Map<?, ?>) reply.value()).get("status"));
        assertTrue(new File((String) ((Map<?, ?>) reply.value()).get("localPath")).exists());
        int sent = requests.size();
        // With the server stopped, the push cannot connect. It still answers SAVED, and no new
        // request is recorded.
        server.stop(0);
        server = null;
        reply = host.callAndWait("pushData", push("location", base + "/down/location.csv", "POST"));
        assertEquals("SAVED", ((Map<?, ?>) reply.value()).get("status"));
        assertEquals(sent, requests.size());
    }

    @Test
    public void pushDataErrorAnswers() {
        AppHost host = new AppHost();
        String url = "http://127.0.0.1:9/errors/data.csv";
        // No server runs for these cases. Each fails with message and code 0: a missing key, a
        // type without a CSV form, motion for a .json URL, a URL without a scheme, or an unknown
        // method.
        Object[][] cases = {
                {push(null, url, "POST"), "type is missing"},
                {push("motion", null, null), "url is missing"},
                {push("motion", url, null), "method is missing"},
                {push("gyro", url, "POST"), "Unsupported csv typegyro"},
                {push("motion", "http://127.0.0.1:9/errors/data.json", "POST"), "Unsupported json typemotion"},
                {push("motion", "nowhere/data.csv", "POST"), "Invalid URL"},
                {push("motion", url, "FETCH"), "Invalid Method"}};
        for (Object[] c : cases) {
            AppHost.Reply reply = host.callAndWait("pushData", c[0]);
            assertFalse(reply.ok);
            Map<?, ?> error = (Map<?, ?>) reply.value();
            assertEquals(c[1], error.get("message"));
            assertEquals(0, error.get("code"));
        }
    }

    @Test
    public void getLogEntriesThroughTheModule() {
        AppHost host = new AppHost();
        // Entries are written through the shared logger and read back through the module.
        Logger logger = LoggerManager.getLogger(StoredDataTest.class);
        logger.warn("rein slack {}", 1);
        logger.error("upload broke", new IllegalStateException("no route"));
        logger.info("session saved");

        // As the calls below show, the arguments are count, offset and lowest level. WARN drops
        // the info entry, and the newest entry comes first, so the error precedes the warning.
        List<?> entries = (List<?>) host.callAndWait("getLogEntries", 2, 0, "WARN").value();
        assertEquals(2, entries.size());
        Map<?, ?> error = (Map<?, ?>) entries.get(0);
        assertEquals(new HashSet<>(Arrays.asList("id", "context", "level", "message", "timestamp", "logger", "stackTrace")), error.keySet());
        assertEquals("ERROR", error.get("level"));
        assertEquals("upload broke", error.get("message"));
        assertEquals(StoredDataTest.class.getName(), error.get("logger"));
        assertTrue(((String) error.get("stackTrace")).contains("IllegalStateException: no route"));
        assertEquals(0, error.get("context"));
        Map<?, ?> warning = (Map<?, ?>) entries.get(1);
        assertEquals("rein slack 1", warning.get("message"));
        // stackTrace is present only on the entry logged with a throwable.
        assertFalse(warning.containsKey("stackTrace"));
        // Ids grow in logging order, so the error, logged later, has the larger id.
        assertTrue((Integer) error.get("id") > (Integer) warning.get("id"));

        // Offset 1 skips the error. A lowercase info level is accepted and lets the newest entry,
        // the info one, through.
        entries = (List<?>) host.callAndWait("getLogEntries", 1, 1, "WARN").value();
        assertEquals("rein slack 1", ((Map<?, ?>) entries.get(0)).get("message"));
        entries = (List<?>) host.callAndWait("getLogEntries", 1, 0, "info").value();
        assertEquals("session saved", ((Map<?, ?>) entries.get(0)).get("message"));
    }
}
