package com.cynoro.client.feature.todoitem.edit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

class TodoItemEditViewModel(
    private val listId: ListId,
    initialTodoItemId: TodoItemId?,
    private val todoItemRepository: TodoItemRepository,
    private val subitemRepository: SubitemRepository,
    private val membershipRepository: MembershipRepository,
    private val capabilities: NotificationCapabilities,
    private val attachmentRepository: AttachmentRepository,
    private val attachmentFiles: AttachmentFiles,
) : ViewModel(),
    TodoItemEditActions {

    /**
     * Null while creating and set once the create call succeeds. Every subitem and attachment
     * action checks it to choose between writing now and buffering or doing nothing.
     */
    private var todoItemId: TodoItemId? = initialTodoItemId

    private val _uiState = MutableStateFlow(
        TodoItemEditUiState(
            isCreateMode = initialTodoItemId == null,
            attachmentsSupported = attachmentFiles.isSupported,
        ),
    )
    val uiState: StateFlow<TodoItemEditUiState> = _uiState.asStateFlow()

    /**
     * Local id source shared by draft subitems and draft attachments, so ids are unique across
     * both buffers; it only counts up.
     */
    private var nextDraftLocalId = 0L

    /**
     * Optimistic subitem order shown while a reorder write is in flight; null otherwise.
     * Cleared once the write settles.
     */
    private val subitemDragOverride = MutableStateFlow<List<Subitem>?>(null)

    /**
     * Members load in both modes because assignee names come from them. The exact-reminder flag is
     * collected for the life of the view model.
     */
    init {
        if (initialTodoItemId != null) {
            loadExisting(initialTodoItemId)
        }
        loadMembers()
        viewModelScope.launch {
            capabilities.exactRemindersAllowed.collect { allowed ->
                _uiState.update { it.copy(exactRemindersAllowed = allowed) }
            }
        }
    }

    /**
     * Fetches the list's members for their display names. A failure keeps whatever is already
     * held and only flags the failure.
     */
    private fun loadMembers() {
        viewModelScope.launch {
            membershipRepository.getMembers(listId).fold(
                onSuccess = { members ->
                    _uiState.update { it.copy(members = members, membersUnavailable = false) }
                },
                onFailure = { _uiState.update { it.copy(membersUnavailable = true) } },
            )
        }
    }

    private fun loadExisting(id: TodoItemId) {
        viewModelScope.launch {
            // Only the first emission is taken, so later changes to the stored item never
            // overwrite fields the user is editing.
            val item = todoItemRepository.observeTodoItem(id).first()
            _uiState.update { state ->
                if (item == null) {
                    state.copy(isLoading = false, errorMessage = "This TodoItem no longer exists.")
                } else {
                    // repeatSettings keeps the current default when the item doesn't repeat, so
                    // turning repeat on starts from those defaults. wasRepeating records the
                    // loaded state apart from the toggle.
                    state.copy(
                        isLoading = false,
                        title = item.title,
                        description = item.description.orEmpty(),
                        dueDate = item.dueDate,
                        dueTime = item.dueTime,
                        priority = item.priority,
                        assigneeId = item.assigneeId,
                        assigneeName = item.assigneeName,
                        repeatEnabled = item.repeat != null,
                        repeatSettings = item.repeat ?: state.repeatSettings,
                        wasRepeating = item.repeat != null,
                    )
                }
            }
        }
        // Called outside the coroutine, so child observation starts at once rather than after the
        // item has loaded.
        observeChildren(id)
    }

    /** Keeps the existing TodoItem's child collections live. */
    private fun observeChildren(id: TodoItemId) {
        // The refresh runs in its own coroutine, so the local subitem flow below is collected
        // without waiting for it.
        viewModelScope.launch { subitemRepository.refresh(listId, id) }
        viewModelScope.launch {
            attachmentRepository.observeAttachments(id).collect { attachments ->
                _uiState.update { it.copy(attachments = attachments) }
            }
        }
        viewModelScope.launch {
            val local = subitemRepository.observeSubitems(id)
            // While a drag override is set, it replaces the stored order; setting it back to null
            // shows the stored list again.
            combine(local, subitemDragOverride) { fromLocal, override -> override ?: fromLocal }
                .collect { subitems -> _uiState.update { it.copy(subitems = subitems) } }
        }
    }

    override fun onTitleChange(title: String) = _uiState.update { it.copy(title = title) }

    override fun onDescriptionChange(description: String) =
        _uiState.update { it.copy(description = description) }

    /**
     * Example: clearing the date while a time is set leaves both null, while picking a new date
     * keeps the time.
     */
    override fun onDueDateChange(dueDate: LocalDate?) = _uiState.update {
        it.copy(
            dueDate = dueDate,
            // A time without a date is cleared rather than carried over.
            dueTime = if (dueDate == null) null else it.dueTime,
        )
    }

    override fun onDueTimeChange(dueTime: LocalTime?) =
        _uiState.update { it.copy(dueTime = dueTime) }

    override fun onPriorityChange(priority: Priority?) =
        _uiState.update { it.copy(priority = priority) }

    override fun onAssigneeChange(assigneeId: UserId?) = _uiState.update { state ->
        val displayName = if (assigneeId == null) {
            null
        } else {
            // Looks the name up among the loaded members, so it is also null when members failed
            // to load.
            state.members.firstOrNull { it.userId == assigneeId }?.displayName
        }
        // Keep the stored id verbatim; the name is display-only and null when no member matches.
        state.copy(assigneeId = assigneeId, assigneeName = displayName)
    }

    /**
     * Blank or whitespace-only titles are ignored, and the stored title is trimmed.
     */
    override fun onAddSubitem(title: String) {
        val trimmed = title.trim()
        if (trimmed.isBlank()) return
        val existingId = todoItemId
        if (existingId != null) {
            writeSubitem {
                subitemRepository.createSubitem(listId, existingId, trimmed)
            }
        } else {
            // Deferred write: buffered in the draft and persisted together with the TodoItem.
            _uiState.update {
                // nextDraftLocalId++ gives the new draft its id and advances the shared counter.
                it.copy(draftSubitems = it.draftSubitems + DraftSubitem(nextDraftLocalId++, trimmed))
            }
        }
    }

    override fun onRenameSubitem(subitemId: SubitemId, title: String) {
        val trimmed = title.trim()
        // An unsaved item and a blank title both make this a no-op; drafts are renamed through
        // onRenameDraftSubitem.
        val todoItemId = this.todoItemId ?: return
        if (trimmed.isBlank()) return
        writeSubitem {
            subitemRepository.renameSubitem(listId, todoItemId, subitemId, trimmed)
        }
    }

    override fun onToggleSubitem(subitem: Subitem) {
        val todoItemId = this.todoItemId ?: return
        writeSubitem {
            // Writes the inverse of the done flag on the Subitem passed in, so the result depends
            // on the caller's copy.
            subitemRepository.setSubitemDone(listId, todoItemId, subitem.id, !subitem.done)
        }
    }

    override fun onDeleteSubitem(subitemId: SubitemId) {
        val todoItemId = this.todoItemId ?: return
        writeSubitem {
            subitemRepository.deleteSubitem(listId, todoItemId, subitemId)
        }
    }

    override fun onReorderSubitem(subitem: Subitem, before: Subitem?, after: Subitem?) {
        val todoItemId = this.todoItemId ?: return
        // The new key falls between the neighbours' keys, and a null neighbour means the row moves
        // to that end.
        val key = OrderingKeyGenerator.between(before?.orderingKey, after?.orderingKey)
        // Show the move immediately by placing the row just before `after`, then drop the
        // override once the write settles.
        val current = _uiState.value.subitems
        val without = current.filterNot { it.id == subitem.id }
        // Example: rows A, B, C with C dropped between A and B give before A and after B; without
        // is A, B, insertAt is 1, and the override becomes A, C, B. A null after, or an anchor
        // that isn't found (-1), appends the row at the end.
        val insertAt = after?.let { anchor -> without.indexOfFirst { it.id == anchor.id } } ?: without.size
        subitemDragOverride.value = without.toMutableList()
            .apply { add(if (insertAt == -1) size else insertAt, subitem.copy(orderingKey = key)) }
        viewModelScope.launch {
            subitemRepository.reorderSubitem(listId, todoItemId, subitem.id, key)
                .onFailure {
                    _uiState.update {
                        it.copy(errorMessage = SUBITEM_FAILED_MESSAGE)
                    }
                }
            // Cleared on success and failure alike, so after a failure the stored order shows
            // again.
            subitemDragOverride.value = null
        }
    }

    override fun onRenameDraftSubitem(localId: Long, title: String) {
        val trimmed = title.trim()
        if (trimmed.isBlank()) return
        _uiState.update {
            it.copy(
                draftSubitems = it.draftSubitems.map { draft ->
                    if (draft.localId == localId) draft.copy(title = trimmed) else draft
                },
            )
        }
    }

    override fun onRemoveDraftSubitem(localId: Long) {
        _uiState.update {
            it.copy(draftSubitems = it.draftSubitems.filterNot { draft -> draft.localId == localId })
        }
    }

    override fun onReorderDraftSubitem(fromIndex: Int, toIndex: Int) {
        _uiState.update { state ->
            val list = state.draftSubitems.toMutableList()
            // Both indices are checked against the list before the move, which keeps the removal
            // and the insert in range. Out-of-range input leaves the state unchanged.
            if (fromIndex !in list.indices || toIndex !in list.indices) return@update state
            // Example: a, b, c with fromIndex 0 and toIndex 2 removes a, leaving b, c, then
            // inserts it at index 2, giving b, c, a.
            list.add(toIndex, list.removeAt(fromIndex))
            state.copy(draftSubitems = list)
        }
    }

    override fun onRepeatChange(repeat: Repeat?) = _uiState.update {
        if (repeat == null) {
            // Only the toggle goes off; repeatSettings is kept, so turning repeat back on restores
            // the earlier values.
            it.copy(repeatEnabled = false)
        } else {
            // Example: an intervalCount of 0 becomes 1 and one of 1500 becomes 999; a
            // revealLeadDays of -3 becomes 0.
            it.copy(
                repeatEnabled = true,
                // Clamp the interval and the reveal lead days to their allowed ranges.
                repeatSettings = repeat.copy(
                    intervalCount = repeat.intervalCount.coerceIn(1, MAX_INTERVAL_COUNT),
                    revealLeadDays = repeat.revealLeadDays.coerceIn(0, MAX_REVEAL_LEAD_DAYS),
                ),
            )
        }
    }

    override fun onAddAttachments() {
        viewModelScope.launch {
            val picked = attachmentFiles.pick()
            // Cancelling the picker leaves the state untouched, including any error message.
            if (picked.isEmpty()) return@launch

            // Replaces the error message with this pick's limit messages, or clears it when there
            // are none.
            val accepted = acceptWithinLimits(picked)

            // Read after the picker returns, so a create that finished meanwhile sends these files
            // to the new item.
            val todoItemId = this@TodoItemEditViewModel.todoItemId
            if (todoItemId == null) {
                // Deferred write: buffered and persisted when the TodoItem is created.
                val drafts = accepted.map { file ->
                    DraftAttachment(localId = nextDraftLocalId++, file = file)
                }
                _uiState.update {
                    it.copy(draftAttachments = it.draftAttachments + drafts)
                }
                return@launch
            }

            // Existing TodoItem: upload immediately, reporting each failure.
            accepted.forEach { file ->
                upload(todoItemId, file)?.let { message ->
                    _uiState.update { it.copy(errorMessage = listOfNotNull(it.errorMessage, message).joinToString(" ")) }
                }
            }
        }
    }

    override fun onRemoveDraftAttachment(localId: Long) {
        _uiState.update {
            it.copy(draftAttachments = it.draftAttachments.filterNot { draft -> draft.localId == localId })
        }
    }

    override fun onDeleteAttachment(attachmentId: AttachmentId) {
        val todoItemId = this.todoItemId ?: return
        // Any earlier message is cleared first, so only this delete's failure can show.
        _uiState.update { it.copy(errorMessage = null) }
        viewModelScope.launch {
            attachmentRepository.delete(listId, todoItemId, attachmentId).onFailure {
                _uiState.update {
                    it.copy(errorMessage = "Couldn't delete the attachment — check your connection and try again.")
                }
            }
        }
    }

    /**
     * Applies the client-side limits and returns what may be uploaded: files over 20 MB are
     * skipped, and so is anything beyond 5 attachments per TodoItem. Both produce a message.
     */
    private fun acceptWithinLimits(picked: List<PickedFile>): List<PickedFile> {
        val state = _uiState.value
        // attachmentCount is taken from the current state, so with 3 already held spaceLeft is 2;
        // it goes negative if the count exceeds the limit, hence the clamp below.
        val spaceLeft = Attachment.MAX_PER_TODO_ITEM - state.attachmentCount

        // MAX_BYTES is the 20 MB named in the messages; a file of exactly that size is accepted.
        val (withinSize, oversized) = picked.partition { it.sizeBytes <= Attachment.MAX_BYTES }
        // Size is checked first, so oversized files never take a free slot. Example: four picked
        // files, one over the limit, with spaceLeft 2 give three in withinSize; two are accepted
        // and one overflows, producing two messages.
        val accepted = withinSize.take(spaceLeft.coerceAtLeast(0))
        val overflow = withinSize.drop(accepted.size)

        val messages = buildList {
            oversized.forEach { file ->
                add("${file.name} is larger than 20 MB.")
            }
            if (overflow.isNotEmpty()) {
                // Picks the verb that agrees with the number of overflowing files.
                val verb = if (overflow.size == 1) "wasn't" else "weren't"
                add(
                    "A TodoItem can have at most 5 attachments — " +
                        overflow.joinToString { it.name } + " $verb added.",
                )
            }
        }
        // Blank joined text becomes null, so a pick within all limits also clears an earlier
        // message.
        _uiState.update { it.copy(errorMessage = messages.joinToString(" ").ifBlank { null }) }
        return accepted
    }

    /** Uploads one file, returning the message to report when it fails and null on success. */
    private suspend fun upload(todoItemId: TodoItemId, file: PickedFile): String? {
        // The file name is listed in uploading only while its upload call is pending.
        _uiState.update { it.copy(uploading = it.uploading + file.name) }
        val result = attachmentRepository.upload(listId, todoItemId, file)
        _uiState.update { it.copy(uploading = it.uploading - file.name) }
        // Success returns null, and a failure is turned into a message by uploadFailureMessage.
        return result.exceptionOrNull()?.let { uploadFailureMessage(file.name, it) }
    }

    /**
     * Maps known rejection codes to specific messages. Any other code, or any error that isn't
     * DataError.Rejected, gets the connection message.
     */
    private fun uploadFailureMessage(name: String, error: Throwable): String =
        when ((error as? DataError.Rejected)?.code) {
            "ATTACHMENT_TOO_LARGE" -> "$name is larger than 20 MB."
            "UNSUPPORTED_ATTACHMENT_TYPE" -> "$name isn't a supported file type."
            "TOO_MANY_ATTACHMENTS" ->
                "A TodoItem can have at most 5 attachments — $name wasn't added."
            else -> "Couldn't upload $name — check your connection and try again."
        }

    override fun onAllowExactReminders() = capabilities.openExactReminderSettings()

    override fun onSubmit() {
        val state = _uiState.value
        // Nothing happens when canSubmit is false.
        if (!state.canSubmit) return
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        // Built from the snapshot taken above: a blank description is sent as null, and repeat is
        // sent only when enabled.
        val draft = TodoItemDraft(
            title = state.title.trim(),
            description = state.description.trim().ifBlank { null },
            dueDate = state.dueDate,
            dueTime = state.dueTime,
            priority = state.priority,
            assigneeId = state.assigneeId,
            repeat = if (state.repeatEnabled) state.repeatSettings else null,
        )
        viewModelScope.launch {
            val existingId = todoItemId
            if (existingId == null) {
                // Deferred child writes: the buffered subitems go out with the create call.
                todoItemRepository.createTodoItem(
                    listId,
                    draft,
                    state.draftSubitems.map { it.title },
                ).onSuccess { created ->
                    uploadDraftsOf(created, state.draftAttachments)
                }.onFailure {
                    // A failed create keeps the drafts, so submitting again resends them.
                    _uiState.update {
                        it.copy(
                            isSubmitting = false,
                            errorMessage = SAVE_FAILED_MESSAGE,
                        )
                    }
                }
            } else {
                // Only a successful update sets saved; subitem and attachment changes were already
                // written as they happened.
                todoItemRepository.updateTodoItem(listId, existingId, draft).fold(
                    onSuccess = { _uiState.update { it.copy(isSubmitting = false, saved = true) } },
                    onFailure = {
                        _uiState.update {
                            it.copy(
                                isSubmitting = false,
                                errorMessage = SAVE_FAILED_MESSAGE,
                            )
                        }
                    },
                )
            }
        }
    }

    /**
     * Uploads the attachments buffered while the TodoItem didn't exist yet, now that it has an id.
     * Failures empty the buffer and are reported together by file name.
     */
    private suspend fun uploadDraftsOf(created: TodoItemId, drafts: List<DraftAttachment>) {
        // From here on the screen works against the created TodoItem.
        todoItemId = created
        // Uploads run one after another, and each failed file contributes its name.
        val failures = drafts.mapNotNull { pending ->
            upload(created, pending.file)?.let { pending.file.name }
        }
        if (failures.isEmpty()) {
            // saved is set only when every buffered file uploaded; with no drafts this branch is
            // reached at once.
            _uiState.update { it.copy(isSubmitting = false, saved = true) }
            return
        }

        val names = failures.joinToString()
        // Picks the pronoun that agrees with the number of failed files.
        val verb = if (failures.size == 1) "it" else "them"
        _uiState.update {
            it.copy(
                isCreateMode = false,
                // The draft subitems went out with the create call; clearing them avoids sending
                // them twice.
                draftSubitems = emptyList(),
                draftAttachments = emptyList(),
                isSubmitting = false,
                errorMessage = "Couldn't upload $names — try adding $verb again.",
            )
        }
        // The screen now stays on the created item, so its subitems and attachments start being
        // observed live, as in edit mode.
        observeChildren(created)
    }

    private fun writeSubitem(write: suspend () -> Result<Unit>) {
        // The previous error is cleared before the write, so only this write's failure can show.
        _uiState.update { it.copy(errorMessage = null) }
        viewModelScope.launch {
            // Any failing subitem write sets the same checklist message.
            write().onFailure {
                _uiState.update { it.copy(errorMessage = SUBITEM_FAILED_MESSAGE) }
            }
        }
    }

    /**
     * Limits and messages shared by the actions above.
     */
    private companion object {
        // Bounds for the repeat fields.
        const val MAX_INTERVAL_COUNT = 999
        const val MAX_REVEAL_LEAD_DAYS = 365

        const val SAVE_FAILED_MESSAGE = "Couldn't save — check your connection and try again."
        const val SUBITEM_FAILED_MESSAGE = "Couldn't update the checklist — check your connection and try again."
    }
}
