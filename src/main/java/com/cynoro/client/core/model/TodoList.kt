/*
 * Describes one list with its name, emoji icon, role and ordering key.
 */
package com.cynoro.client.core.model

data class TodoList(
    val id: ListId,
    val name: String,
    val emojiIcon: String,
    val role: Role,
    val orderingKey: String,
)
