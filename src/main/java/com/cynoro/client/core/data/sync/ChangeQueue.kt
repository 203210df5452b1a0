package com.cynoro.client.core.data.sync

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.db.QueryResult
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.PendingChangeEntity
import com.cynoro.client.core.network.ServerClock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Local queue of pending changes, stored in the database and handed back oldest-first.
 * [remove] pops a single acknowledged entry.
 *
 * "changed_at" is the client's own clock.
 */
class ChangeQueue(
    private val database: CynoroDatabase,
    private val clock: ServerClock,
    private val ioDispatcher: CoroutineDispatcher,
) {
    private val queries get() = database.pendingChangesQueries

    /**
     * Appends [change]. Returns `false` when the change was a no-op (deleting a row the server
     * has never seen, because an unsynced create is pending for the same row — both cancel out
     * locally and neither needs to be sent to the server).
     *
     * A [Change.DeleteTodoItem] or [Change.DeleteSubitem] replaces every earlier entry for the
     * same row; any other change replaces the earlier entry with the same field key. The new
     * entry is appended at the end of the replay order.
     */
    suspend fun enqueue(change: Change, changedAt: Instant, notBefore: Instant? = null): Boolean =
        withContext(ioDispatcher) {
            // One transaction, so the create check, the removal of superseded entries and the
            // insert are never seen half done by a concurrent reader or replay.
            database.transactionWithResult {
                // Runs before the generic replacement below; without it the delete would be queued
                // and sent for a row the server never received.
                if (change is Change.DeleteTodoItem &&
                    hasQueuedCreate(change.todoItemId)
                ) {
                    // A local create is still pending for this row — the server has never seen it,
                    // so deleting it requires no wire action at all.
                    queries.deleteForTodoItem(change.todoItemId)
                    return@transactionWithResult false
                }
                // Same cancellation as above for subitems. It scans the whole queue because
                // subitem entries are matched by subitemId alone.
                if (change is Change.DeleteSubitem &&
                    hasQueuedSubitemCreate(change.subitemId)
                ) {
                    queries.deleteForSubitem(change.subitemId)
                    return@transactionWithResult false
                }
                // Drops superseded entries before the insert, so the replacement takes a new seq
                // and replays after everything already queued. A change with a null fieldKey that
                // is not a delete replaces nothing and simply appends.
                when (change) {
                    is Change.DeleteTodoItem -> queries.deleteForTodoItem(change.todoItemId)
                    is Change.DeleteSubitem -> queries.deleteForSubitem(change.subitemId)
                    else -> change.fieldKey?.let { queries.deleteByFieldKey(it) }
                }
                queries.insert(
                    change.todoItemId,
                    change.subitemId,
                    kind = change.kind,
                    fieldKey = change.fieldKey,
                    payload = json.encodeToString(Change.serializer(), change),
                    changedAt = changedAt,
                    notBefore = notBefore,
                )
                // Only the two cancellation branches above return false.
                true
            }
        }

    /** The full pending list, oldest first — including changes whose grace period is running. */
    suspend fun all(): List<QueuedChange> = withContext(ioDispatcher) {
        queries.selectAll().executeAsList().map(::toQueued)
    }

    /** The ready subset: changes with no grace period or whose grace period has elapsed. Oldest first. */
    suspend fun ready(): List<QueuedChange> {
        // Read once so every entry is judged against the same instant.
        val now = clock.now()
        // A notBefore equal to now counts as ready, so a change is never both excluded here and
        // still counted as waiting by untilNextRelease.
        return all().filter { it.notBefore == null || it.notBefore <= now }
    }

    /**
     * How long until the next grace period elapses, or `null` when nothing held is waiting.
     */
    suspend fun untilNextRelease(): Duration? {
        val now = clock.now()
        // Only future releases count. For example, with now at 10:00:00 and notBefore values 09:59
        // and 10:00:30, this returns 30 seconds.
        val nextRelease = all().mapNotNull { it.notBefore }.filter { it > now }.minOrNull()
        return nextRelease?.minus(now)
    }

    /**
     * True when a change for [todoItemId] is waiting to be replayed.
     */
    suspend fun hasPendingFor(todoItemId: String): Boolean = withContext(ioDispatcher) {
        // Counts every queued kind for the row, including entries still in their grace period.
        queries.countForTodoItem(todoItemId).executeAsOne() > 0
    }

    /** Removes one acknowledged change by its sequence number. */
    suspend fun remove(seq: Long): QueryResult<Long> = withContext(ioDispatcher) { queries.deleteBySeq(seq) }

    /**
     * Takes back a pending archive of [todoItemId] before it has been sent. Returns whether one
     * was actually cancelled.
     */
    suspend fun cancelArchive(todoItemId: String): Boolean = withContext(ioDispatcher) {
        database.transactionWithResult {
            // Filtered in memory on the archive rows, so the decision and the delete run in the
            // same transaction.
            val hasArchive = queries.selectArchives().executeAsList()
                .any { it.todoItemId == todoItemId }
            if (hasArchive) queries.deleteArchiveFor(todoItemId)
            hasArchive
        }
    }

    fun observeCount(): Flow<Int> =
        queries.countAll().asFlow().mapToOne(ioDispatcher).map { it.toInt() }

    /** Items with a pending archive. */
    fun observeArchived(): Flow<Set<String>> = observeArchives().map { it.keys }

    /**
     * The archived items whose undo grace is still open — the ones the UI may offer to take back.
     * Derived rather than stored, so an item stops counting the moment its grace elapses with no
     * write needed to record that fact. Re-evaluates when the next grace elapses.
     */
    fun observeUndoable(): Flow<Set<String>> = observeArchives().transformLatest { archived ->
        while (true) {
            val now = clock.now()
            val stillInGrace = archived.filterValues { notBefore ->
                notBefore != null && notBefore > now
            }
            emit(stillInGrace.keys)
            // Wake when the next member's grace elapses. Nothing to wake on once every grace has
            // lapsed.
            val nextExpiry = stillInGrace.values.filterNotNull().minOrNull() ?: break
            // Sleeps until the earliest grace elapses, then loops and re-filters against a fresh
            // clock reading. transformLatest cancels this wait whenever the archive rows change.
            delay(nextExpiry.minus(now))
        }
    }

    private fun observeArchives(): Flow<Map<String, Instant?>> =
        queries.selectArchives().asFlow().mapToList(ioDispatcher).map { rows ->
            rows.associate { it.todoItemId to it.notBefore }
        }

    private fun hasQueuedCreate(todoItemId: String): Boolean =
        queries.selectForTodoItem(todoItemId).executeAsList()
            .any { it.kind == KIND_CREATE_TODO_ITEM }

    private fun hasQueuedSubitemCreate(subitemId: String): Boolean =
        queries.selectAll().executeAsList()
            .any { it.subitemId == subitemId && it.kind == KIND_CREATE_SUBITEM }

    private fun toQueued(entity: PendingChangeEntity): QueuedChange = QueuedChange(
        seq = entity.seq,
        change = json.decodeFromString(Change.serializer(), entity.payload),
        changedAt = entity.changedAt,
        notBefore = entity.notBefore,
    )

    companion object {
        // ignoreUnknownKeys lets rows stored with extra payload fields still decode in toQueued.
        private val json = Json { ignoreUnknownKeys = true }
        private const val KIND_CREATE_TODO_ITEM = "CREATE_TODO_ITEM"
        private const val KIND_CREATE_SUBITEM = "CREATE_SUBITEM"

        // This string is stored in the kind column and compared against KIND_CREATE_TODO_ITEM and
        // KIND_CREATE_SUBITEM, so the create spellings must stay equal to those constants.
        val Change.kind: String
            get() = when (this) {
                is Change.CreateTodoItem -> KIND_CREATE_TODO_ITEM
                is Change.SetTodoItem -> "UPDATE_TODO_ITEM"
                is Change.ArchiveTodoItem -> "ARCHIVE_TODO_ITEM"
                is Change.DeleteTodoItem -> "DELETE_TODO_ITEM"
                is Change.CreateSubitem -> KIND_CREATE_SUBITEM
                is Change.SetSubitem -> "UPDATE_SUBITEM"
                is Change.DeleteSubitem -> "DELETE_SUBITEM"
            }
    }
}
