package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.dto.TodoItemResponseBody

import java.util.concurrent.CancellationException

/** Read-only online archive access. */
class OnlineArchiveRepository(
    private val network: TodoItemNetworkDataSource,
) : ArchiveRepository {
    /**
     * The cursor goes to the network call unchanged, and the returned nextCursor is put into the
     * ArchivePage so the caller can ask for the following page.
     */
    override suspend fun loadPage(listId: ListId, cursor: String?): Result<ArchivePage> = try {
        val body = network.getArchivePage(listId.value, cursor)
        Result.success(ArchivePage(body.items.map { it.toModel() }, body.nextCursor))
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so that the coroutine stops properly; otherwise the generic
        // catch below would turn it into an ordinary failed Result.
        throw cancellation
    } catch (cause: Exception) {
        // Every other exception becomes a failed Result through toDataError, so callers deal with
        // a single error path.
        Result.failure(cause.toDataError())
    }

    override suspend fun loadTodoItem(listId: ListId, todoItemId: TodoItemId): Result<FetchedTodoItem> = try {
        val body = network.getTodoItem(listId.value, todoItemId.value)
        val item = body.toModel()
        // Attachments are mapped straight from the response into models and are not written to any
        // local store.
        val attachments = body.attachments.map {
            Attachment(
                id = AttachmentId(it.id),
                todoItemId = TodoItemId(it.todoItemId),
                fileName = it.fileName,
                contentType = it.contentType,
                sizeBytes = it.sizeBytes,
                createdAt = it.createdAt,
            )
        }
        Result.success(FetchedTodoItem(item, attachments))
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (cause: Exception) {
        Result.failure(cause.toDataError())
    }

    /**
     * A null assigneeId or null repeat stays null in the model; assigneeDisplayName is carried
     * into assigneeName.
     */
    private fun TodoItemResponseBody.toModel(): TodoItem = TodoItem(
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
        assigneeName = assigneeDisplayName,
        assigneeAvatarVersion = assigneeAvatarVersion,
        repeat = repeat?.let { Repeat(it.intervalCount, it.intervalUnit, it.schedule, it.revealLeadDays) },
        revealDate = revealDate,
        archivedAt = archivedAt,
    )
}
