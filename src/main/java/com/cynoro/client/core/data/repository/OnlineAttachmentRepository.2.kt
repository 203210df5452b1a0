package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.AttachmentEntity
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.network.datasource.AttachmentNetworkDataSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OnlineAttachmentRepository(
    private val network: AttachmentNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : AttachmentRepository {

    /**
     * This emits again whenever the attachments table changes, so upload and delete refresh
     * observers through the database rather than through their return values.
     */
    override fun observeAttachments(todoItemId: String): Flow<List<Attachment>> =
        database.attachmentsQueries
            .selectForTodoItem(todoItemId)
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { row -> row.toModel() } }

    override suspend fun upload(listId: String, todoItemId: String, file: PickedFile): Result<Unit> =
        try {
            val bytes = file.readBytes()
            val dto = network.uploadAttachment(
                listId = listId,
                todoItemId = todoItemId,
                fileName = file.name,
                contentType = file.contentType,
                bytes = bytes,
            )
            // The local row is written only after the server accepts the file, so observers never
            // see an attachment the server lacks; a network failure leaves the cache untouched.
            withContext(ioDispatcher) { cacheAttachment(database, dto) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun delete(
        listId: String,
        todoItemId: String,
        attachmentId: String,
    ): Result<Unit> =
        try {
            network.deleteAttachment(listId, todoItemId, attachmentId)
            // The cached row is removed only after the server delete succeeds; if the network call
            // throws, the attachment stays visible locally.
            withContext(ioDispatcher) { database.attachmentsQueries.deleteById(attachmentId) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun fetchContent(
        listId: String,
        todoItemId: String,
        attachmentId: String,
    ): Result<ByteArray> =
        try {
            // Content is always downloaded from the network and never cached locally, so each call
            // costs a full transfer.
            Result.success(network.downloadContent(listId, todoItemId, attachmentId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    private fun AttachmentEntity.toModel() = Attachment(
        id = AttachmentId(id),
        todoItemId = TodoItemId(todoItemId),
        fileName = fileName,
        contentType = contentType,
        sizeBytes = sizeBytes,
        createdAt = createdAt,
    )
}
