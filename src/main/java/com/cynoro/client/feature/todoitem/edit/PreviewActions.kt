package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.UserId

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

internal object PreviewActions : TodoItemEditActions {
    override fun onTitleChange(title: String) {
    }

    override fun onDescriptionChange(description: String) {
    }

    override fun onDueDateChange(dueDate: LocalDate?) {
    }

    override fun onDueTimeChange(dueTime: LocalTime?) {
    }

    override fun onAllowExactReminders() {
    }

    override fun onRepeatChange(repeat: Repeat?) {
    }

    override fun onPriorityChange(priority: Priority?) {
    }

    override fun onAssigneeChange(assigneeId: UserId?) {
    }

    override fun onAddSubitem(title: String) {
    }

    override fun onRenameSubitem(
        subitemId: SubitemId,
        title: String,
    ) {
    }

    override fun onDeleteSubitem(subitemId: SubitemId) {
    }

    override fun onToggleSubitem(subitem: Subitem) {
    }

    override fun onRenameDraftSubitem(
        localId: Long,
        title: String,
    ) {
    }

    override fun onRemoveDraftSubitem(localId: Long) {
    }

    override fun onReorderSubitem(
        subitem: Subitem,
        before: Subitem?,
        after: Subitem?,
    ) {
    }

    override fun onAddAttachments() {
    }

    override fun onDeleteAttachment(attachmentId: AttachmentId) {
    }

    override fun onRemoveDraftAttachment(localId: Long) {
    }

    override fun onReorderDraftSubitem(
        fromIndex: Int,
        toIndex: Int,
    ) {
    }

    /**
     * Submitting is ignored as well, so no state changes and nothing is sent.
     */
    override fun onSubmit() {
    }
}
