package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Priority
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/**
 * A to-do item with its attachments. The optional fields may be omitted, giving null; an archived
 * item has archivedAt set.
 */
@Serializable
data class TodoItemResponseBody(
    val id: String,
    val listId: String,
    val title: String,
    val description: String? = null,
    val dueDate: LocalDate? = null,
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    val orderingKey: String,
    val assigneeId: String? = null,
    val assigneeDisplayName: String? = null,
    val assigneeAvatarVersion: Long? = null,
    val repeat: RepeatResponseBody? = null,
    val revealDate: LocalDate? = null,
    val archivedAt: Instant? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val attachments: List<AttachmentResponseBody> = emptyList(),
)
