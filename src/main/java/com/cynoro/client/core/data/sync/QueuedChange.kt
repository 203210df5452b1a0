package com.cynoro.client.core.data.sync

import kotlin.time.Instant

/**
 * One pending [Change] together with what the sync worker needs to replay it: [seq] orders the replay and
 * [notBefore], when set, is the earliest time the change may be retried.
 */
data class QueuedChange(
    val seq: Long,
    val change: Change,
    val changedAt: Instant,
    val notBefore: Instant?,
)
