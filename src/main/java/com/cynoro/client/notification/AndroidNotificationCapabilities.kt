/*
 * Exposes whether the app may post notifications and whether it may schedule exact alarms, as two
 * state flows. Each flow is set when the object is built and changed only by refresh. The two open
 * methods just launch system settings screens and return nothing, so a new choice shows up only
 * after the next refresh.
 */
package com.cynoro.client.notification

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.cynoro.client.core.data.notification.NotificationCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Android [NotificationCapabilities]: what the OS currently allows, re-read by [refresh] (on
 * process start, on resume, after the permission answer), and the system settings to change it.
 */
class AndroidNotificationCapabilities(private val context: Context) : NotificationCapabilities {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notifications = MutableStateFlow(readNotificationsAllowed())
    /**
     * Uses the same exactAlarmsAllowed check as ReminderAlarmScheduler, so this flag matches how
     * the next alarm is set.
     */
    private val exactReminders = MutableStateFlow(alarmManager.exactAlarmsAllowed())

    override val notificationsAllowed: StateFlow<Boolean> = notifications
    override val exactRemindersAllowed: StateFlow<Boolean> = exactReminders

    fun refresh() {
        notifications.value = readNotificationsAllowed()
        // A StateFlow ignores a value equal to its current one, so a refresh that finds no change
        // wakes no collector.
        exactReminders.value = alarmManager.exactAlarmsAllowed()
    }

    override fun openNotificationSettings() {
        // The module builds this from androidContext(), not an activity, so starting an activity
        // needs FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun openExactReminderSettings() {
        // Below API 31 there is no exact-alarm settings screen, and exactAlarmsAllowed already
        // reports true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    // Also false while POST_NOTIFICATIONS is denied on API 33+.
    private fun readNotificationsAllowed() = NotificationManagerCompat.from(context).areNotificationsEnabled()
}
