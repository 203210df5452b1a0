package com.cynoro.client.core.database.di

import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.DatabaseDriverFactory
import com.cynoro.client.core.database.createCynoroDatabase
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Koin DI module for database dependencies. Includes the platform-specific [DatabaseDriverFactory]
 * module, then provides a singleton [SqlDriver] and a singleton [CynoroDatabase] built via
 * [createCynoroDatabase].
 */
val databaseModule = module(createdAtStart = false) {
  // Platform modules contribute the DatabaseDriverFactory implementation
  includes(platformDatabaseModule())

  // The driver is closed when the definition is released
  single<SqlDriver> {
    // The driver factory must come from the included platform module; without that binding,
    // resolving the driver fails at first use.
    get<DatabaseDriverFactory>().createDriver()
  }.onClose { it?.close() }

  // Depends on the SqlDriver singleton, so both share one connection and closing the driver ends
  // this database too.
  single<CynoroDatabase> {
    createCynoroDatabase(get())
  }
}
