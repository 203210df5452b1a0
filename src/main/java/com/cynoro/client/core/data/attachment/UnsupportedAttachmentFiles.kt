package com.cynoro.client.core.data.attachment

import com.cynoro.client.core.model.Attachment

/** Wired where no file picker exists — the feature simply isn't offered there. */
object UnsupportedAttachmentFiles : AttachmentFiles {
    override val isSupported = false
    override suspend fun pick(): List<PickedFile> = emptyList()
    /**
     * Does nothing and never calls fetch, so no bytes are downloaded.
     */
    override suspend fun open(attachment: Attachment, fetch: suspend () -> ByteArray) = Unit
    /**
     * Always false: nothing is written, and fetch is never called.
     */
    override suspend fun saveToDevice(attachment: Attachment, fetch: suspend () -> ByteArray): Boolean = false
}
