package com.cynoro.client.core

import androidx.test.core.app.ApplicationProvider
import com.cynoro.client.BuildConfig
import com.cynoro.client.stopApp
import com.cynoro.client.di.initKoin
import org.koin.android.ext.koin.androidContext

/**
 * Starts the app's Koin graph again against [url], as after a restart (database and tokens carry over), without
 * the Android runtimes (notification sync, widget): their own scopes would race the test's writes.
 */
fun restartApp(url: String = BuildConfig.API_BASE_URL) {
    // The old graph's scope work ends and the database closes first. The new graph then opens the
    // same file and tokens, and two graphs are never open at once.
    stopApp()
    initKoin(url) { androidContext(ApplicationProvider.getApplicationContext()) }
}
