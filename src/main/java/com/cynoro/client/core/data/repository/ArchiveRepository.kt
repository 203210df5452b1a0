package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

/**
 * Fetches a list's archived items one page at a time.
 */
interface ArchiveRepository {
    /**
     * Loads one page of the list's archived items. [cursor] is null for the first page.
     */
    suspend fun loadPage(listId: ListId, cursor: String?): Result<ArchivePage>

    /**
     * Fetches a single archived item and its attachments.
     */
    suspend fun loadTodoItem(listId: ListId, todoItemId: TodoItemId): Result<FetchedTodoItem>
}
