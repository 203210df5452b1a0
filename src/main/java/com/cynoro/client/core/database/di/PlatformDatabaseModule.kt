package com.cynoro.client.core.database.di

import android.content.Context
import com.cynoro.client.core.database.AndroidDatabaseDriverFactory
import com.cynoro.client.core.database.DatabaseDriverFactory
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Android module for database dependencies. Binds the [DatabaseDriverFactory] as a Koin singleton,
 * built from the [Context] resolved through Koin.
 */
fun platformDatabaseModule(): Module = module {
  // Needs a Context already registered in Koin, usually by the Android application setup;
  // otherwise resolution fails here.
  single<DatabaseDriverFactory> { AndroidDatabaseDriverFactory(get<Context>()) }
}
