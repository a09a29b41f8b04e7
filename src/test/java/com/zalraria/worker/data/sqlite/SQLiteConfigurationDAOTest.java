/*
 * Checks that a configuration stored through the DAO comes back unchanged, with Android classes
 * run on the JVM by Robolectric. Each test starts from a reset database, so the first read must
 * find nothing. The test then stores a changed config twice and reads it back. Written and read
 * configs are compared as marshalled parcel bytes, so the check covers whatever writeToParcel
 * writes and needs no equals method.
 */
package com.zalraria.worker.data.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.zalraria.TestDatabase;
import com.zalraria.worker.Config;
import com.zalraria.worker.data.ConfigurationDAO;
import com.zalraria.worker.data.DAOFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteConfigurationDAOTest {

    @Before
    public void newDatabase() throws Exception {
        // Runs before every test, so the assertNull below can expect an empty store.
        TestDatabase.reset();
    }

    @Test
    public void configurationStoredAndReadBack() throws Exception {
        ConfigurationDAO dao = DAOFactory.createConfigurationDAO(RuntimeEnvironment.getApplication());
        // With nothing stored, the DAO answers null rather than a default configuration.
        assertNull(dao.retrieveConfiguration());

        Config config = nonDefaultConfig();
        // persistConfiguration reports success as a boolean, and both stores must return true.
        assertTrue(dao.persistConfiguration(config));
        // Stored again: the one row is replaced, not added to.
        config.setNotificationTitle("second");
        assertTrue(dao.persistConfiguration(config));
        // Every field comes back: the parcel holds them all, in order.
        assertArrayEquals(parcel(config), parcel(dao.retrieveConfiguration()));
    }

    /**
     * Marshals the config to bytes and takes the array before recycle hands the Parcel back to its
     * pool. Equal arrays therefore mean writeToParcel wrote the same values in the same order.
     */
    private static byte[] parcel(Config config) {
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /** Every field differs from the defaults and from the others. */
    private static Config nonDefaultConfig() {
        // Each setter below moves one field off its default. A store that dropped a field would
        // read back the default, and the byte comparison would then fail.
        Config c = Config.getDefault();
        c.setStationaryRadius(12.5f);
        c.setDistanceFilter(2);
        c.setDesiredAccuracy(3);
        c.setDebugging(true);
        c.setNotificationTitle("title");
        c.setNotificationText("text");
        c.setLargeNotificationIcon("large");
        c.setSmallNotificationIcon("small");
        c.setNotificationIconColor("#123456");
        c.setStopOnTerminate(false);
        c.setStartOnBoot(true);
        c.setStartForeground(false);
        c.setLocationProvider(Config.LOCATION_RAW_PROVIDER);
        c.setMotionProvider(Config.MOTION_DISABLED);
        c.setBleProvider(Config.BLE_TRAINING_PROVIDER);
        c.setInterval(4);
        c.setFastestInterval(5);
        c.setActivitiesInterval(6);
        c.setStopOnStillActivity(false);
        c.setGyroInterval(7);
        c.setAccelerometerInterval(8);
        c.setMotionDataScope(Config.MOTION_DATA_SCOPE_FULL);
        c.setMotionEventInterval(9);
        c.setMotionPersistBatchSize(10);
        c.setMaxLocations(11);
        c.setMaxMotions(12);
        c.setBleMainPeripheralUuid("main");
        c.setBleSecondaryPeripheralUuid("secondary");
        c.setMaxBleData(13);
        c.setBleDataPersistBatchSize(14);
        c.setBleDataEventInterval(15);
        c.setGaitEventInterval(16);
        c.setBleIndexSyncEnable(false);
        c.setBleIndexSyncPollDiscard(17);
        c.setBleIndexSyncPollSize(18);
        c.setBleIndexSyncIndexNotificationInterval(19);
        c.setBleIndexSyncWatchdogTimeoutMultiplier(20);
        c.setBleIndexCorrectionEnable(false);
        c.setBleIndexCorrectionPollDiscard(21);
        c.setBleIndexCorrectionPollSize(22);
        c.setBleIndexCorrectionAcceptableDiscrepancy(23);
        c.setBleTransmissionAutoSendMeasCount(24);
        return c;
    }
}
