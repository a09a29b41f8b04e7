package com.zalraria;

import com.zalraria.worker.data.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * The database helper is one per process, and Robolectric keeps statics between tests: each test
 * that stores data starts from a new database.
 */
public final class TestDatabase {
    private TestDatabase() {
    }

    public static void reset() throws Exception {
        Field field = SQLiteOpenHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
        if (helper != null) {
            helper.close();
        }
        field.set(null, null);
    }
}
