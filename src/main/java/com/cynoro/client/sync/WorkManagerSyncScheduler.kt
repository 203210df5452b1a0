package com.cynoro.client.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cynoro.client.core.data.sync.BackgroundSyncScheduler
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * Schedules queue flushes with the OS's own scheduler so Android throttles and batches them.
 * Unique work with REPLACE debounces a burst of flush requests: one worker, started `after`
 * from now.
 */
class WorkManagerSyncScheduler(private val context: Context) : BackgroundSyncScheduler {

    /**
     * Negative delays are clamped to zero, so a past or negative duration starts the worker as
     * soon as the network constraint allows.
     */
    override fun schedule(after: Duration) {
        val request = OneTimeWorkRequest.Builder(FlushWorker::class.java)
            .setInitialDelay(after.inWholeMilliseconds.coerceAtLeast(0), TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, RETRY_BACKOFF_SECONDS, TimeUnit.SECONDS)
            .build()
        // REPLACE cancels any pending request under the same name, so each call restarts the
        // delay; a steady stream of calls keeps pushing the flush later.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    private companion object {
        const val WORK_NAME = "flush-change-queue"
        /**
         * Initial retry backoff, doubled by the exponential policy on each consecutive retry: 30s,
         * 60s, 120s.
         */
        const val RETRY_BACKOFF_SECONDS = 30L
    }
}
