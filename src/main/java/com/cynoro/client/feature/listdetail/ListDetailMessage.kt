package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItemId

/**
 * One-shot results of the list detail screen, each carrying an [id] to tell repeated events apart.
 * [ItemCompleted] and [ResortApplied] offer Undo.
 */
sealed interface ListDetailMessage {
    val id: Long

    data class ItemCompleted(override val id: Long, val todoItemId: TodoItemId, val title: String) : ListDetailMessage

    data class ReorderFailed(override val id: Long) : ListDetailMessage

    data class DeleteListFailed(override val id: Long) : ListDetailMessage

    data class LeaveListFailed(override val id: Long, val lastAdmin: Boolean) : ListDetailMessage

    data class ResortApplied(override val id: Long, val criterion: ResortCriterion) : ListDetailMessage

    data class ResortFailed(override val id: Long) : ListDetailMessage
}
