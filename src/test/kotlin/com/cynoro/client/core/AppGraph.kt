package com.cynoro.client.core

import androidx.test.core.app.ApplicationProvider
import com.cynoro.client.BuildConfig
import com.cynoro.client.core.data.di.ApplicationScope
import com.cynoro.client.di.initKoin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/**
 * Starts the app's Koin graph again against [url], as after a restart (database and tokens carry over), without
 * the Android runtimes (notification sync, widget): their own scopes would race the test's writes.
 */
fun restartApp(url: String = BuildConfig.API_BASE_URL) {
    // The running graph's background work (a flush's cache writes) ends first: cut off by the database's
    // close, its transaction would keep the lock, and the next graph's writes would find the database busy.
    GlobalContext.getOrNull()?.let { runBlocking { it.get<CoroutineScope>(ApplicationScope).coroutineContext.job.cancelAndJoin() } }
    stopKoin()
    initKoin(url) { androidContext(ApplicationProvider.getApplicationContext()) }
}
