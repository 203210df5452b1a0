/*
 * Turns each NotificationEvent into a system notification. The event's category picks the channel,
 * and its key sets both the notification tag and the tap intent's data. Reusing the key therefore
 * replaces the notification already shown, and it also updates that notification's tap target.
 */
package com.cynoro.client.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cynoro.client.MainActivity
import com.cynoro.client.R
import com.cynoro.client.core.data.notification.NotificationPoster
import com.cynoro.client.core.data.notification.encode
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.NotificationEvent

/**
 * Posts each event to the system on its category's channel; a tap opens MainActivity with the
 * event's encoded target, as the widget's rows do.
 */
class AndroidNotificationPoster(private val context: Context) : NotificationPoster {
    private val manager = NotificationManagerCompat.from(context)

    override suspend fun post(event: NotificationEvent) {
        // Called on every post, so no separate setup is needed. Creating a channel that already
        // exists keeps the user's settings for it.
        manager.createNotificationChannel(channelOf(event.category))
        val open = Intent(context, MainActivity::class.java)
            .setAction("com.cynoro.client.OPEN_NOTIFICATION")
            // The key in the data keeps each notification's PendingIntent distinct.
            .setData(Uri.parse("cynoro://notification/${Uri.encode(event.key)}"))
            .putExtra("com.cynoro.client.NOTIFICATION_TARGET", event.target.encode())
        // The channel id is the category's name, the same id channelOf gives, so the notification
        // goes to the channel just created. Every PendingIntent uses request code 0. They still
        // stay apart because their data URIs differ. FLAG_UPDATE_CURRENT puts the new target extra
        // into the PendingIntent that matches the same key.
        val notification = NotificationCompat.Builder(context, event.category.name)
            .setSmallIcon(R.drawable.ic_stat_cynoro)
            .setContentTitle(event.title)
            .setContentText(event.body)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    open,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        // Tagged by key, so a repeated event replaces its notification instead of stacking.
        manager.notify(event.key, 0, notification)
    }

    /**
     * The when has no else branch, so a new category won't compile until it gets a channel here.
     */
    private fun channelOf(category: NotificationCategory) = when (category) {
        // Only due-date reminders get high importance, so only they may appear as heads-up
        // notifications.
        NotificationCategory.DUE_DATE_REMINDER ->
            NotificationChannel(category.name, "Due-date reminders", NotificationManager.IMPORTANCE_HIGH)
        NotificationCategory.ASSIGNMENT ->
            NotificationChannel(category.name, "Assignments", NotificationManager.IMPORTANCE_DEFAULT)
        NotificationCategory.INVITATIONS ->
            NotificationChannel(category.name, "Invitations to a List", NotificationManager.IMPORTANCE_DEFAULT)
    }
}
