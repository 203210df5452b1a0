package com.cynoro.client.notification

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cynoro.client.core.data.notification.NotificationCoordinator
import com.cynoro.client.widget.CynoroWidget
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Background sync. When a sync fails, the work asks to be retried rather than failing.
 * Moves the alarm forward through [scheduler],
 * and redraws the Glance widget through `updateAll`.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params), KoinComponent {
    private val runtime: NotificationRuntime by inject()
    private val coordinator: NotificationCoordinator by inject()
    private val scheduler: ReminderAlarmScheduler by inject()

    override suspend fun doWork(): Result {
        // A failed sync is returned as a value rather than thrown, so the steps below always run.
        // The runtime's lock keeps it from overlapping a foreground or session sync.
        val result = runtime.sync()
        // Any change to the schedule must move the alarm.
        scheduler.schedule(coordinator.nextReminderAt())
        // After the sync, redraw the Glance widgets.
        CynoroWidget().updateAll(applicationContext)
        // The alarm and widgets above are updated even when the sync fails; only the worker's
        // result depends on it, and a failure asks WorkManager to retry.
        return if (result.isSuccess) Result.success() else Result.retry()
    }
}
