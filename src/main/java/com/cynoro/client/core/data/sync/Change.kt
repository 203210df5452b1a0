package com.cynoro.client.core.data.sync

import com.cynoro.client.core.model.Priority
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single offline mutation. Every item-scoped mutation carries both [listId] and [todoItemId].
 * A field change carries the full post-edit [TodoItemField]/[SubitemField] value.
 */
@Serializable
sealed interface Change {
    val listId: String
    val todoItemId: String

    /**
     * Per-field key identifying the entity + field a change targets; null for changes that are not
     * tied to a single field.
     */
    val fieldKey: String? get() = null

    /**
     * Each SerialName string is the type discriminator written when a change is encoded; renaming
     * one stops values encoded under the old name from decoding.
     */
    @Serializable
    @SerialName("setTodoItem")
    data class SetTodoItem(
        override val listId: String,
        override val todoItemId: String,
        val field: TodoItemField,
    ) : Change {
        override val fieldKey get() = "item:$todoItemId:${field.name}"
    }

    @Serializable
    @SerialName("setSubitem")
    data class SetSubitem(
        override val listId: String,
        override val todoItemId: String,
        val subitemId: String,
        val field: SubitemField,
    ) : Change {
        override val fieldKey get() = "subitem:$subitemId:${field.name}"
    }

    /**
     * Only title is required; every other property defaults to null. Like the deletes and the
     * subitem create, this change keeps the null fieldKey.
     */
    @Serializable
    @SerialName("createTodoItem")
    data class CreateTodoItem(
        override val listId: String,
        override val todoItemId: String,
        val title: String,
        val description: String? = null,
        val dueDate: LocalDate? = null,
        val dueTime: LocalTime? = null,
        val priority: Priority? = null,
        val assigneeId: String? = null,
        val assigneeName: String? = null,
        val repeat: RepeatSettings? = null,
    ) : Change

    @Serializable
    @SerialName("deleteTodoItem")
    data class DeleteTodoItem(
        override val listId: String,
        override val todoItemId: String,
    ) : Change

    @Serializable
    @SerialName("createSubitem")
    data class CreateSubitem(
        override val listId: String,
        override val todoItemId: String,
        val subitemId: String,
        val title: String,
    ) : Change

    @Serializable
    @SerialName("deleteSubitem")
    data class DeleteSubitem(
        override val listId: String,
        override val todoItemId: String,
        val subitemId: String,
    ) : Change

    @Serializable
    @SerialName("archiveTodoItem")
    data class ArchiveTodoItem(
        override val listId: String,
        override val todoItemId: String,
        val completedOn: LocalDate,
    ) : Change {
        override val fieldKey get() = "item:$todoItemId:archive"
    }
}

/**
 * Gives subitemId for the three subitem kinds and null for every item-level change.
 */
val Change.subitemId: String?
    get() = when (this) {
        is Change.CreateSubitem -> subitemId
        is Change.SetSubitem -> subitemId
        is Change.DeleteSubitem -> subitemId
        else -> null
    }
