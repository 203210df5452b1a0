/*
 * Invites an email to a list with a role until expiresAt; inviterName may be null.
 */
package com.cynoro.client.core.model

import kotlin.time.Instant

data class Invite(
    val id: String,
    val listId: ListId,
    val listName: String,
    val listEmojiIcon: String,
    val email: String,
    val role: Role,
    val inviterName: String?,
    val expiresAt: Instant,
)
