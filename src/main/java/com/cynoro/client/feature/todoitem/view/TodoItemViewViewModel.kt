package com.cynoro.client.feature.todoitem.view

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.NoAppToOpenException
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.TodoItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives the TodoItem view screen: subitems observed from the repository, completion
 *  toggles, attachments, deletion and failure messages. For an archived TodoItem
 *  ([ViewedTodoItem.archived]) it fetches the read-only snapshot once instead of subscribing
 *  to the live item observers. */
class TodoItemViewViewModel(
    viewed: ViewedTodoItem,
    private val todoItemRepository: TodoItemRepository,
    private val subitemRepository: SubitemRepository,
    private val attachmentRepository: AttachmentRepository,
    private val attachmentFiles: AttachmentFiles,
    private val archiveRepository: ArchiveRepository,
) : ViewModel() {

    private val listId = viewed.listId
    private val todoItemId = viewed.todoItemId
    private val isArchived = viewed.archived

    private val errorMessage = MutableStateFlow<String?>(null)

    /**
     * confirming drives the confirmation prompt, while done is set only after the repository
     * delete succeeds and reaches the screen as isDeleted.
     */
    private data class DeletionState(val confirming: Boolean = false, val done: Boolean = false)
    private val deletion = MutableStateFlow(DeletionState())

    private data class Details(
        val isLoading: Boolean,
        val item: TodoItem?,
        val attachments: List<Attachment>,
    )

    /** Populated only for an archived TodoItem; unused for a live one. */
    private val fetchedReadOnly = MutableStateFlow<Details?>(null)

    /**
     * Chosen once at construction because isArchived never changes. On the archived path, a null
     * snapshot maps to a loading placeholder, so the screen shows loading until the fetch in init
     * finishes.
     */
    private val details: Flow<Details> =
        if (isArchived) {
            fetchedReadOnly.map { it ?: Details(isLoading = true, item = null, attachments = emptyList()) }
        } else {
            // combine emits only after both observers have emitted at least once, so until then
            // uiState keeps its default initial value.
            combine(
                todoItemRepository.observeTodoItem(todoItemId),
                attachmentRepository.observeAttachments(todoItemId),
            ) { item, attachments -> Details(isLoading = false, item = item, attachments = attachments) }
        }

    /**
     * Subitems are observed for archived items too. WhileSubscribed keeps the upstream flows
     * collected for STOP_TIMEOUT_MILLIS after the last collector leaves, so a brief gap in
     * collection does not restart the observers.
     */
    val uiState: StateFlow<TodoItemViewUiState> = combine(
        details,
        subitemRepository.observeSubitems(todoItemId),
        errorMessage,
        deletion,
    ) { details, subitems, message, deletion ->
        TodoItemViewUiState(
            isLoading = details.isLoading,
            item = details.item,
            subitems = subitems,
            attachments = details.attachments,
            canOpenAttachments = attachmentFiles.isSupported,
            errorMessage = message,
            confirmingDelete = deletion.confirming,
            isDeleted = deletion.done,
            isReadOnly = isArchived,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        TodoItemViewUiState(),
    )

    init {
        // Refresh the subitem list on open (best effort; the result is ignored).
        viewModelScope.launch { subitemRepository.refresh(listId, todoItemId) }

        // An archived TodoItem is a read-only snapshot, fetched once rather than observed live.
        if (isArchived) {
            viewModelScope.launch {
                // On failure the item stays null but isLoading becomes false, so the screen leaves
                // its loading state and shows the message instead of waiting forever.
                archiveRepository.loadTodoItem(listId, todoItemId)
                    .onSuccess { snapshot ->
                        fetchedReadOnly.value = Details(
                            isLoading = false,
                            item = snapshot.item,
                            attachments = snapshot.attachments,
                        )
                    }
                    .onFailure {
                        errorMessage.value =
                            "Couldn't load this TodoItem — check your connection and try again."
                        fetchedReadOnly.value = Details(
                            isLoading = false,
                            item = null,
                            attachments = emptyList(),
                        )
                    }
            }
        }
    }

    fun onToggleSubitem(subitem: Subitem) {
        // Archived items are read-only, so toggles are dropped silently without touching the error
        // message.
        if (isArchived) return
        errorMessage.value = null
        viewModelScope.launch {
            // Writes the inverse of the done flag on the subitem as passed in. For example, a
            // subitem with done = true is sent false.
            subitemRepository.setSubitemDone(listId, todoItemId, subitem.id, !subitem.done)
                .onFailure {
                    errorMessage.value =
                        "Couldn't update \"${subitem.title}\" — check your connection and try again."
                }
        }
    }

    /** Downloads (on demand) then opens the attachment in an OS app; a download
     *  failure or a device with no app for the type surfaces as the screen-level
     *  [TodoItemViewUiState.errorMessage] rather than silently doing nothing. */
    fun onOpenAttachment(attachment: Attachment) {
        withAttachmentContent(attachment) { fetchContent ->
            try {
                // Only the no-app case is caught here. A DataError thrown while fetching content
                // propagates out to the catch in withAttachmentContent.
                attachmentFiles.open(attachment, fetchContent)
            } catch (e: NoAppToOpenException) {
                errorMessage.value = "No app on this device can open ${attachment.fileName}."
            }
        }
    }

    /** Downloads (on demand) then asks the OS to save the attachment to the device. */
    fun onSaveAttachment(attachment: Attachment) {
        withAttachmentContent(attachment) { fetchContent ->
            attachmentFiles.saveToDevice(attachment, fetchContent)
        }
    }

    /**
     * action receives a suspend function that performs the download when called. getOrThrow turns
     * a failed fetch into a thrown exception, and a DataError from it is caught below and shown as
     * a download error naming the file.
     */
    private fun withAttachmentContent(
        attachment: Attachment,
        action: suspend (suspend () -> ByteArray) -> Unit,
    ) {
        errorMessage.value = null
        viewModelScope.launch {
            try {
                action { attachmentRepository.fetchContent(listId, todoItemId, attachment.id).getOrThrow() }
            } catch (e: DataError) {
                errorMessage.value =
                    "Couldn't download ${attachment.fileName} — check your connection and try again."
            }
        }
    }

    fun onDeleteClick() {
        // Archived items never enter confirmation, so no delete prompt appears for them.
        if (!isArchived) deletion.update { it.copy(confirming = true) }
    }

    fun onDeleteDismiss() = deletion.update { it.copy(confirming = false) }

    fun onDeleteConfirm() {
        // The prompt closes before the request starts. Because done flips only on success, a
        // failed delete leaves the user on the screen with the error message.
        deletion.update { it.copy(confirming = false) }
        errorMessage.value = null
        viewModelScope.launch {
            todoItemRepository.deleteTodoItem(listId, todoItemId)
                .onSuccess { deletion.update { it.copy(done = true) } }
                .onFailure { errorMessage.value = "Couldn't delete — check your connection and try again." }
        }
    }

    private companion object {
        /**
         * Grace period in milliseconds that uiState keeps collecting after its last subscriber
         * stops.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
