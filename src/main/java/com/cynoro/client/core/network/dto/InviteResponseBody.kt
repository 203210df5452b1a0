package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A pending invite; inviterName may be omitted, giving null.
 */
@Serializable
data class InviteResponseBody(
    val id: String,
    val listId: String,
    val listName: String,
    val listEmojiIcon: String,
    val email: String,
    val role: Role,
    val inviterName: String? = null,
    val expiresAt: Instant,
)
