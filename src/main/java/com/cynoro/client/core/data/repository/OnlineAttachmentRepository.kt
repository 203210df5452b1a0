package com.cynoro.client.core.data.repository

import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.network.dto.AttachmentResponseBody

/**
 * Replaces any cached row with the same id, so caching an attachment twice leaves a single
 * up-to-date row.
 */
internal fun CynoroDatabase.cacheAttachment(attachment: AttachmentResponseBody) {
    attachmentsQueries.insertOrReplace(
        id = attachment.id,
        todo_item_id = attachment.todoItemId,
        file_name = attachment.fileName,
        content_type = attachment.contentType,
        size_bytes = attachment.sizeBytes,
        created_at = attachment.createdAt,
    )
}
