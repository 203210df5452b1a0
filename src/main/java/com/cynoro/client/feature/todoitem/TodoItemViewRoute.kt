package com.cynoro.client.feature.todoitem

import kotlinx.serialization.Serializable

/**
 * Навигационный ключ экрана просмотра пункта.
 *
 * Типизированный `data class` вместо строкового маршрута с параметрами.
 * [archived] — архивный режим.
 */
@Serializable
data class TodoItemViewRoute(
    val listId: String,
    val todoItemId: String,
    val archived: Boolean = false,
)
