/*
 * Keeps reminder alarms, background sync and posted notifications in step with the login session.
 * start watches the app coming to the foreground, where it refreshes capabilities and syncs if the
 * last success is over a minute old. It also follows session state: logging in enqueues periodic
 * sync, syncs once and moves the alarm whenever the next reminder changes. Logging out cancels
 * that work, clears the alarm and removes every notification.
 */
package com.cynoro.client.notification

import android.content.Context
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.cynoro.client.core.data.notification.NotificationCoordinator
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class NotificationRuntime(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val coordinator: NotificationCoordinator,
    val scheduler: ReminderAlarmScheduler,
    private val capabilities: AndroidNotificationCapabilities,
    /** The app-wide scope: the runtime's work lasts as long as the app's. */
    private val scope: CoroutineScope,
) {
    private val syncLock = Mutex()
    private var lastSyncAt = NEVER

    fun start() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                capabilities.refresh()
                scope.launch { syncIfStale() }
            }
        })
        scope.launch {
            // collectLatest cancels the previous state's handler when a new state arrives, which
            // ends the logged-in reminder collection before logout cleanup runs.
            sessionManager.state.collectLatest(::onSession)
        }
    }

    private suspend fun onSession(state: SessionState) {
        when (state) {
            SessionState.LoggedOut -> {
                WorkManager.getInstance(context).cancelUniqueWork(SYNC_WORK_NAME)
                scheduler.schedule(null)
                NotificationManagerCompat.from(context).cancelAll()
            }
            is SessionState.LoggedIn -> {
                schedulePeriodicSync()
                // Keeps onSession suspended while the reminder flow is collected, so the initial
                // sync and that collection are cancelled together on the next state.
                coroutineScope {
                    launch { sync() }
                    coordinator.observeNextReminder().collect { nextReminder ->
                        scheduler.schedule(nextReminder)
                    }
                }
            }
            SessionState.Loading -> Unit
        }
    }

    suspend fun syncIfStale() {
        if (sessionManager.state.value !is SessionState.LoggedIn) return
        // Before any success lastSyncAt is NEVER, so the difference is huge and the first check
        // always syncs.
        if (SystemClock.elapsedRealtime() - lastSyncAt > FOREGROUND_SYNC_INTERVAL_MILLIS) {
            sync()
        }
    }

    suspend fun sync(): Result<Unit> = syncLock.withLock {
        // Only a success moves the timestamp, so after a failure the next foreground start tries
        // again.
        coordinator.syncAndNotify().onSuccess { lastSyncAt = SystemClock.elapsedRealtime() }
    }

    private fun schedulePeriodicSync() {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SYNC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    private companion object {
        const val SYNC_WORK_NAME = "cynoro-background-sync"
        /**
         * Fifteen minutes is WorkManager's shortest allowed periodic interval.
         */
        const val SYNC_INTERVAL_MINUTES = 15L
        const val FOREGROUND_SYNC_INTERVAL_MILLIS = 60_000L
        /**
         * Halving keeps elapsedRealtime minus NEVER from overflowing: 0 minus NEVER is about
         * 4.6e18, still positive.
         */
        const val NEVER = Long.MIN_VALUE / 2
    }
}
