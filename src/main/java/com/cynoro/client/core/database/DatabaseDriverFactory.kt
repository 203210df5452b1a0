package com.cynoro.client.core.database

import app.cash.sqldelight.db.SqlDriver

/**
 * File name of the local SQLite database that every platform driver opens.
 */
public const val DATABASE_NAME: String = "cynoro.db"

/**
 * Creates the [SqlDriver] for the local database.
 */
public interface DatabaseDriverFactory {
    /**
     * Each platform supplies its own driver, which must open DATABASE_NAME.
     */
    public fun createDriver(): SqlDriver
}
