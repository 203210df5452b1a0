package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.flow.Flow

interface TodoItemRepository {
    /** Active items of one list. */
    fun observeActiveTodoItems(listId: String): Flow<List<TodoItem>>

    /** Active items across all lists. */
    fun observeAllActiveTodoItems(): Flow<List<TodoItem>>

    /** Single item. */
    fun observeTodoItem(todoItemId: String): Flow<TodoItem?>

    /** Items completed recently enough to be offered for undo. */
    fun observeUndoableCompletions(): Flow<List<TodoItem>>

    suspend fun refresh(listId: String): Result<Unit>
    /** `subitemTitles` are optional subitems created together with the item. */
    suspend fun createTodoItem(
        listId: String,
        draft: TodoItemDraft,
        subitemTitles: List<String> = emptyList(),
    ): Result<TodoItemId>
    suspend fun updateTodoItem(listId: String, todoItemId: String, draft: TodoItemDraft): Result<Unit>
    suspend fun deleteTodoItem(listId: String, todoItemId: String): Result<Unit>
    suspend fun reorderTodoItem(listId: String, todoItemId: String, orderingKey: String): Result<Unit>
    /** Re-sorts the list by [criterion]; undoable via [undoResort]. */
    suspend fun resortTodoItems(listId: String, criterion: ResortCriterion): Result<Unit>
    /** Restores the order from before the last re-sort. */
    suspend fun undoResort(listId: String): Result<Unit>

    /** Requests archiving of the item; undoable via [undoArchive]. */
    suspend fun requestArchive(listId: String, todoItemId: String)
    suspend fun undoArchive(todoItemId: String)
}
