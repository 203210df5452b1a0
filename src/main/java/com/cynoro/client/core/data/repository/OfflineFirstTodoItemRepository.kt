package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.data.sync.Change
import com.cynoro.client.core.data.sync.OfflineStore
import com.cynoro.client.core.data.sync.RepeatSettings
import com.cynoro.client.core.data.sync.TodoItemField
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.SeriesEntity
import com.cynoro.client.core.database.TodoItemEntity
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.dto.ResortCriterion as NetworkResortCriterion
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Default length of the undo window, five seconds.
 */
val DEFAULT_UNDO_WINDOW: Duration = 5.seconds

/**
 * Offline-first [TodoItemRepository], backed by the local SQLite cache.
 *
 * Every read observes the local [database], joined with the cached series and
 * with the ids the [OfflineStore] is currently completing, which are hidden.
 * A [refresh] fetches the list over the network and replaces its cached
 * snapshot ([OfflineStore.replaceList]); mutations are submitted to the
 * [OfflineStore] as [Change]s.
 */
class OfflineFirstTodoItemRepository(
    private val network: TodoItemNetworkDataSource,
    private val database: CynoroDatabase,
    private val store: OfflineStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val applicationScope: CoroutineScope,
    /** The user's calendar "today". */
    private val today: () -> LocalDate = {
        Clock.System.todayIn(TimeZone.currentSystemDefault())
    },
) : TodoItemRepository {

    /** The Undo window length, used for archives and resorts. */
    private val undoWindow = DEFAULT_UNDO_WINDOW

    // Items the store is completing are filtered out after hydration, so a completed item
    // disappears from the list while its completion is still undoable.
    override fun observeActiveTodoItems(listId: ListId): Flow<List<TodoItem>> =
        combine(
            database.todoItemsQueries.selectForList(listId.value).asFlow().mapToList(ioDispatcher),
            seriesById,
            completing,
        ) { entities, series, completing ->
            entities
                .map { it.toModel(series) }
                .filter { it.id !in completing }
        }

    override fun observeAllActiveTodoItems(): Flow<List<TodoItem>> =
        combine(
            database.todoItemsQueries.selectAll().asFlow().mapToList(ioDispatcher),
            seriesById,
            completing,
        ) { entities, series, completing ->
            entities
                .map { it.toModel(series) }
                .filter { it.id !in completing }
        }

    // Emits null both when the row is absent and when the item is being completed.
    override fun observeTodoItem(todoItemId: TodoItemId): Flow<TodoItem?> =
        combine(
            database.todoItemsQueries.selectById(todoItemId.value).asFlow().mapToOneOrNull(ioDispatcher),
            seriesById,
            completing,
        ) { entity, series, completing ->
            entity?.toModel(series)?.takeIf { it.id !in completing }
        }

    // Unlike the other reads, these are exactly the items the store lists as undoable, drawn from
    // every list.
    override fun observeUndoableCompletions(): Flow<List<TodoItem>> =
        combine(
            database.todoItemsQueries.selectAll().asFlow().mapToList(ioDispatcher),
            seriesById,
            store.observeUndoableCompletions(),
        ) { entities, series, undoable ->
            entities
                .filter { it.id in undoable }
                .map { it.toModel(series) }
        }

    override suspend fun refresh(listId: ListId): Result<Unit> {
        return try {
            // The fetch happens before anything is written, so a network failure leaves the cached
            // list untouched.
            val todoItems = network.getTodoItems(listId.value)
            store.replaceList(listId.value, todoItems)
            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }
    }

    override suspend fun createTodoItem(
        listId: ListId,
        draft: TodoItemDraft,
        subitemTitles: List<String>,
    ): Result<TodoItemId> {
        return try {
            // The id is generated on the client so subitems can reference it before the server has
            // seen the item.
            val todoItemId = Uuid.random().toString()
            store.submit(
                Change.CreateTodoItem(
                    listId = listId.value,
                    todoItemId = todoItemId,
                    title = draft.title,
                    description = draft.description,
                    dueDate = draft.dueDate,
                    dueTime = draft.dueTime,
                    priority = draft.priority,
                    assigneeId = draft.assigneeId?.value,
                    repeat = draft.repeat?.toSettings(),
                ),
            )
            // Each checklist entry is created after the item, one change apiece.
            for (title in subitemTitles) {
                // Subitems are submitted after the item so each change references an item already
                // queued. If one submit throws, earlier ones stay queued and the whole call
                // reports failure.
                store.submit(Change.CreateSubitem(listId.value, todoItemId, Uuid.random().toString(), title))
            }
            // The returned id is the client-generated one, valid right away for observing the item
            // from the cache.
            Result.success(TodoItemId(todoItemId))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }
    }

    override suspend fun updateTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
        draft: TodoItemDraft,
    ): Result<Unit> {
        return try {
            // Both lookups run on the IO dispatcher. The series row is found by scanning every
            // cached series for the item's seriesId; no seriesId means no current Repeat.
            val (current, currentRepeat) = withContext(ioDispatcher) {
                val entity = database.todoItemsQueries.selectById(todoItemId.value).executeAsOneOrNull()
                val series = entity?.seriesId
                    ?.let { seriesId ->
                        database.seriesQueries.selectAll().executeAsList()
                            .firstOrNull { it.id == seriesId }
                    }
                entity to series?.toRepeat()
            }
            // No cached item to diff against → nothing to write.
            if (current == null) return Result.success(Unit)
            // An unchanged draft yields an empty list, so no Change is submitted at all.
            changedFields(current, currentRepeat, draft).forEach { field ->
                store.submit(Change.SetTodoItem(listId.value, todoItemId.value, field))
            }
            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }
    }

    /**
     * The writes the draft implies, diffed against the cached item: one per
     * field the draft actually changed. The due date and time share one write.
     */
    private fun changedFields(
        current: TodoItemEntity,
        currentRepeat: Repeat?,
        draft: TodoItemDraft,
    ): List<TodoItemField> =
        listOfNotNull(
            TodoItemField.Title(draft.title).takeIf { draft.title != current.title },
            TodoItemField.Description(draft.description).takeIf { draft.description != current.description },
            TodoItemField.Due(draft.dueDate, draft.dueTime)
                .takeIf { draft.dueDate != current.dueDate || draft.dueTime != current.dueTime },
            TodoItemField.PriorityField(draft.priority).takeIf { draft.priority != current.priority },
            TodoItemField.Assignee(draft.assigneeId?.value)
                .takeIf { draft.assigneeId?.value != current.assigneeId },
            TodoItemField.Repeat(draft.repeat?.toSettings()).takeIf { draft.repeat != currentRepeat },
        )

    override suspend fun requestArchive(listId: ListId, todoItemId: TodoItemId) {
        // Submitted on [applicationScope] with the Undo window as its delay, so
        // the archive is not tied to the caller's scope.
        applicationScope.launch {
            store.submit(
                Change.ArchiveTodoItem(listId.value, todoItemId.value, completedOn = today()),
                undoWindow,
            )
        }.join()
    }

    override suspend fun undoArchive(todoItemId: TodoItemId) {
        // Takes back the pending completion inside the store, so the item stops being hidden from
        // reads; it returns nothing and never fails through a Result.
        store.takeBackCompletion(todoItemId.value)
    }

    override suspend fun deleteTodoItem(listId: ListId, todoItemId: TodoItemId): Result<Unit> {
        return try {
            store.submit(Change.DeleteTodoItem(listId.value, todoItemId.value))
            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }
    }

    override suspend fun reorderTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
        orderingKey: String,
    ): Result<Unit> {
        return try {
            store.submit(
                Change.SetTodoItem(listId.value, todoItemId.value, TodoItemField.Position(orderingKey)),
            )
            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }
    }

    override suspend fun resortTodoItems(
        listId: ListId,
        criterion: ResortCriterion,
    ): Result<Unit> {
        return try {
            // Snapshot the keys being replaced, so the resort can be undone.
            val previousKeys = withContext(ioDispatcher) {
                // Keys are read from the cache before the network call; once storeTodoItems writes
                // the server's order, the old keys would be gone.
                database.todoItemsQueries.selectForList(listId.value).executeAsList()
                    .map { TodoItemId(it.id) to it.orderingKey }
            }
            // The server reorders and hands back the list in its new order,
            // which replaces the cached one.
            val response = network.resortTodoItems(
                listId = listId.value,
                criterion = criterion.toDto(),
            )
            // Written directly into the cache rather than submitted as a Change: the server has
            // already applied the resort.
            store.storeTodoItems(response)
            // A fresh resort supersedes any earlier one's undo offer.
            pendingResortUndo.value[listId]?.expiry?.cancel()
            // The expiry runs on applicationScope so the offer lapses after the Undo window even
            // if the caller's scope is cancelled; it only removes this list's entry, which a later
            // resort replaces anyway.
            val expiry = applicationScope.launch {
                delay(undoWindow)
                pendingResortUndo.update { it - listId }
            }
            // The new state is published after the server response is stored, so an undo in
            // between finds no entry, or the earlier entry, whose expiry was already cancelled
            // above.
            pendingResortUndo.update {
                it + (listId to ResortUndoState(previousKeys, expiry))
            }
            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }
    }

    override suspend fun undoResort(listId: ListId): Result<Unit> {
        return try {
            // Restores the previous order as one position write per item.
            val state = pendingResortUndo.value[listId]
            if (state != null) {
                // Cancelling first stops the expiry job from racing this undo; the entry is then
                // removed so a second undo restores nothing.
                state.expiry.cancel()
                pendingResortUndo.update { it - listId }
                // Each item gets its own Position write with its pre-resort key. Items created
                // after the snapshot keep whatever key they have.
                state.previousKeys.forEach { (todoItemId, key) ->
                    store.submit(
                        Change.SetTodoItem(listId.value, todoItemId.value, TodoItemField.Position(key)),
                    )
                }
            }
            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Result.failure(failure.toDataError())
        }
    }

    /**
     * Each list's pending resort undo: the keys to restore and the job that
     * drops the offer once the Undo window elapses.
     */
    private val pendingResortUndo =
        MutableStateFlow<Map<ListId, ResortUndoState>>(emptyMap())

    // previousKeys holds the pre-resort ordering key per item; expiry is the job that drops this
    // entry once the Undo window ends.
    private data class ResortUndoState(
        val previousKeys: List<Pair<TodoItemId, String>>,
        val expiry: Job,
    )

    /**
     * Every series, keyed by id — so hydrating an item can attach its
     * [Repeat] from the series cache. Re-emits on any series change.
     */
    private val seriesById: Flow<Map<String, SeriesEntity>> =
        database.seriesQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { series -> series.associateBy { it.id } }

    /** The ids the store is currently completing; these are hidden from reads. */
    private val completing: Flow<Set<TodoItemId>> =
        store.observeCompleting()
            .map { ids -> ids.map { TodoItemId(it) }.toSet() }

    /** Builds a domain [TodoItem] from a cached row, attaching its series' [Repeat]. */
    private fun TodoItemEntity.toModel(
        series: Map<String, SeriesEntity>,
    ): TodoItem = TodoItem(
        id = TodoItemId(id),
        listId = ListId(listId),
        title = title,
        description = description,
        dueDate = dueDate,
        dueTime = dueTime,
        priority = priority,
        orderingKey = orderingKey,
        createdAt = createdAt,
        updatedAt = updatedAt,
        assigneeId = assigneeId?.let { UserId(it) },
        assigneeName = assigneeName,
        // Recurrence lives on the series, not the item — resolve it from the cache.
        repeat = seriesId
            ?.let { series[it] }
            ?.toRepeat(),
        revealDate = revealDate,
        assigneeAvatarVersion = assigneeAvatarVersion,
    )

    /** Narrows the database's Long count columns to the domain [Repeat]'s Ints. */
    private fun SeriesEntity.toRepeat(): Repeat =
        Repeat(
            intervalCount = intervalCount.toInt(),
            intervalUnit = intervalUnit,
            schedule = schedule,
            revealLeadDays = revealLeadDays.toInt(),
        )

    /** Maps the domain [Repeat] to the sync layer's [RepeatSettings]. */
    private fun Repeat.toSettings(): RepeatSettings =
        RepeatSettings(
            intervalCount = intervalCount,
            intervalUnit = intervalUnit,
            schedule = schedule,
            revealLeadDays = revealLeadDays,
        )

    /** Maps the domain [ResortCriterion] onto the wire enum. */
    private fun ResortCriterion.toDto(): NetworkResortCriterion = when (this) {
        // Each domain value maps to the wire value of the same name; adding a criterion forces
        // this when to be extended.
        ResortCriterion.DUE_DATE -> NetworkResortCriterion.DUE_DATE
        ResortCriterion.PRIORITY -> NetworkResortCriterion.PRIORITY
    }
}
