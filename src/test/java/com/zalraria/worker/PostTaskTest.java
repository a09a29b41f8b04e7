/*
 * Tests the post tasks that put motions, gait motions and BLE samples into SQLite. Each task wraps
 * a DAO, takes the test's Config, is fed through add and is closed with shutdown. Batched tasks
 * write on a writer thread once a batch fills, and shutdown writes whatever remains, so counts are
 * polled with awaitStable. With batch size 1, and for gaits, add writes before it returns, and a
 * configured maximum caps the row count by dropping the oldest rows. TestDatabase.reset gives each
 * test an empty database.
 */
package com.zalraria.worker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalraria.TestDatabase;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.sqlite.SQLiteBleDataDAO;
import com.zalraria.ble.data.sqlite.SQLiteBleProcessedDataDAO;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.motion.data.sqlite.SQLiteGaitMotionDAO;
import com.zalraria.motion.data.sqlite.SQLiteMotionDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class PostTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own Config and sets batch
     * sizes and maximums on it before handing it to a task.
     */
    private final Config config = Config.getDefault();

    @Before
    public void newDatabase() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void motionsFlushedAtBatchSizeOrStoredAtOnce() throws Exception {
        SQLiteMotionDAO dao = new SQLiteMotionDAO(context);
        config.setMotionPersistBatchSize(3);
        PostMotionTask task = new PostMotionTask(dao, null);
        task.setConfig(config);
        for (int i = 0; i < 5; i++) {
            task.add(motion(1000 + i));
        }
        // The third add writes its batch of three; the last two wait for the next batch.
        awaitStable(() -> dao.getAllMotions().size(), 3);
        task.shutdown();
        // shutdown writes the two motions still waiting, bringing the total to 5.
        assertEquals(5, dao.getAllMotions().size());

        // A batch size of 1 stores each motion at once, with its id, within maxMotions.
        config.setMotionPersistBatchSize(1);
        // Five rows stored plus two new ones makes seven, over maxMotions 6. The oldest row, time
        // 1000, is dropped, and 1001 comes first.
        config.setMaxMotions(6);
        task = new PostMotionTask(dao, null);
        task.setConfig(config);
        BackgroundMotion last = motion(2001);
        task.add(motion(2000));
        task.add(last);
        List<BackgroundMotion> stored = new ArrayList<>(dao.getAllMotions());
        assertEquals(6, stored.size());
        assertEquals(1001, stored.get(0).getTime());
        // add gives the passed motion the id it was stored under.
        assertEquals(stored.get(5).getMotionId(), last.getMotionId());
        task.shutdown();
    }

    @Test
    public void bleSamplesBatchedOrStoredAtOnce() throws Exception {
        // Processed samples flush at 8, whatever the configured size; an array can overshoot it.
        SQLiteBleProcessedDataDAO processedDao = new SQLiteBleProcessedDataDAO(context);
        config.setBleDataPersistBatchSize(20);
        PostBleProcessedDataTask processed = new PostBleProcessedDataTask(processedDao, null);
        processed.setConfig(config);
        for (int i = 0; i < 7; i++) {
            processed.add(new BackgroundBleProcessedDataSample(i, 0, 0, 0, 0, 0, 1000 + i));
        }
        processed.add(new BackgroundBleProcessedDataSample[] {new BackgroundBleProcessedDataSample(1, 0, 0, 0, 0, 0, 2000),
                new BackgroundBleProcessedDataSample(2, 0, 0, 0, 0, 0, 2001),
                new BackgroundBleProcessedDataSample(3, 0, 0, 0, 0, 0, 2002)});
        processed.add(new BackgroundBleProcessedDataSample(4, 0, 0, 0, 0, 0, 3000));
        // Seven singles plus a three-sample array reach ten, past 8, so ten rows are written
        // together. The eleventh waits for shutdown.
        awaitStable(() -> processedDao.getAllSamples().length, 10);
        processed.shutdown();
        assertEquals(11, processedDao.getAllSamples().length);

        // Raw sample arrays with batching off go straight to the database, within maxBleData.
        SQLiteBleDataDAO rawDao = new SQLiteBleDataDAO(context);
        config.setBleDataPersistBatchSize(1);
        // Six samples in two arrays against maxBleData 4 leave the last four rows, times 1002 to
        // 1005.
        config.setMaxBleData(4);
        PostBleDataTask raw = new PostBleDataTask(rawDao, null);
        raw.setConfig(config);
        raw.add(new BackgroundBleDataSample[] {new BackgroundBleDataSample(1, 1, 1000),
                new BackgroundBleDataSample(2, 2, 1001), new BackgroundBleDataSample(3, 3, 1002)});
        raw.add(new BackgroundBleDataSample[] {new BackgroundBleDataSample(4, 4, 1003),
                new BackgroundBleDataSample(5, 5, 1004), new BackgroundBleDataSample(6, 6, 1005)});
        BackgroundBleDataSample[] stored = rawDao.getAllSamples();
        assertEquals(4, stored.length);
        assertEquals(1002, stored[0].getTime());
        raw.shutdown();
    }

    @Test
    public void gaitsStoredAtOnceWithIds() {
        SQLiteGaitMotionDAO dao = new SQLiteGaitMotionDAO(context);
        // Both maximums are 2, so three gaits leave two rows, the last being the trot with the id
        // add gave it.
        config.setMaxLocations(2);
        config.setMaxMotions(2);
        PostGaitMotionTask task = new PostGaitMotionTask(dao, null);
        task.setConfig(config);
        BackgroundGaitMotion last = gait(BackgroundGaitMotion.GAIT_TROT, 1002);
        task.add(gait(BackgroundGaitMotion.GAIT_STAND, 1000));
        task.add(gait(BackgroundGaitMotion.GAIT_WALK, 1001));
        task.add(last);
        List<BackgroundGaitMotion> stored = new ArrayList<>(dao.getAllMotions());
        assertEquals(2, stored.size());
        assertEquals(last.getMotionId(), stored.get(1).getMotionId());
        assertEquals(BackgroundGaitMotion.GAIT_TROT, stored.get(1).getGait());
        task.shutdown();
    }

    private static BackgroundMotion motion(long time) {
        BackgroundMotion motion = new BackgroundMotion();
        motion.setProvider(BackgroundMotion.PROVIDER_GYRO);
        motion.setTime(time);
        return motion;
    }

    private static BackgroundGaitMotion gait(int gait, long time) {
        BackgroundGaitMotion motion = new BackgroundGaitMotion(gait);
        motion.setTime(time);
        return motion;
    }

    /** Waits for the writer thread to reach the count, then checks that it stays there. */
    private static void awaitStable(IntSupplier count, int expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (count.getAsInt() < expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertEquals(expected, count.getAsInt());
    }
}
