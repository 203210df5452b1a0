/*
 * Answers NotificationClock queries from the live device clock.
 */
package com.cynoro.client.core.data.notification

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.TimeZone

/** The real device clock. */
object SystemNotificationClock : NotificationClock {
    override fun now(): Instant = Clock.System.now()

    /**
     * Read on each call, so device zone changes apply.
     */
    override fun timeZone(): TimeZone = TimeZone.currentSystemDefault()
}
