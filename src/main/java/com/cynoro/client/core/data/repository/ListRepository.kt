package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoList

import kotlinx.coroutines.flow.Flow

interface ListRepository {
    /** Every todo list the user belongs to. */
    fun observeLists(): Flow<List<TodoList>>

    /**
     * Brings the viewer's lists in line with the server.
     */
    suspend fun refresh(): Result<Unit>

    /**
     * Changes a todo list's name and emoji icon.
     */
    suspend fun editList(listId: ListId, name: String, emojiIcon: String): Result<Unit>

    /**
     * Moves a list to the position given by [orderingKey].
     */
    suspend fun reorderList(listId: ListId, orderingKey: String): Result<Unit>

    /**
     * Deletes a todo list.
     */
    suspend fun deleteList(listId: ListId): Result<Unit>

    /**
     * Creates a todo list.
     */
    suspend fun createList(name: String, emojiIcon: String): Result<Unit>

    /**
     * Removes the signed-in user from a list.
     */
    suspend fun leaveList(listId: ListId): Result<Unit>

    /**
     * Drops a list from the local cache.
     */
    suspend fun forgetList(listId: ListId)
}
