package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.Priority
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Only id, listId, title, orderingKey, createdAt and updatedAt are non-null.
 */
data class TodoItemEntity(
    val id: String,
    val listId: String,
    val title: String,
    val description: String?,
    val dueDate: LocalDate?,
    val dueTime: LocalTime?,
    val priority: Priority?,
    val orderingKey: String,
    val assigneeId: String?,
    val assigneeName: String?,
    val seriesId: String?,
    val revealDate: LocalDate?,
    val createdAt: Instant,
    val updatedAt: Instant,
    val assigneeAvatarVersion: Long?,
) {
    /**
     * Each adapter converts one typed column to a String and back, and same-typed columns still
     * get separate adapters.
     */
    class Adapter(
        val dueDateAdapter: ColumnAdapter<LocalDate, String>,
        val dueTimeAdapter: ColumnAdapter<LocalTime, String>,
        val priorityAdapter: ColumnAdapter<Priority, String>,
        val revealDateAdapter: ColumnAdapter<LocalDate, String>,
        val createdAtAdapter: ColumnAdapter<Instant, String>,
        val updatedAtAdapter: ColumnAdapter<Instant, String>,
    )
}
