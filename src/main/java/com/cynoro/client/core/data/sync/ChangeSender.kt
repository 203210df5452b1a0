package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.SyncNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.dto.ChangeKind
import com.cynoro.client.core.network.dto.ChangeRequestBody
import com.cynoro.client.core.network.dto.ChangeStatus
import com.cynoro.client.core.network.dto.CreateSubitemRequestBody
import com.cynoro.client.core.network.dto.CreateTodoItemRequestBody
import com.cynoro.client.core.network.dto.RepeatBody
import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Sends queued [Change]s to the server, one at a time or as a batch, and says what the
 * server did with each: accepted, refused for good, or not reached at all
 * ([SendOutcome.Unreachable]).
 */
class ChangeSender(
    private val todoItems: TodoItemNetworkDataSource,
    private val subitems: SubitemNetworkDataSource,
    private val sync: SyncNetworkDataSource,
) {
    /**
     * The Accepted outcome wraps the ServerState that send builds from the server's reply, so the
     * caller can store the server's version instead of the local one.
     */
    suspend fun sendOne(change: Change, changedAt: Instant): SendOutcome =
        try {
            SendOutcome.Accepted(send(change, changedAt))
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine stops the send instead of being
            // reported as Unreachable.
            throw e
        } catch (e: Exception) {
            val failure = e.toDataError()
            // Only a Rejected error that isPermanent counts as Refused. A network failure or a
            // non-permanent rejection becomes Unreachable, which leaves the change eligible for
            // another attempt.
            if (failure is DataError.Rejected && failure.isPermanent()) {
                SendOutcome.Refused(failure.code)
            } else {
                SendOutcome.Unreachable
            }
        }

    /**
     * Unlike sendOne, a failed request here gives every queued change the same outcome, because
     * the server answered about none of them one by one.
     */
    suspend fun sendBatch(queued: List<QueuedChange>): BatchOutcome {
        // toRequest runs before the try below, so an error while building the body is thrown from
        // sendBatch rather than turned into an outcome.
        val body = SyncChangesRequestBody(queued.map(::toRequest))
        val response =
            try {
                sync.postChanges(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val error = e.toDataError()
                val permanent = error is DataError.Rejected && error.isPermanent()
                val outcome =
                    if (permanent) {
                        SendOutcome.Refused(error.code)
                    } else {
                        SendOutcome.Unreachable
                    }
                // Every queued change gets the same outcome. unreachable is true unless the
                // server refused the whole batch for good, so a caller can tell a retryable
                // failure from a final refusal.
                return BatchOutcome(
                    queued.map { outcome },
                    ServerState(),
                    unreachable = !permanent,
                )
            }

        // Outcomes are put in order by each result's index, not by the order in which results
        // appear in the response. APPLIED and STALE both count as accepted with an empty
        // ServerState, because the batch's server data is returned once in the BatchOutcome below.
        val outcomes =
            response.results.sortedBy { it.index }.map { result ->
                when (result.status) {
                    ChangeStatus.APPLIED, ChangeStatus.STALE -> SendOutcome.Accepted(ServerState())
                    // When the server gives no code, the literal "REJECTED" is used so that
                    // Refused always has one.
                    ChangeStatus.REJECTED -> SendOutcome.Refused(result.code ?: "REJECTED")
                }
            }

        val returned = response.todoItems.map { it.id }.toSet()
        val missing =
            queued
                .map { it.change.todoItemId }
                .filter { it !in returned }
                .distinct()

        return BatchOutcome(
            outcomes,
            ServerState(response.todoItems, response.subitems, missing),
        )
    }

    // Throws if the call doesn't succeed; sendOne maps that to an outcome
    private suspend fun send(
        change: Change,
        changedAt: Instant,
    ): ServerState =
        when (change) {
            is Change.CreateTodoItem ->
                ServerState(
                    todoItems = listOf(todoItems.createTodoItem(change.listId, change.toCreateBody(), changedAt)),
                )

            is Change.SetTodoItem ->
                ServerState(
                    todoItems = listOf(todoItems.patchTodoItem(change.listId, change.todoItemId, change.field.toPatch(), changedAt)),
                )

            is Change.ArchiveTodoItem ->
                ServerState(
                    todoItems = listOf(todoItems.archiveTodoItem(change.listId, change.todoItemId, change.completedOn)),
                )

            is Change.DeleteTodoItem -> {
                // The delete call's result is not used; the removal is recorded from the change's
                // own id.
                todoItems.deleteTodoItem(change.listId, change.todoItemId)
                ServerState(removedTodoItems = listOf(change.todoItemId))
            }

            is Change.CreateSubitem ->
                ServerState(
                    subitems =
                        listOf(
                            subitems.createSubitem(
                                change.listId,
                                change.todoItemId,
                                CreateSubitemRequestBody(change.title, change.subitemId),
                                changedAt,
                            ),
                        ),
                )

            is Change.SetSubitem ->
                ServerState(
                    subitems =
                        listOf(
                            subitems.patchSubitem(
                                change.listId,
                                change.todoItemId,
                                change.subitemId,
                                change.field.toPatch(),
                                changedAt,
                            ),
                        ),
                )

            is Change.DeleteSubitem -> {
                subitems.deleteSubitem(change.listId, change.todoItemId, change.subitemId)
                ServerState(removedSubitems = listOf(change.subitemId))
            }
        }

    private fun toRequest(queued: QueuedChange): ChangeRequestBody {
        // valueOf throws IllegalArgumentException when the kind string matches no ChangeKind
        // constant.
        val kind = ChangeKind.valueOf(with(ChangeQueue) { queued.change.kind })
        val base = ChangeRequestBody(kind, queued.change.listId, queued.change.todoItemId)
        // Only create and set requests carry this timestamp; archive and delete requests are sent
        // without changedAt.
        val at = queued.changedAt.toString()

        return when (val change = queued.change) {
            is Change.CreateTodoItem -> base.copy(changedAt = at, todoItem = change.toCreateBody())
            is Change.SetTodoItem -> base.copy(changedAt = at, todoItemPatch = change.field.toPatch())
            is Change.ArchiveTodoItem -> base.copy(completedOn = change.completedOn)
            is Change.DeleteTodoItem -> base
            is Change.CreateSubitem ->
                base.copy(
                    subitemId = change.subitemId,
                    changedAt = at,
                    subitem = CreateSubitemRequestBody(change.title, change.subitemId),
                )
            is Change.SetSubitem -> base.copy(subitemId = change.subitemId, changedAt = at, subitemPatch = change.field.toPatch())
            is Change.DeleteSubitem -> base.copy(subitemId = change.subitemId)
        }
    }

    private fun Change.CreateTodoItem.toCreateBody() =
        CreateTodoItemRequestBody(
            title = title,
            id = todoItemId,
            description = description,
            dueDate = dueDate,
            dueTime = dueTime,
            priority = priority,
            assigneeId = assigneeId,
            repeat = repeat?.toBody(),
        )

    /**
     * The patch holds only the key for the edited field. A null value is written as JSON null, so
     * clearing a field reaches the server as an explicit null rather than a missing key.
     */
    private fun TodoItemField.toPatch(): JsonObject =
        buildJsonObject {
            when (val field = this@toPatch) {
                is TodoItemField.Title -> put("title", field.value)
                is TodoItemField.Description -> put("description", field.value)
                is TodoItemField.Due -> {
                    // Date and time are always sent together. For example, a date with no time
                    // gives {"dueDate": "...", "dueTime": null}.
                    put("dueDate", field.date?.toString())
                    put("dueTime", field.time?.toString())
                }
                is TodoItemField.PriorityField -> put("priority", field.value?.name)
                is TodoItemField.Assignee -> put("assigneeId", field.userId)
                is TodoItemField.Position -> put("orderingKey", field.orderingKey)
                is TodoItemField.Repeat -> {
                    val settings = field.settings
                    if (settings == null) {
                        // Removing the repeat rule is sent as "repeat": null. Setting one sends a
                        // nested object with the enum names as strings.
                        put("repeat", JsonNull)
                    } else {
                        putJsonObject("repeat") {
                            put("intervalCount", settings.intervalCount)
                            put("intervalUnit", settings.intervalUnit.name)
                            put("schedule", settings.schedule.name)
                            put("revealLeadDays", settings.revealLeadDays)
                        }
                    }
                }
            }
        }

    private fun SubitemField.toPatch(): JsonObject =
        buildJsonObject {
            when (val field = this@toPatch) {
                is SubitemField.Title -> put("title", field.value)
                is SubitemField.Done -> put("done", field.value)
                is SubitemField.Position -> put("orderingKey", field.orderingKey)
            }
        }

    private fun RepeatSettings.toBody() =
        RepeatBody(
            intervalCount = intervalCount,
            intervalUnit = intervalUnit,
            schedule = schedule,
            revealLeadDays = revealLeadDays,
        )
}
