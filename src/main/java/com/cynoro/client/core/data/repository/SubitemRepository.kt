package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Subitem
import kotlinx.coroutines.flow.Flow

interface SubitemRepository {
    fun observeSubitems(todoItemId: String): Flow<List<Subitem>>
    suspend fun refresh(listId: String, todoItemId: String): Result<Unit>
    suspend fun createSubitem(listId: String, todoItemId: String, title: String): Result<Unit>
    suspend fun renameSubitem(listId: String, todoItemId: String, subitemId: String, title: String): Result<Unit>
    suspend fun setSubitemDone(listId: String, todoItemId: String, subitemId: String, done: Boolean): Result<Unit>
    suspend fun deleteSubitem(listId: String, todoItemId: String, subitemId: String): Result<Unit>
    suspend fun reorderSubitem(listId: String, todoItemId: String, subitemId: String, orderingKey: String): Result<Unit>
}
