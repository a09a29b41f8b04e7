/*
 * Tests the SQLite DAOs for motions and gait motions, each test starting from a fresh database
 * reset before it runs. Deleting a motion keeps its row and flags it invalid, while deleting a
 * gait row removes it. Both DAOs drop their oldest rows by time when a write with a maximum would
 * exceed that maximum. The motion CSV export is checked too, as is the rule that a failed write
 * leaves no transaction open. The motion and gait helpers build the rows.
 */
package com.zalraria.motion.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.zalraria.TestDatabase;
import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.worker.data.sqlite.SQLiteOpenHelper;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotionDAOTest {

    @Before
    public void newDatabase() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void motionsTrimOldestSoftDeleteAndCsv() {
        SQLiteMotionDAO dao = new SQLiteMotionDAO(RuntimeEnvironment.getApplication());
        // persistMotions returns how many rows it wrote: three here.
        assertEquals(3, dao.persistMotions(Arrays.asList(motion("GYROSCOPE", 1250, 0.5, -1, 2),
                motion("ACCELEROMETER", 1000, 9.8, 0, 0.25), motion("GRAVITY", 1100, 1, 1, 1))));
        // With a maximum of 4, 3 stored + 1 new = 4 rows, so nothing is trimmed. The call returns
        // the new row's id.
        long id = dao.persistMotion(motion("ACCELEROMETER", 900, 1, 2, 3), 4);
        dao.deleteMotionById(id);

        // The soft-deleted row stays, flagged invalid; the valid rows and the CSV leave it out.
        List<BackgroundMotion> all = new ArrayList<>(dao.getAllMotions());
        // Rows come back ordered by time, so the time-900 row comes first.
        assertEquals(4, all.size());
        assertEquals(id, (long) all.get(0).getMotionId());
        assertFalse(all.get(0).isValid());
        // Three valid rows remain, but the CSV below holds only two of them, because the valid
        // GRAVITY row is not an A or G provider. Times are measured from 1000, so 1250 becomes
        // 250.
        assertEquals(3, dao.getValidMotions().size());
        // Times are relative to the earliest valid motion; providers other than A and G are left out.
        assertEquals("Time since start in ms,Time,Source,ACCELEROMETER X (m/s\u00b2),ACCELEROMETER Y (m/s\u00b2),"
                + "ACCELEROMETER Z (m/s\u00b2),GYROSCOPE X (rad/s),GYROSCOPE Y (rad/s),GYROSCOPE Z (rad/s)\n"
                + "0,1000,A,9.800000,0.000000,0.250000,,,\n"
                + "250,1250,G,,,,0.500000,-1.000000,2.000000\n", dao.getMotionsAsCsv().toString());

        // 4 stored + 2 new over a maximum of 5: the oldest row goes, invalid or not.
        dao.persistMotions(Arrays.asList(motion("GYROSCOPE", 1400, 0, 0, 0), motion("GYROSCOPE", 1300, 0, 0, 0)), 5);
        // 4 stored + 2 new = 6 rows against a maximum of 5, so the oldest row goes: the invalid
        // one at 900. The new rows are read back in time order even though they were written out
        // of order.
        assertEquals(Arrays.asList(1000L, 1100L, 1250L, 1300L, 1400L), motionTimes(dao));

        dao.deleteAllMotions();
        // Deleting all motions also removes the soft-deleted rows, since getAllMotions returns
        // invalid rows too.
        assertEquals(0, dao.getAllMotions().size());
    }

    @Test
    public void gaitsTrimOldestAndDeleteRows() {
        SQLiteGaitMotionDAO dao = new SQLiteGaitMotionDAO(RuntimeEnvironment.getApplication());
        dao.persistMotions(Arrays.asList(gait(BackgroundGaitMotion.GAIT_WALK, 300),
                gait(BackgroundGaitMotion.GAIT_TROT, 100), gait(BackgroundGaitMotion.GAIT_CANTER, 200)));
        // 3 stored + 1 over a maximum of 3: the oldest (the trot) goes.
        long id = dao.persistMotion(gait(BackgroundGaitMotion.GAIT_STAND, 400), 3);
        // The STAND row at 400 is the newest, so it is last. The TROT row at 100 was trimmed.
        List<BackgroundGaitMotion> all = new ArrayList<>(dao.getAllMotions());
        assertEquals(3, all.size());
        assertEquals(id, (long) all.get(2).getMotionId());
        assertEquals(BackgroundGaitMotion.GAIT_STAND, all.get(2).getGait());

        // A gait row is deleted for good, and every stored row counts as valid.
        dao.deleteMotionById(id);
        // After the STAND row is removed, CANTER at 200 and WALK at 300 are left, in time order.
        List<BackgroundGaitMotion> valid = new ArrayList<>(dao.getValidMotions());
        assertEquals(2, valid.size());
        assertEquals(200, valid.get(0).getTime());
        assertEquals(BackgroundGaitMotion.GAIT_CANTER, valid.get(0).getGait());
        assertEquals(BackgroundGaitMotion.GAIT_WALK, valid.get(1).getGait());
    }

    @Test
    public void failedWritesEndTheirTransaction() {
        // The writable database comes from the shared helper the DAOs also use, so its transaction
        // state can be checked after each failing write.
        SQLiteDatabase db = SQLiteOpenHelper.getHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        SQLiteMotionDAO motions = new SQLiteMotionDAO(RuntimeEnvironment.getApplication());
        SQLiteGaitMotionDAO gaits = new SQLiteGaitMotionDAO(RuntimeEnvironment.getApplication());
        // A motion with no provider fails its insert; so does a missing gait.
        BackgroundMotion noProvider = motion(null, 1, 0, 0, 0);
        assertThrows(RuntimeException.class, () -> motions.persistMotions(Arrays.asList(noProvider)));
        // false here shows that the failed write ended its transaction and did not leave one open
        // on the shared database.
        assertFalse(db.inTransaction());
        assertThrows(RuntimeException.class, () -> motions.persistMotions(Arrays.asList(noProvider), 5));
        assertFalse(db.inTransaction());
        assertThrows(RuntimeException.class, () -> motions.persistMotion(noProvider, 5));
        assertFalse(db.inTransaction());
        assertThrows(RuntimeException.class, () -> gaits.persistMotions(Arrays.asList((BackgroundGaitMotion) null)));
        assertFalse(db.inTransaction());
        assertThrows(RuntimeException.class, () -> gaits.persistMotions(Arrays.asList((BackgroundGaitMotion) null), 5));
        assertFalse(db.inTransaction());
    }

    /**
     * Builds a motion row. A null provider is used to make an insert fail.
     */
    static BackgroundMotion motion(String provider, long time, double x, double y, double z) {
        BackgroundMotion motion = new BackgroundMotion();
        motion.setProvider(provider);
        motion.setTime(time);
        motion.setX(x);
        motion.setY(y);
        motion.setZ(z);
        return motion;
    }

    /**
     * Builds a gait motion of the given kind at the given time.
     */
    static BackgroundGaitMotion gait(int gait, long time) {
        BackgroundGaitMotion motion = new BackgroundGaitMotion(gait);
        motion.setTime(time);
        return motion;
    }

    /**
     * Returns the times in the order getAllMotions returns the rows, so the checks can test both
     * trimming and order.
     */
    private static List<Long> motionTimes(SQLiteMotionDAO dao) {
        List<Long> times = new ArrayList<>();
        for (BackgroundMotion motion : dao.getAllMotions()) {
            times.add(motion.getTime());
        }
        return times;
    }
}
