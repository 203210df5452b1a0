/*
 * Pairs one fetched item with its attachments, as ArchiveRepository.loadTodoItem returns.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.TodoItem

data class FetchedTodoItem(
    val item: TodoItem,
    val attachments: List<Attachment>,
)
