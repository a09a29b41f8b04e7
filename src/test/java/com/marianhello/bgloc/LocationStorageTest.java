/*
 * Checks location storage through LocationDAO, against a new database for each test.
 * PostLocationTask keeps at most maxLocations stored rows and writes the stored id back into the
 * location, where LocationMapper exposes it. The CSV export has a header line, then the valid
 * locations sorted by time, then nothing once all are deleted.
 */
package com.marianhello.bgloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;

import com.facebook.react.bridge.WritableMap;
import com.marianhello.bgloc.data.BackgroundLocation;
import com.marianhello.bgloc.data.LocationDAO;
import com.marianhello.react.data.LocationMapper;
import com.zalraria.TestDatabase;
import com.zalraria.worker.Config;
import com.zalraria.worker.data.DAOFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationStorageTest {
    private LocationDAO dao;

    @Before
    public void setUp() throws Exception {
        // The helper is one per process, so it is reset before the DAO is created; otherwise the
        // DAO could see rows left by an earlier test.
        TestDatabase.reset();
        dao = DAOFactory.createLocationDAO(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Reset again, so the next test class does not open this test's database.
        TestDatabase.reset();
    }

    /**
     * Every field but time and latitude is fixed, so stored rows and CSV lines differ only in
     * those two columns.
     */
    private static BackgroundLocation location(long time, double latitude) {
        Location fix = new Location("gps");
        fix.setTime(time);
        fix.setLatitude(latitude);
        fix.setLongitude(13.5);
        fix.setAccuracy(4.5f);
        fix.setSpeed(2.25f);
        fix.setBearing(90f);
        fix.setAltitude(120.5);
        return new BackgroundLocation(fix);
    }

    private List<Double> storedLatitudes() {
        List<Double> latitudes = new ArrayList<>();
        for (BackgroundLocation stored : dao.getValidLocations()) {
            latitudes.add(stored.getLatitude());
        }
        return latitudes;
    }

    @Test
    public void postTaskStoresEachLocationWithinMaxLocationsAndGivesItsId() {
        Config config = Config.getDefault();
        config.setMaxLocations(2);
        PostLocationTask task = new PostLocationTask(dao, null, null);
        task.setConfig(config);

        BackgroundLocation first = location(1000, 1);
        // A location that was never stored has no id, so the mapped result has no "id" key.
        assertFalse(LocationMapper.toWriteableMapWithId(first).hasKey("id"));
        task.add(first);
        task.add(location(2000, 2));
        BackgroundLocation third = location(3000, 3);
        task.add(third);

        // With maxLocations 2, adding a third location leaves latitudes 2 and 3: the oldest,
        // latitude 1, is no longer among the valid locations.
        assertEquals(List.of(2.0, 3.0), storedLatitudes());
        WritableMap map = LocationMapper.toWriteableMapWithId(third);
        // After add, the location holds the id it was stored under, and the map carries that same
        // id.
        assertEquals(third.getLocationId().intValue(), map.getInt("id"));
        assertEquals(3.0, ((Number) map.toHashMap().get("latitude")).doubleValue(), 0);
    }

    @Test
    public void csvHasAHeaderThenValidLocationsOldestFirstUntilAllAreDeleted() {
        // Inserted newest first, yet the CSV lists 1000 before 2000, so the export sorts by time
        // rather than by insertion order.
        dao.persistLocation(location(2000, 52.25), 10);
        dao.persistLocation(location(1000, 52.125), 10);

        assertEquals("Time,Latitude,Longitude,Accuracy (m),Speed (m/s),Bearing (deg),Altitude (m),Provider\n"
                + "1000,52.125000,13.500000,4.500000,2.250000,90.000000,120.500000,gps\n"
                + "2000,52.250000,13.500000,4.500000,2.250000,90.000000,120.500000,gps\n",
                dao.getLocationsAsCsv().toString());

        dao.deleteAllLocations();
        assertEquals(List.of(), storedLatitudes());
    }
}
