/*
 * Exposes the pending-change count, refusal events and a manual flush that reports success or
 * failure.
 */
package com.cynoro.client.core.data.sync

import kotlinx.coroutines.flow.Flow

interface ChangeSync {

    val refusals: Flow<Int>

    fun observePendingCount(): Flow<Int>

    suspend fun flush(): Result<Unit>
}
