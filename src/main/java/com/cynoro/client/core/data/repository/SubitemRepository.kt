package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.flow.Flow

interface SubitemRepository {
    fun observeSubitems(todoItemId: TodoItemId): Flow<List<Subitem>>
    suspend fun refresh(listId: ListId, todoItemId: TodoItemId): Result<Unit>
    suspend fun createSubitem(listId: ListId, todoItemId: TodoItemId, title: String): Result<Unit>
    suspend fun renameSubitem(listId: ListId, todoItemId: TodoItemId, subitemId: SubitemId, title: String): Result<Unit>
    suspend fun setSubitemDone(listId: ListId, todoItemId: TodoItemId, subitemId: SubitemId, done: Boolean): Result<Unit>
    suspend fun deleteSubitem(listId: ListId, todoItemId: TodoItemId, subitemId: SubitemId): Result<Unit>
    /**
     * Position is given as a string ordering key rather than a numeric index.
     */
    suspend fun reorderSubitem(listId: ListId, todoItemId: TodoItemId, subitemId: SubitemId, orderingKey: String): Result<Unit>
}
