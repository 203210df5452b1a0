package com.cynoro.client.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import kotlin.time.Instant

/**
 * Holds the one alarm for the next reminder, which [ReminderAlarmReceiver] receives. The alarm is
 * exact when the user allows exact alarms, otherwise inexact (it may arrive a few minutes late).
 */
class ReminderAlarmScheduler(private val context: Context) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Sets the alarm at [at], replacing the previous one; null cancels it. */
    fun schedule(at: Instant?) {
        // One fixed request code, so each call replaces the pending alarm.
        val intent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ReminderAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A null time means there is no reminder to wait for. cancel matches this same
        // PendingIntent, so it removes the set alarm.
        if (at == null) {
            alarmManager.cancel(intent)
        } else if (alarmManager.exactAlarmsAllowed()) {
            // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device. AllowWhileIdle
            // lets the alarm fire during Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilliseconds(), intent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilliseconds(), intent)
        }
    }
}

/** Below API 31 exact alarms need no grant. */
internal fun AlarmManager.exactAlarmsAllowed(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S || canScheduleExactAlarms()
