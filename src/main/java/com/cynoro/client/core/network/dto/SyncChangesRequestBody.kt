package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One batch of queued changes, applied by the server in order.
 */
@Serializable
data class SyncChangesRequestBody(
    val changes: List<ChangeRequestBody>,
)
