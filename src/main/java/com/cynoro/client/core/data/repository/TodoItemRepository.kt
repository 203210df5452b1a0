package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.flow.Flow

interface TodoItemRepository {
    /** Active items of one list. */
    fun observeActiveTodoItems(listId: ListId): Flow<List<TodoItem>>

    /** Active items across all lists. */
    fun observeAllActiveTodoItems(): Flow<List<TodoItem>>

    /** Single item. */
    fun observeTodoItem(todoItemId: TodoItemId): Flow<TodoItem?>

    /** Items completed recently enough to be offered for undo. */
    fun observeUndoableCompletions(): Flow<List<TodoItem>>

    suspend fun refresh(listId: ListId): Result<Unit>
    /** `subitemTitles` are optional subitems created together with the item. */
    suspend fun createTodoItem(
        listId: ListId,
        draft: TodoItemDraft,
        subitemTitles: List<String> = emptyList(),
    ): Result<TodoItemId>
    suspend fun updateTodoItem(listId: ListId, todoItemId: TodoItemId, draft: TodoItemDraft): Result<Unit>
    suspend fun deleteTodoItem(listId: ListId, todoItemId: TodoItemId): Result<Unit>
    suspend fun reorderTodoItem(listId: ListId, todoItemId: TodoItemId, orderingKey: String): Result<Unit>
    /** Re-sorts the list by [criterion]; undoable via [undoResort]. */
    suspend fun resortTodoItems(listId: ListId, criterion: ResortCriterion): Result<Unit>
    /** Restores the order from before the last re-sort. */
    suspend fun undoResort(listId: ListId): Result<Unit>

    /** Requests archiving of the item; undoable via [undoArchive]. */
    suspend fun requestArchive(listId: ListId, todoItemId: TodoItemId)
    suspend fun undoArchive(todoItemId: TodoItemId)
}
