package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.NotificationEvent

/** The [NotificationPoster] to use on platforms that can't post notifications: drops each event. */
object NoOpNotificationPoster : NotificationPoster {
    /**
     * It returns at once; the event is neither posted nor kept.
     */
    override suspend fun post(event: NotificationEvent) = Unit
}
