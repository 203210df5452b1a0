package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

/**
 * Identifies the todo item being viewed: the list it belongs to, the item's own id, and
 * whether it is archived.
 */
data class ViewedTodoItem(
    val listId: ListId,
    val todoItemId: TodoItemId,
    val archived: Boolean = false,
)
