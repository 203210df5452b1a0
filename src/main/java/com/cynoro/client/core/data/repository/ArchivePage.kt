/*
 * Holds one archive page and the cursor for requesting the next.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.TodoItem

data class ArchivePage(
    val items: List<TodoItem>,
    val nextCursor: String?,
)
