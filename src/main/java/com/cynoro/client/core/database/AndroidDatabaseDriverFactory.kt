/*
 * Supplies the Android SQLite driver for the app database, opened under DATABASE_NAME with the
 * CynoroDatabase schema.
 */
package com.cynoro.client.core.database

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class AndroidDatabaseDriverFactory(context: Context) : DatabaseDriverFactory {

    // applicationContext holds no Activity, so nothing leaks.
    private val appContext: Context = context.applicationContext

    /**
     * Each call returns a new driver over the same database file.
     */
    override fun createDriver(): SqlDriver =
        AndroidSqliteDriver(
            schema = CynoroDatabase.Schema,
            context = appContext,
            name = DATABASE_NAME,
        )
}
