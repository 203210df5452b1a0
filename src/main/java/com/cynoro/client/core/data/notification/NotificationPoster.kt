package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.NotificationEvent

/** The platform channel that posts notifications. */
interface NotificationPoster {
    /**
     * Posts one event; callers decide which events are due.
     */
    suspend fun post(event: NotificationEvent)
}
