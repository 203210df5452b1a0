package com.cynoro.client.core.data.notification

import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow

/**
 * Posts the notifications that are due and reports when the next one is scheduled.
 */
interface NotificationCoordinator {
    /** Syncs, then posts the notifications that are due. */
    suspend fun syncAndNotify(): Result<Unit>

    /** Posts now due notifications without waiting on the network. */
    suspend fun notifyDue()

    /** The instant of the next pending reminder, or null when none remain. */
    suspend fun nextReminderAt(): Instant?

    /** Emits the instant of the next pending reminder as it changes. */
    fun observeNextReminder(): Flow<Instant?>
}
