package com.cynoro.client.core.model

import kotlin.time.Instant

/**
 * Metadata for a file attached to a [TodoItem]. This type holds no bytes/stream, only
 * descriptive fields.
 */
data class Attachment(
    val id: AttachmentId,
    val todoItemId: TodoItemId,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val createdAt: Instant,
) {
    val kind: AttachmentKind
        get() = when {
            // Any image subtype, such as image/png or image/webp, counts as IMAGE.
            contentType.startsWith("image/") -> AttachmentKind.IMAGE
            // Exact match only, so a value with parameters appended falls through to DOCUMENT.
            contentType == "application/pdf" -> AttachmentKind.PDF
            else -> AttachmentKind.DOCUMENT
        }

    companion object {
        /**
         * 20 MiB, or 20,971,520 bytes.
         */
        const val MAX_BYTES: Long = 20L * 1024 * 1024
        const val MAX_PER_TODO_ITEM: Int = 5
    }
}
