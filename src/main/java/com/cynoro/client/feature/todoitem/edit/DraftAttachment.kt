package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.data.attachment.PickedFile

/**
 * Черновое вложение: выбранный пользователем файл, ещё не загруженный на сервер.
 */
data class DraftAttachment(
    val localId: Long,
    val file: PickedFile,
)
