/*
 * Sits in front of write submission, the change queue and the local cache. Writes go to the
 * gateway, and completion state is read from the queue. Each refresh from the server first
 * overwrites the cache, then replays every queued change on top, so pending local edits stay
 * visible.
 */
package com.cynoro.client.core.data.sync

import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow

class OfflineStore(
    private val writes: WriteGateway,
    private val queue: ChangeQueue,
    private val cache: CacheWriter,
) {

    suspend fun submit(change: Change, holdFor: Duration? = null) {
        writes.submit(change, holdFor)
    }

    /**
     * The result is whatever the queue's cancelArchive reports for this item.
     */
    suspend fun takeBackCompletion(todoItemId: String): Boolean =
        queue.cancelArchive(todoItemId)

    fun observeCompleting(): Flow<Set<String>> = queue.observeArchived()

    fun observeUndoableCompletions(): Flow<Set<String>> = queue.observeUndoable()

    // Server data replaces the cache, then queued local changes are applied on top again.
    suspend fun replaceList(listId: String, items: List<TodoItemResponseBody>) {
        cache.replaceList(listId, items)
        // This must run after the replace; in the reverse order, the server data would overwrite
        // the replayed edits.
        cache.reapply(queue.all())
    }

    suspend fun replaceSubitems(todoItemId: String, subitems: List<SubitemResponseBody>) {
        cache.replaceSubitems(todoItemId, subitems)
        cache.reapply(queue.all())
    }

    suspend fun storeTodoItems(items: List<TodoItemResponseBody>) {
        items.forEach { cache.storeTodoItem(it) }
        cache.reapply(queue.all())
    }
}
