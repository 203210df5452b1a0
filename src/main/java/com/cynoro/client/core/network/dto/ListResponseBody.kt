package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A list as the calling user sees it: role, orderingKey and membershipId belong to the caller's
 * membership.
 */
@Serializable
data class ListResponseBody(
    val id: String,
    val name: String,
    val emojiIcon: String,
    val role: Role,
    val orderingKey: String,
    val membershipId: String,
    val updatedAt: Instant,
)
