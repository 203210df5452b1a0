package com.cynoro.client.sync

import com.cynoro.client.core.data.sync.BackgroundSyncScheduler
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/** Binds [BackgroundSyncScheduler] to the WorkManager-backed [WorkManagerSyncScheduler]. */
val androidSyncModule: Module =
    module { single<BackgroundSyncScheduler> { WorkManagerSyncScheduler(androidContext()) } }
