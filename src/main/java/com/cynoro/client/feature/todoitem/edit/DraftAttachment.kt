package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.data.attachment.PickedFile

/**
 * A draft attachment: a file the user picked, not uploaded to the server yet.
 */
data class DraftAttachment(
    val localId: Long,
    val file: PickedFile,
)
