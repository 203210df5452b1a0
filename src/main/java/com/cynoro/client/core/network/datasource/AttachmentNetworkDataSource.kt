package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.AttachmentResponseBody

/**
 * Attachments of one to-do item, addressed through its list id and item id.
 */
interface AttachmentNetworkDataSource {
    /** A null contentType sends the file part without a Content-Type of its own. */
    suspend fun uploadAttachment(
        listId: String,
        todoItemId: String,
        fileName: String,
        contentType: String?,
        content: ByteArray,
    ): AttachmentResponseBody
    suspend fun downloadContent(listId: String, todoItemId: String, attachmentId: String): ByteArray
    suspend fun deleteAttachment(listId: String, todoItemId: String, attachmentId: String)
}
