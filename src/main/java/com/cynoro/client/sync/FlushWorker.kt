package com.cynoro.client.sync

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.widget.CynoroWidget
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Flushes the change queue in the background (asks WorkManager to retry when the flush fails),
 * then refreshes widgets so the changes show up without opening the app.
 */
class FlushWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    private val changeSync: ChangeSync by inject()

    override suspend fun doWork(): Result {
        // The widget refresh runs whether or not the flush succeeded, so widgets still update on a
        // failed attempt.
        val flushed = changeSync.flush()
        CynoroWidget().updateAll(applicationContext)
        // Retry hands the work back to WorkManager, which reschedules it with the exponential
        // backoff set by the scheduler.
        return if (flushed.isSuccess) Result.success() else Result.retry()
    }
}
