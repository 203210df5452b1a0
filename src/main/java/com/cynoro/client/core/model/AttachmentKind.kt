package com.cynoro.client.core.model

/**
 * Attachment.kind picks the value from contentType, and DOCUMENT is the catch-all.
 */
enum class AttachmentKind {
    IMAGE, PDF, DOCUMENT
}
