package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.UserId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Immutable render state for the edit screen. Fields mirror the editable attributes
 * of [com.cynoro.client.core.model.TodoItem]; the field defaults below are the **blank** form shown by
 * create mode.
 */
data class TodoItemEditUiState(
    /** True in create mode; false in edit mode. */
    val isCreateMode: Boolean,
    /** True while the edit-mode todo is still loading. Defaults to false in create mode. */
    val isLoading: Boolean = !isCreateMode,

    // ── Editable form fields ─────────────────────────────────────────────────
    val title: String = "",
    val description: String = "",
    /** Calendar due date, or `null` for "no due date". */
    val dueDate: LocalDate? = null,
    /** Due time, or `null` for "no specific time". */
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    val assigneeId: UserId? = null,
    /** Display name of [assigneeId]. */
    val assigneeName: String? = null,
    val members: List<Member> = emptyList(),
    val membersUnavailable: Boolean = false,

    // ── Subitems ─────────────────────────────────────────────────────────────
    /** Existing subitems on an edited todo. */
    val subitems: List<Subitem> = emptyList(),
    /** Drafts queued for creation. */
    val draftSubitems: List<DraftSubitem> = emptyList(),

    // ── Repeat ───────────────────────────────────────────────────────────────
    /** Form-level master switch for repeating. */
    val repeatEnabled: Boolean = false,
    /** The repeat settings this screen would save. */
    val repeatSettings: Repeat = Repeat(),
    /** Repeat state at load time; drives [stopsRepeatingOnSave]. */
    val wasRepeating: Boolean = false,

    // ── Attachments ──────────────────────────────────────────────────────────
    /** Existing attachments on an edited todo. */
    val attachments: List<Attachment> = emptyList(),
    val draftAttachments: List<DraftAttachment> = emptyList(),
    /** Names of drafts currently mid-upload. */
    val uploading: List<String> = emptyList(),
    /** When false, no attachments can be added. */
    val attachmentsSupported: Boolean = false,

    // ── Reminders ────────────────────────────────────────────────────────────
    /**
     * True when a due time can actually produce an exact alarm. When false, the screen shows an
     * inline hint (see [showExactReminderHint]).
     */
    val exactRemindersAllowed: Boolean = true,

    // ── Submission flow ──────────────────────────────────────────────────────
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    /** True once the save finishes. */
    val saved: Boolean = false,
) {
    /**
     * Submission is blocked while loading or submitting, with a blank title, or when repeat
     * needs a due date.
     */
    val canSubmit: Boolean
        get() = !isLoading && !isSubmitting && title.isNotBlank() && !repeatNeedsDueDate

    /** True when repeat is on but no calendar due date is chosen. */
    val repeatNeedsDueDate: Boolean
        get() = repeatEnabled && dueDate == null

    /** True when this save would stop a previously-repeating todo. */
    val stopsRepeatingOnSave: Boolean
        get() = wasRepeating && !repeatEnabled

    /**
     * Offered only when at least one member was loaded; an empty list (including when
     * membersUnavailable is set) hides the assignee picker rather than showing an empty one. This
     * checks members alone, so a non-null assigneeId can still be shown while the picker is
     * disabled, and assigneeName is expected to be kept in step with it by whoever updates the
     * state. Because attachmentCount counts uploads in progress and pending drafts alongside saved
     * attachments, the limit of five in canAddAttachments holds even before any upload finishes:
     * with three saved, one uploading and one draft, the count is five and the picker closes.
     */
    val canPickAssignee: Boolean
        get() = members.isNotEmpty()

    /** Existing attachments plus uploads in progress and pending drafts. */
    val attachmentCount: Int
        get() = attachments.size + uploading.size + draftAttachments.size

    /** Stops offering the picker once five attachments are reached. */
    val canAddAttachments: Boolean
        get() = attachmentsSupported && !isSubmitting && attachmentCount < Attachment.MAX_PER_TODO_ITEM

    /** Show the inline "can't schedule the exact alarm" note under the due-time picker. */
    val showExactReminderHint: Boolean
        get() = dueTime != null && !exactRemindersAllowed
}
