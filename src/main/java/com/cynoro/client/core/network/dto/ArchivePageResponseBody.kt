package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * nextCursor defaults to null, so responses without it still deserialize.
 */
@Serializable
data class ArchivePageResponseBody(
    val items: List<TodoItemResponseBody>,
    val nextCursor: String? = null,
)
