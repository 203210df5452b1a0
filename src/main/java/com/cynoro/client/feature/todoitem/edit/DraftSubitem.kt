package com.cynoro.client.feature.todoitem.edit

/**
 * A draft subitem, not saved yet. [localId] is its local identifier.
 */
data class DraftSubitem(
    val localId: Long,
    val title: String,
)
