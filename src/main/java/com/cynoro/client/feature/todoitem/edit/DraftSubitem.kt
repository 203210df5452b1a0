package com.cynoro.client.feature.todoitem.edit

/**
 * Черновой подпункт, ещё не сохранённый. [localId] — локальный идентификатор.
 */
data class DraftSubitem(
    val localId: Long,
    val title: String,
)
