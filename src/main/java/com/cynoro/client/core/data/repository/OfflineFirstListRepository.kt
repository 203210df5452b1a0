/*
 * Keeps a local SQLDelight cache of the signed-in user's to-do lists in step with the server and
 * exposes it as a flow. Each mutating call first calls the network. It then writes the returned
 * payload into the lists and memberships tables on the IO dispatcher. Removal paths delete
 * membership rows and then sweep lists, items, subitems, attachments and series left without a
 * parent. Failures come back as Result.failure mapped through toDataError, while coroutine
 * cancellation is rethrown. The user id is read from the session manager's current state.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.SelectListsForUser
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoList
import com.cynoro.client.core.network.datasource.ListNetworkDataSource
import com.cynoro.client.core.network.dto.CreateListRequestBody
import com.cynoro.client.core.network.dto.ListResponseBody
import com.cynoro.client.core.network.dto.UpdateListRequestBody
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Offline-first implementation of [ListRepository]. The cache is populated from the server and read through
 * [observeLists]; every mutation persists locally before returning. See [ListRepository].
 */
internal class OfflineFirstListRepository(
    private val network: ListNetworkDataSource,
    private val database: CynoroDatabase,
    private val sessionManager: SessionManager,
    private val ioDispatcher: CoroutineDispatcher,
) : ListRepository {

    /**
     * flatMapLatest drops the previous user's query whenever the session state changes, so a
     * logout or user switch never leaks the old user's rows. While logged out the flow emits a
     * single empty list.
     */
    override fun observeLists(): Flow<List<TodoList>> =
        sessionManager.state.flatMapLatest { state ->
            if (state !is SessionState.LoggedIn) flowOf(emptyList()) else
                database.membershipsQueries.selectListsForUser(state.userId.value)
                    .asFlow()
                    .mapToList(ioDispatcher)
                    .map { rows -> rows.map { it.toModel() } }
        }

    override suspend fun refresh(): Result<Unit> {
        return try {
            val userId = requireUserId()
            // The fetch runs before the transaction opens, so a network failure leaves the cache
            // exactly as it was.
            val lists = network.getLists()
            withContext(ioDispatcher) {
                database.transaction {
                    // The server returns exactly the lists the caller is a member of, so drop their
                    // cached memberships first, then re-cache the returned set, then sweep the rows
                    // left without a parent.
                    database.membershipsQueries.deleteAllForUser(userId)
                    lists.forEach { cache(it, userId) }
                    database.listsQueries.deleteWithoutMembership()
                    // The sweeps run parent to child, so each one sees the rows removed by the
                    // step before it: lists lose their membership, then items lose their list,
                    // then subitems, attachments and series lose their item.
                    database.todoItemsQueries.deleteWithoutList()
                    database.subitemsQueries.deleteWithoutTodoItem()
                    database.attachmentsQueries.deleteWithoutTodoItem()
                    database.seriesQueries.deleteWithoutTodoItem()
                }
            }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error.toDataError())
        }
    }

    override suspend fun createList(name: String, emojiIcon: String): Result<Unit> =
        try {
            // Calling requireUserId first means a logged-out caller gets a Rejected failure
            // without any server call.
            val userId = requireUserId()
            val list = network.createList(CreateListRequestBody(name = name, emojiIcon = emojiIcon))
            withContext(ioDispatcher) {
                // The cached rows and the notified key are written in one transaction, so they
                // appear together or not at all; for a list with id abc the stored key is
                // list:abc.
                database.transaction {
                    cache(list, userId)
                    // Record the new list as already notified.
                    database.notificationsQueries.insertNotifiedKey("list:${list.id}")
                }
            }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error.toDataError())
        }

    override suspend fun editList(listId: ListId, name: String, emojiIcon: String): Result<Unit> =
        try {
            val userId = requireUserId()
            val list = network.updateList(listId.value, UpdateListRequestBody(name = name, emojiIcon = emojiIcon))
            // The server response, not the submitted name and icon, is what gets cached, so
            // server-side values such as updatedAt replace the local ones.
            withContext(ioDispatcher) { cache(list, userId) }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error.toDataError())
        }

    override suspend fun reorderList(listId: ListId, orderingKey: String): Result<Unit> =
        try {
            val userId = requireUserId()
            // Only the ordering key is sent; the full returned payload still overwrites the cached
            // list and membership rows.
            val list = network.updateList(listId.value, UpdateListRequestBody(orderingKey = orderingKey))
            withContext(ioDispatcher) { cache(list, userId) }
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error.toDataError())
        }

    override suspend fun deleteList(listId: ListId): Result<Unit> =
        try {
            // No user id is read here. The local cache is cleared only after the server call
            // succeeds, so a failed delete keeps the list visible.
            network.deleteList(listId.value)
            forgetList(listId)
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error.toDataError())
        }

    override suspend fun leaveList(listId: ListId): Result<Unit> =
        try {
            val userId = requireUserId()
            // Leaving passes the caller's own id, then reuses the same local cleanup as deletion.
            network.leaveList(listId.value, userId)
            forgetList(listId)
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error.toDataError())
        }

    override suspend fun forgetList(listId: ListId) {
        withContext(ioDispatcher) {
            database.transaction {
                // The membership delete is keyed by list id alone, so every cached membership for
                // that list is removed, not only the current user's.
                database.membershipsQueries.deleteForList(listId.value)
                database.listsQueries.deleteWithoutMembership()
                database.todoItemsQueries.deleteWithoutList()
                database.subitemsQueries.deleteWithoutTodoItem()
                database.attachmentsQueries.deleteWithoutTodoItem()
                database.seriesQueries.deleteWithoutTodoItem()
            }
        }
    }

    /**
     * This takes a snapshot of the current state without waiting, so a call made during login
     * fails immediately with NOT_LOGGED_IN.
     */
    private fun requireUserId(): String =
        (sessionManager.state.value as? SessionState.LoggedIn)?.userId?.value
            ?: throw DataError.Rejected("NOT_LOGGED_IN", "Not logged in.")

    /** Writes one server list payload into the list and membership cache rows. */
    private fun cache(list: ListResponseBody, userId: String) {
        database.listsQueries.insertOrReplace(
            id = list.id,
            name = list.name,
            emojiIcon = list.emojiIcon,
            updatedAt = list.updatedAt,
        )
        // The membership row takes its id from the payload's membershipId and its user from the
        // caller, and it carries the per-user role and ordering key.
        database.membershipsQueries.insertOrReplace(
            id = list.membershipId,
            userId = userId,
            listId = list.id,
            role = list.role,
            orderingKey = list.orderingKey,
            updatedAt = list.updatedAt,
        )
    }

    /**
     * Converts the joined query row into the model; role and orderingKey come from the user's
     * membership.
     */
    private fun SelectListsForUser.toModel(): TodoList =
        TodoList(
            id = ListId(id),
            name = name,
            emojiIcon = emojiIcon,
            role = role,
            orderingKey = orderingKey,
        )
}
