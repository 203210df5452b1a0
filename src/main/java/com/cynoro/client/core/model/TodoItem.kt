/*
 * Holds one to-do entry with its list, text, optional due date and time, priority, assignee,
 * repeat rule, reveal date and archive time. Only isHiddenOn adds behaviour, comparing the reveal
 * date with a given day.
 */
package com.cynoro.client.core.model

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The comparison is strict, so an item is hidden the day before its reveal date and shown on the
 * reveal date itself; a null reveal date never hides it.
 */
data class TodoItem(
    val id: TodoItemId,
    val listId: ListId,
    val title: String,
    val description: String?,
    val dueDate: LocalDate?,
    val dueTime: LocalTime?,
    val priority: Priority?,
    val orderingKey: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val assigneeId: UserId? = null,
    val assigneeName: String? = null,
    val repeat: Repeat? = null,
    val revealDate: LocalDate? = null,
    val archivedAt: Instant? = null,
    val assigneeAvatarVersion: Long? = null,
) {
    // An item is hidden while its reveal date is still after the given day.
    fun isHiddenOn(today: LocalDate): Boolean = revealDate != null && revealDate > today
}
