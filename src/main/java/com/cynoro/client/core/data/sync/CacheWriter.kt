package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.notification.assignmentKey
import com.cynoro.client.core.data.repository.cacheAttachment
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Writes server state and local changes into the cached mirror.
 *
 * - [storeTodoItem] / [replaceList] mirror **server** state.
 * - [applyLocally] / [reapply] record local **changes** (see [Change]) in the cache the UI reads.
 */
class CacheWriter(
    private val database: CynoroDatabase,
    private val sessionManager: SessionManager,
    private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * Cache a single todo item as the server reports it, archived ones as absence. A repeating
     * item's series is cached too.
     *
     * [ownWrite] marks the response to a mutation of our own. When such a mutation assigns the
     * item to the current user, its assignment is recorded as already notified.
     */
    suspend fun storeTodoItem(item: TodoItemResponseBody, ownWrite: Boolean = false) = withContext(ioDispatcher) {
        // Archiving and live caching share one transaction, so readers never see the item half
        // removed or without its series.
        database.transaction {
            if (item.archivedAt != null) {
                deleteTodoItemRow(item.id)
            } else {
                cacheTodoItem(item)
                // drop series rows no todo item uses any more
                database.seriesQueries.deleteWithoutTodoItem()

                // Suppress the self-assignment notification.
                val me = (sessionManager.state.value as? SessionState.LoggedIn)?.userId
                // The assignee must match the logged-in user. A null user id while logged out
                // never matches, because a null assigneeId is excluded first.
                if (ownWrite && item.assigneeId != null && item.assigneeId == me?.value) {
                    database.notificationsQueries.insertNotifiedKey(
                        assignmentKey(item.id, item.repeat?.seriesId),
                    )
                }
            }
        }
    }

    /**
     * Replaces the cached items of one list with [items] — a fetched page. Subitems, series and
     * attachments left without a todo item are pruned afterwards.
     */
    suspend fun replaceList(listId: String, items: List<TodoItemResponseBody>) = withContext(ioDispatcher) {
        database.transaction {
            // Rows are deleted before the page is inserted, so items missing from the page drop
            // out of the cache. The orphan pruning below must run after the inserts, or the rows
            // of items still in the page would be pruned too.
            database.todoItemsQueries.deleteAllForList(listId)
            items.forEach { cacheTodoItem(it) }
            // Removing a list's items leaves their subitems, series and attachments behind. These
            // sweeps clear whatever no cached item references any more.
            database.subitemsQueries.deleteWithoutTodoItem()
            database.seriesQueries.deleteWithoutTodoItem()
            database.attachmentsQueries.deleteWithoutTodoItem()
        }
    }

    /**
     * Replaces one todo item's cached subitems with [subitems] — a fetched page, the subitem
     * counterpart of [replaceList].
     */
    suspend fun replaceSubitems(todoItemId: String, subitems: List<SubitemResponseBody>) = withContext(ioDispatcher) {
        database.transaction {
            // Subitems missing from the page are dropped. An empty page clears all of the item's
            // subitems.
            database.subitemsQueries.deleteAllForTodoItem(todoItemId)
            subitems.forEach { cacheSubitem(it) }
        }
    }

    /** Caches a single subitem as the server reports it — the echo of a subitem mutation. */
    suspend fun storeSubitem(subitem: SubitemResponseBody) = withContext(ioDispatcher) { cacheSubitem(subitem) }

    /** Drops a todo item — its subitems and attachments go with it — after the server reports it gone. */
    suspend fun removeTodoItem(todoItemId: String) = withContext(ioDispatcher) {
        database.transaction { deleteTodoItemRow(todoItemId) }
    }

    /** Drops a subitem after the server reports it gone. */
    suspend fun removeSubitem(subitemId: String) = withContext(ioDispatcher) {
        // No transaction is opened here: a single delete statement needs none.
        database.subitemsQueries.deleteById(subitemId)
    }

    /** Upserts a todo item with its series and replaces its cached attachments. */
    fun cacheTodoItem(item: TodoItemResponseBody) {
        // The series row is written before the item that points at it.
        item.repeat?.let { repeat ->
            database.seriesQueries.insertOrReplace(
                id = repeat.seriesId,
                listId = item.listId,
                intervalCount = repeat.intervalCount.toLong(),
                intervalUnit = repeat.intervalUnit,
                schedule = repeat.schedule,
                revealLeadDays = repeat.revealLeadDays.toLong(),
            )
        }
        database.todoItemsQueries.insertOrReplace(
            id = item.id,
            listId = item.listId,
            title = item.title,
            description = item.description,
            dueDate = item.dueDate,
            dueTime = item.dueTime,
            priority = item.priority,
            orderingKey = item.orderingKey,
            assigneeId = item.assigneeId,
            assigneeName = item.assigneeDisplayName,
            assigneeAvatarVersion = item.assigneeAvatarVersion,
            seriesId = item.repeat?.seriesId,
            revealDate = item.revealDate,
            createdAt = item.createdAt,
            updatedAt = item.updatedAt,
        )
        // Attachments are replaced, not merged, so one removed on the server disappears here. This
        // runs after the item upsert, inside the caller's transaction.
        database.attachmentsQueries.deleteAllForTodoItem(item.id)
        item.attachments.forEach { database.cacheAttachment(it) }
    }

    /** Upsert on id, owner derived from server payload. */
    fun cacheSubitem(subitem: SubitemResponseBody) {
        database.subitemsQueries.insertOrReplace(
            id = subitem.id,
            todoItemId = subitem.todoItemId,
            title = subitem.title,
            done = subitem.done,
            orderingKey = subitem.orderingKey,
            createdAt = subitem.createdAt,
            updatedAt = subitem.updatedAt,
        )
    }

    /**
     * Mirrors a freshly enqueued [change] into the cache so the local write shows up immediately,
     * as its own transaction, stamped [changedAt].
     */
    suspend fun applyLocally(change: Change, changedAt: Instant) = withContext(ioDispatcher) {
        // Applying the change in its own transaction means a failing write leaves no partial
        // change in the cache.
        database.transaction { apply(change, changedAt) }
    }

    /**
     * Re-applies the queued changes, in order, in one transaction. Each write is stamped with
     * the `changed_at` it was enqueued with.
     */
    suspend fun reapply(queued: List<QueuedChange>) = withContext(ioDispatcher) {
        database.transaction {
            // The changes are applied in queue order, so a later change to the same field wins,
            // and a create runs before the sets that target its row.
            queued.forEach { apply(it.change, it.changedAt) }
        }
    }

    /**
     * Applies one change to the cached rows: field assignment on existing rows, creations only
     * when the row is not there yet.
     */
    private fun apply(change: Change, changedAt: Instant) {
        // The when is exhaustive over Change, so a new change type fails to compile until it is
        // handled here.
        when (change) {
            is Change.CreateTodoItem -> insertTodoItem(change, changedAt)
            is Change.SetTodoItem -> setTodoItemField(change.listId, change.todoItemId, change.field)
            // nothing to mirror in the cache
            is Change.ArchiveTodoItem -> Unit
            is Change.DeleteTodoItem -> deleteTodoItemRow(change.todoItemId)
            is Change.CreateSubitem -> insertSubitem(change, changedAt)
            is Change.SetSubitem -> setSubitemField(change.subitemId, change.field)
            is Change.DeleteSubitem -> database.subitemsQueries.deleteById(change.subitemId)
        }
    }

    private fun insertTodoItem(change: Change.CreateTodoItem, changedAt: Instant) {
        // A row that is already cached wins: replaying a queued create must not overwrite fields
        // that later SetTodoItem changes or a server echo wrote.
        if (database.todoItemsQueries.selectById(change.todoItemId).executeAsOneOrNull() != null) return
        // The new item's ordering key goes after the list's current largest key. A null tail, as
        // in an empty list, is passed on to OrderingKeyGenerator.next.
        val tail = database.todoItemsQueries.maxOrderingKeyForList(change.listId).executeAsOneOrNull()?.maxKey
        database.todoItemsQueries.insertOrReplace(
            id = change.todoItemId,
            listId = change.listId,
            title = change.title,
            description = change.description,
            dueDate = change.dueDate,
            dueTime = change.dueTime,
            priority = change.priority,
            orderingKey = OrderingKeyGenerator.next(tail),
            assigneeId = change.assigneeId,
            assigneeName = change.assigneeName,
            assigneeAvatarVersion = null,
            seriesId = null,
            revealDate = null,
            createdAt = changedAt,
            updatedAt = changedAt,
        )
        // The repeat is linked after the insert because setRepeat looks up the item row to find
        // its series id.
        change.repeat?.let { setRepeat(change.listId, change.todoItemId, it) }
    }

    private fun setTodoItemField(listId: String, todoItemId: String, field: TodoItemField) {
        with(database.todoItemsQueries) {
            when (field) {
                is TodoItemField.Title -> updateTitle(field.value, todoItemId)
                is TodoItemField.Description -> updateDescription(field.value, todoItemId)
                is TodoItemField.Due -> updateDue(field.date, field.time, todoItemId)
                is TodoItemField.PriorityField -> updatePriority(field.value, todoItemId)
                is TodoItemField.Assignee -> updateAssignee(field.userId, field.displayName, null, todoItemId)
                is TodoItemField.Position -> updateOrderingKey(field.orderingKey, todoItemId)
                is TodoItemField.Repeat -> setRepeat(listId, todoItemId, field.settings)
            }
        }
    }

    // A null [settings] only detaches the item from its series; otherwise the item's series (or a
    // locally named one) is written and linked.
    private fun setRepeat(listId: String, todoItemId: String, settings: RepeatSettings?) {
        if (settings == null) {
            // Detaching clears the reveal date with the series link. The series row itself stays
            // until something calls deleteWithoutTodoItem.
            database.todoItemsQueries.updateSeries(seriesId = null, revealDate = null, id = todoItemId)
            return
        }
        // The series id is read before the series row is written. An item that already has a
        // server series keeps that id and its rows are overwritten in place; an item with none
        // gets a local id derived from its own id, so a replay rewrites the same series row.
        val seriesId = database.todoItemsQueries.selectById(todoItemId).executeAsOneOrNull()?.seriesId
            ?: "$LOCAL_SERIES_PREFIX$todoItemId"
        database.seriesQueries.insertOrReplace(
            id = seriesId,
            listId = listId,
            intervalCount = settings.intervalCount.toLong(),
            intervalUnit = settings.intervalUnit,
            schedule = settings.schedule,
            revealLeadDays = settings.revealLeadDays.toLong(),
        )
        // The current reveal date is read back and passed through unchanged, so linking a series
        // here never moves the item's reveal date.
        val revealDate = database.todoItemsQueries.selectById(todoItemId).executeAsOneOrNull()?.revealDate
        database.todoItemsQueries.updateSeries(seriesId, revealDate, todoItemId)
    }

    private fun insertSubitem(change: Change.CreateSubitem, changedAt: Instant) {
        // The tail key is read before the idempotence check, so a replayed create costs a query
        // but never changes the ordering key of the row already cached.
        val tail = database.subitemsQueries.maxOrderingKeyForTodoItem(change.todoItemId).executeAsOneOrNull()?.maxKey
        // a replayed `CreateSubitem` stays idempotent
        if (database.subitemsQueries.selectForTodoItem(change.todoItemId).executeAsList()
                .any { it.id == change.subitemId }
        ) return
        database.subitemsQueries.insertOrReplace(
            id = change.subitemId,
            todoItemId = change.todoItemId,
            title = change.title,
            done = false,
            orderingKey = OrderingKeyGenerator.next(tail),
            createdAt = changedAt,
            updatedAt = changedAt,
        )
    }

    private fun setSubitemField(subitemId: String, field: SubitemField) {
        with(database.subitemsQueries) {
            when (field) {
                is SubitemField.Title -> updateTitle(field.value, subitemId)
                is SubitemField.Done -> updateDone(field.value, subitemId)
                is SubitemField.Position -> updateOrderingKey(field.orderingKey, subitemId)
            }
        }
    }

    /**
     * Subitems and attachments are deleted explicitly. Each is its own statement, so callers wrap
     * this in a transaction.
     */
    private fun deleteTodoItemRow(todoItemId: String) {
        database.todoItemsQueries.deleteById(todoItemId)
        database.subitemsQueries.deleteAllForTodoItem(todoItemId)
        database.attachmentsQueries.deleteAllForTodoItem(todoItemId)
        // a series whose last item just left goes with it
        database.seriesQueries.deleteWithoutTodoItem()
    }

    /**
     * The companion is private, so local series ids are built only in this class.
     */
    private companion object {
        /** Series id prefix for a repeat set locally on an item that has no series yet. */
        const val LOCAL_SERIES_PREFIX = "local-series-"
    }
}
