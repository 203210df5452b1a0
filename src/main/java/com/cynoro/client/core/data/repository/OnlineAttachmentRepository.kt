/*
 * Keeps a local SQLDelight attachment table in step with server-side changes and exposes that
 * table as a Flow of domain models. upload and delete call the network first and touch the
 * database only after that call returns, doing so on ioDispatcher. Because observeAttachments is
 * backed by a query flow, it picks up those writes. fetchContent downloads bytes without going
 * through the cache. Each suspend method rethrows cancellation and wraps any other exception with
 * toDataError into a failed Result.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.AttachmentEntity
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.network.datasource.AttachmentNetworkDataSource
import com.cynoro.client.core.network.dto.AttachmentResponseBody

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Internal, so code elsewhere in the module can cache a server attachment response with the same
 * column mapping.
 */
internal fun CynoroDatabase.cacheAttachment(attachment: AttachmentResponseBody) {
    attachmentsQueries.insertOrReplace(
        id = attachment.id,
        todoItemId = attachment.todoItemId,
        fileName = attachment.fileName,
        contentType = attachment.contentType,
        sizeBytes = attachment.sizeBytes,
        createdAt = attachment.createdAt,
    )
}

class OnlineAttachmentRepository(
    private val network: AttachmentNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : AttachmentRepository {

    override fun observeAttachments(todoItemId: TodoItemId): Flow<List<Attachment>> =
        database.attachmentsQueries
            .selectForTodoItem(todoItemId.value)
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { row -> row.toModel() } }

    override suspend fun upload(listId: ListId, todoItemId: TodoItemId, file: PickedFile): Result<Unit> =
        try {
            // The whole file is read into memory before the request is built.
            val bytes = file.readBytes()
            val dto = network.uploadAttachment(
                listId = listId.value,
                todoItemId = todoItemId.value,
                fileName = file.name,
                contentType = file.contentType,
                content = bytes,
            )
            // The row is cached only from the server's returned DTO. A failed upload therefore
            // leaves no local row, while a failed database write after a successful upload still
            // reports failure.
            withContext(ioDispatcher) { database.cacheAttachment(dto) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun delete(
        listId: ListId,
        todoItemId: TodoItemId,
        attachmentId: AttachmentId,
    ): Result<Unit> =
        try {
            // The server delete comes first. The local row is removed only if this call does not
            // throw, so a network failure leaves the cached attachment visible.
            network.deleteAttachment(listId.value, todoItemId.value, attachmentId.value)
            withContext(ioDispatcher) { database.attachmentsQueries.deleteById(attachmentId.value) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun fetchContent(
        listId: ListId,
        todoItemId: TodoItemId,
        attachmentId: AttachmentId,
    ): Result<ByteArray> =
        try {
            // The content is returned straight from the network on every call and is not cached.
            Result.success(network.downloadContent(listId.value, todoItemId.value, attachmentId.value))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    /**
     * Maps a cached database row back to the domain model, mirroring the columns written by
     * cacheAttachment.
     */
    private fun AttachmentEntity.toModel() = Attachment(
        id = AttachmentId(id),
        todoItemId = TodoItemId(todoItemId),
        fileName = fileName,
        contentType = contentType,
        sizeBytes = sizeBytes,
        createdAt = createdAt,
    )
}
