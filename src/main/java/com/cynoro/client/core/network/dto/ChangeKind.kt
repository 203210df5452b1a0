package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name; the names equal the kind strings stored by the change queue.
 */
@Serializable
enum class ChangeKind {
    CREATE_TODO_ITEM,
    UPDATE_TODO_ITEM,
    ARCHIVE_TODO_ITEM,
    DELETE_TODO_ITEM,
    CREATE_SUBITEM,
    UPDATE_SUBITEM,
    DELETE_SUBITEM,
}
