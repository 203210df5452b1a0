package com.cynoro.client.feature.todoitem

import kotlinx.serialization.Serializable

/**
 * Create (no [todoItemId]) or edit an item in [listId]. Plain nullable Strings for navigation args;
 * converted to the typed ids when the ViewModel is created.
 */
@Serializable
data class TodoItemEditRoute(
    val listId: String,
    val todoItemId: String? = null,
)
