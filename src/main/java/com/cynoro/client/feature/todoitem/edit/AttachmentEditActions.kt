package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.AttachmentId

/**
 * The edit screen's actions on attachments, both drafts and those on the
 * server.
 */
interface AttachmentEditActions {
    fun onAddAttachments()

    fun onDeleteAttachment(attachmentId: AttachmentId)

    /**
     * Draft attachments are addressed by DraftAttachment.localId, not by a server AttachmentId.
     */
    fun onRemoveDraftAttachment(localId: Long)
}
