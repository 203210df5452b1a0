package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.data.sync.Change
import com.cynoro.client.core.data.sync.OfflineStore
import com.cynoro.client.core.data.sync.SubitemField
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.SubitemEntity
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import java.util.concurrent.CancellationException
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Offline-first [SubitemRepository] backed by the local database and the [OfflineStore]. */
internal class OfflineFirstSubitemRepository(
    private val network: SubitemNetworkDataSource,
    private val database: CynoroDatabase,
    private val store: OfflineStore,
    private val ioDispatcher: CoroutineDispatcher,
) : SubitemRepository {

    /**
     * The query re-emits whenever its table changes. mapToList runs each query on ioDispatcher,
     * and every row is then converted with toModel.
     */
    override fun observeSubitems(todoItemId: TodoItemId): Flow<List<Subitem>> =
        database.subitemsQueries
            .selectForTodoItem(todoItemId.value)
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { it.toModel() } }

    override suspend fun refresh(listId: ListId, todoItemId: TodoItemId): Result<Unit> =
        try {
            val subitems = network.getSubitems(listId.value, todoItemId.value)
            store.replaceSubitems(todoItemId.value, subitems)
            Result.success(Unit)
        } catch (failure: CancellationException) {
            // Cancellation must escape rather than become Result.failure, or a cancelled caller
            // would keep running as if it had received an error.
            throw failure
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun createSubitem(listId: ListId, todoItemId: TodoItemId, title: String): Result<Unit> =
        try {
            // The new subitem's id is generated here as a random UUID string and carried inside
            // the Change, so creation does not wait on the server to assign one.
            store.submit(Change.CreateSubitem(listId.value, todoItemId.value, Uuid.random().toString(), title))
            Result.success(Unit)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }

    override suspend fun renameSubitem(
        listId: ListId,
        todoItemId: TodoItemId,
        subitemId: SubitemId,
        title: String,
    ): Result<Unit> = setField(listId, todoItemId, subitemId, SubitemField.Title(title))

    override suspend fun setSubitemDone(
        listId: ListId,
        todoItemId: TodoItemId,
        subitemId: SubitemId,
        done: Boolean,
    ): Result<Unit> = setField(listId, todoItemId, subitemId, SubitemField.Done(done))

    override suspend fun deleteSubitem(listId: ListId, todoItemId: TodoItemId, subitemId: SubitemId): Result<Unit> =
        try {
            // Deletion is only queued through the store, with the same error handling as the other
            // writes.
            store.submit(Change.DeleteSubitem(listId.value, todoItemId.value, subitemId.value))
            Result.success(Unit)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }

    /**
     * The ordering key is passed through unchanged; no check on its format happens in this method.
     */
    override suspend fun reorderSubitem(
        listId: ListId,
        todoItemId: TodoItemId,
        subitemId: SubitemId,
        orderingKey: String,
    ): Result<Unit> =
        setField(listId, todoItemId, subitemId, SubitemField.Position(orderingKey))

    /**
     * Rename, done and reorder all build a Change.SetSubitem here and differ only in the
     * SubitemField they pass.
     */
    private suspend fun setField(
        listId: ListId,
        todoItemId: TodoItemId,
        subitemId: SubitemId,
        field: SubitemField,
    ): Result<Unit> =
        try {
            store.submit(Change.SetSubitem(listId.value, todoItemId.value, subitemId.value, field))
            Result.success(Unit)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }

    /**
     * Converts a database row into the domain model, wrapping the raw id strings in their typed id
     * classes.
     */
    fun SubitemEntity.toModel(): Subitem = Subitem(
        id = SubitemId(id),
        todoItemId = TodoItemId(todoItemId),
        title = title,
        done = done,
        orderingKey = orderingKey,
    )
}
