package com.cynoro.client.core.data.notification

import kotlin.time.Instant

import kotlinx.datetime.TimeZone

/** The current instant and time zone used for notification scheduling. */
interface NotificationClock {
    /**
     * Injected so scheduling can be tested against a fixed instant.
     */
    fun now(): Instant

    /**
     * Zone used to turn wall-clock reminder times into instants.
     */
    fun timeZone(): TimeZone
}
