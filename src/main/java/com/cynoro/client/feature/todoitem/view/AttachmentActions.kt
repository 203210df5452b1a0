package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.model.Attachment

/** Attachment row actions — open the attachment, or save it to the device. */
internal class AttachmentActions(val open: (Attachment) -> Unit, val save: (Attachment) -> Unit)
