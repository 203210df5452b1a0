package com.cynoro.client.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cynoro.client.core.data.notification.NotificationCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The work must end within the broadcast time limit. finish runs even when block throws.
 */
internal fun BroadcastReceiver.runWhileReceiving(block: suspend () -> Unit) {
    // goAsync keeps the broadcast alive past onReceive until finish is called.
    val result = goAsync()
    // Default keeps the work off the main thread, where onReceive runs.
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
        try {
            block()
        } finally {
            result.finish()
        }
    }
}

/** The reminder alarm: posts what is now due, then sets the alarm for the next reminder. */
class ReminderAlarmReceiver : BroadcastReceiver(), KoinComponent {
    private val coordinator: NotificationCoordinator by inject()
    private val scheduler: ReminderAlarmScheduler by inject()

    override fun onReceive(context: Context, intent: Intent) = runWhileReceiving {
        // Due reminders are posted before the next time is read, so the alarm is set from the
        // state left after posting.
        coordinator.notifyDue()
        scheduler.schedule(coordinator.nextReminderAt())
    }
}

/**
 * Alarms don't survive a reboot, and a clock, time-zone or exact-alarm grant change moves the next
 * reminder or how it may be set: each sets the alarm again.
 */
class RescheduleReceiver : BroadcastReceiver(), KoinComponent {
    private val coordinator: NotificationCoordinator by inject()
    private val scheduler: ReminderAlarmScheduler by inject()
    private val capabilities: AndroidNotificationCapabilities by inject()

    override fun onReceive(context: Context, intent: Intent) = runWhileReceiving {
        // Refreshes first so that observers see a changed exact-alarm grant or notification
        // setting.
        capabilities.refresh()
        scheduler.schedule(coordinator.nextReminderAt())
    }
}
