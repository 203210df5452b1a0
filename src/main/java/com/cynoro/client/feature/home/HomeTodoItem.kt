package com.cynoro.client.feature.home

import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoList

/**
 * The list is nullable, so an item may appear without its owning list.
 */
data class HomeTodoItem(
    val item: TodoItem,
    val list: TodoList?,
)
