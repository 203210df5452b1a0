package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import java.util.concurrent.CancellationException

/**
 * Reconciles the cache with the server once a change's fate is known.
 *
 *  - [revert]: refetches the change's item and, for a subitem change, its subitems; an item rejected with a
 *    not-found code or a subitem missing from the server is dropped from the cache; any other failure is ignored.
 *  - [forget]: drops the change's entity from the cache without asking the server.
 *  - [refetchList]: replaces the cached list with the server's current contents.
 *
 * Read failures never surface out: a refetch is best-effort and leaves the cache as it was.
 */
class Refetcher(
    private val todoItems: TodoItemNetworkDataSource,
    private val subitems: SubitemNetworkDataSource,
    private val cache: CacheWriter,
) {
    /**
     * Re-pulls the change's item and, for a subitem change, the item's subitems; whatever is gone on the server
     * is dropped from the cache.
     */
    suspend fun revert(change: Change) {
        val item = tryFetch { todoItems.getTodoItem(change.listId, change.todoItemId) }
        item.getOrNull()?.let { cache.storeTodoItem(it) }
        // Only a not-found style rejection removes the item; network or other failures keep the
        // cached copy, so a flaky read never deletes data.
        if (item.exceptionOrNull()?.isGone() == true) {
            cache.removeTodoItem(change.todoItemId)
        }
        val subitemId = change.subitemId ?: return
        // A failed sibling read returns early, so the subitem is neither refreshed nor removed.
        val siblings = tryFetch { subitems.getSubitems(change.listId, change.todoItemId) }.getOrNull() ?: return
        siblings.forEach { cache.storeSubitem(it) }
        // A subitem the server no longer lists is gone.
        if (siblings.none { it.id == subitemId }) {
            cache.removeSubitem(subitemId)
        }
    }

    /** Drops the change's subitem, or its item when it has no subitem, from the cache. */
    suspend fun forget(change: Change) {
        // The elvis only runs when subitemId is null, since removeSubitem is reached only for a
        // non-null id; an item is never dropped for a subitem change.
        change.subitemId?.let { cache.removeSubitem(it) } ?: cache.removeTodoItem(change.todoItemId)
    }

    /**
     * Re-pulls the list's full server contents and replaces the cached list with them. A failed read leaves the
     * cache as-is and is never surfaced.
     */
    suspend fun refetchList(listId: String) {
        // An empty server list still replaces the cache, clearing it; only a failed read is
        // skipped.
        val snapshot = tryFetch { todoItems.getTodoItems(listId) }.getOrNull() ?: return
        cache.replaceList(listId, snapshot)
    }

    /** Runs a repair read; cancellation is re-thrown, any other failure is returned as a [DataError]. */
    private inline fun <T> tryFetch(fetch: () -> T): Result<T> =
        try {
            Result.success(fetch())
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate so the sync job stops; catching it as a
            // failure would let a cancelled refetch keep writing to the cache.
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    /**
     * LIST_NOT_FOUND also counts, so a deleted parent list drops the item too.
     */
    private fun Throwable.isGone(): Boolean = this is DataError.Rejected && code in GONE_CODES

    companion object {
        // Rejection codes meaning the entity, or its parent list, no longer exists on the server.
        val GONE_CODES = setOf("TODO_ITEM_NOT_FOUND", "SUBITEM_NOT_FOUND", "LIST_NOT_FOUND")
    }
}
