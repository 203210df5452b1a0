package com.cynoro.client.core.model

/**
 * orderingKey is a string, so subitems compare by string order, not numerically.
 */
data class Subitem(
    val id: SubitemId,
    val todoItemId: TodoItemId,
    val title: String,
    val done: Boolean,
    val orderingKey: String,
)
