package com.zalraria.worker.data.sqlite;

/**
 * Base of the table contracts; each contract defines its own tables, columns and SQL.
 */
public class SQLiteContract {
}
