/*
 * Declares the callbacks an edit form calls: one per editable field, with a nullable parameter
 * where that field can be cleared. Saved subitems have their own set, keyed by SubitemId or passed
 * whole, and draft subitems have another, keyed by a Long local id; attachment callbacks come from
 * AttachmentEditActions.
 */
package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.UserId

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

interface TodoItemEditActions :
    AttachmentEditActions {
    fun onTitleChange(title: String)

    fun onDescriptionChange(description: String)

    fun onDueDateChange(dueDate: LocalDate?)

    fun onDueTimeChange(dueTime: LocalTime?)

    fun onAllowExactReminders()

    fun onRepeatChange(repeat: Repeat?)

    fun onPriorityChange(priority: Priority?)

    fun onAssigneeChange(assigneeId: UserId?)

    fun onAddSubitem(title: String)

    fun onRenameSubitem(
        subitemId: SubitemId,
        title: String,
    )

    fun onDeleteSubitem(subitemId: SubitemId)

    fun onToggleSubitem(subitem: Subitem)

    fun onRenameDraftSubitem(
        localId: Long,
        title: String,
    )

    fun onRemoveDraftSubitem(localId: Long)

    /**
     * Dragging a subitem: [before] and [after] are its neighbours,
     * `null` where there is no neighbour on that side.
     */
    fun onReorderSubitem(
        subitem: Subitem,
        before: Subitem?,
        after: Subitem?,
    )

    /**
     * Unlike onReorderSubitem, draft subitems are moved by list position, so fromIndex and toIndex
     * refer to the order of the draft list the caller holds.
     */
    fun onReorderDraftSubitem(
        fromIndex: Int,
        toIndex: Int,
    )

    fun onSubmit()
}
