/*
 * Result row pairing a list's name and emoji icon with a role, ordering key and update time.
 */
package com.cynoro.client.core.database

import com.cynoro.client.core.model.Role
import kotlin.time.Instant

data class SelectListsForUser(
    val id: String,
    val name: String,
    val emojiIcon: String,
    val role: Role,
    val orderingKey: String,
    val updatedAt: Instant,
)
