package com.cynoro.client.feature.todoitem

import kotlinx.serialization.Serializable

/**
 * Navigation key of the item view screen.
 *
 * A typed `data class` instead of a string route with parameters.
 * [archived] is the archive mode.
 */
@Serializable
data class TodoItemViewRoute(
    val listId: String,
    val todoItemId: String,
    val archived: Boolean = false,
)
