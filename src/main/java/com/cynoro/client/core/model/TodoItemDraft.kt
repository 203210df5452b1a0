package com.cynoro.client.core.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Draft of a new item before creation, so it carries no id, list, ordering key or timestamps.
 */
data class TodoItemDraft(
    val title: String,
    val description: String? = null,
    val dueDate: LocalDate? = null,
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    val assigneeId: UserId? = null,
    // Repeat rule for the new item; null when it does not repeat.
    val repeat: Repeat? = null,
)
