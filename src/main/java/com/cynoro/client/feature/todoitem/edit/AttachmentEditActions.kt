package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.AttachmentId

/**
 * Действия экрана редактирования, относящиеся к вложениям: черновые
 * и серверные.
 */
interface AttachmentEditActions {
    fun onAddAttachments()

    fun onDeleteAttachment(attachmentId: AttachmentId)

    /**
     * Draft attachments are addressed by DraftAttachment.localId, not by a server AttachmentId.
     */
    fun onRemoveDraftAttachment(localId: Long)
}
