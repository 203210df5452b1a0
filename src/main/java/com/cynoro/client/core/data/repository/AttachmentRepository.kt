package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

import kotlinx.coroutines.flow.Flow

/**
 * Uploads, lists, downloads, and deletes attachment files on an item.
 */
interface AttachmentRepository {
    /** The attachments on one item. */
    fun observeAttachments(todoItemId: TodoItemId): Flow<List<Attachment>>

    /**
     * Uploads [file] as an attachment of the item.
     */
    suspend fun upload(listId: ListId, todoItemId: TodoItemId, file: PickedFile): Result<Unit>

    /**
     * Deletes this attachment.
     */
    suspend fun delete(listId: ListId, todoItemId: TodoItemId, attachmentId: AttachmentId): Result<Unit>

    /**
     * Downloads this file and returns its bytes.
     */
    suspend fun fetchContent(
        listId: ListId,
        todoItemId: TodoItemId,
        attachmentId: AttachmentId,
    ): Result<ByteArray>
}
