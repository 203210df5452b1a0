package com.cynoro.client.feature.listdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoList

import kotlin.time.Clock

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * State holder for a single list's detail screen.
 *
 * On init the view model refreshes the list from the server; active items are
 * observed reactively from the repository. Archived-item pages arrive on
 * demand. Action results arrive as transient [ListDetailMessage]s. Items hidden
 * today are partitioned out of the main list and surfaced in a separate
 * section sorted by reveal date.
 */
class ListDetailViewModel(
    private val listId: ListId,
    private val todoItemRepository: TodoItemRepository,
    private val archiveRepository: ArchiveRepository,
    private val listRepository: ListRepository,
) : ViewModel() {

    // Overrides only the *ordering* of the active items while the user drags; the
    // item set always comes from the repository. null → use the repository order.
    private val dragOverride = MutableStateFlow<List<TodoItem>?>(null)
    private val refreshError = MutableStateFlow<String?>(null)
    private val messages = MutableStateFlow<List<ListDetailMessage>>(emptyList())
    private var nextMessageId = 0L

    // Archive pager state. [archiveGeneration] invalidates an in-flight page whose
    // section has since been toggled closed or reopened (and reset), so a stale
    // page can't append into a fresh session.
    private var archiveGeneration = 0
    private val archive = MutableStateFlow(ArchiveSection())

    // List management: the edit sheet and the two destructive confirmations are
    // view-layer state. [listManagement] resolves the live list from the
    // repository's observed lists.
    private val editSheet = MutableStateFlow<ListForm?>(null)
    private val deletion = MutableStateFlow(ListDeletion())

    /**
     * Four inputs packed into one so the uiState combine stays within the five-flow overload.
     */
    private val listManagement: Flow<ListSection> = combine(
        archive,
        deletion,
        listRepository.observeLists().map { lists -> lists.find { it.id == listId } },
        editSheet,
    ) { archive, deletion, list, editing ->
        ListSection(archive, deletion, list, editing)
    }

    val uiState: StateFlow<ListDetailUiState> = combine(
        todoItemRepository.observeActiveTodoItems(listId),
        refreshError,
        messages,
        dragOverride,
        listManagement,
    ) { items, error, msgs, override, managed ->
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // Recomputed on every emission from any input, so an item whose reveal date passes moves
        // back into the main list at the next emission, not at midnight itself.
        val (hidden, active) = items.partition { it.isHiddenOn(today) }
        // The initial value below keeps isLoading at its default, so the two differ until the
        // repository first emits.
        ListDetailUiState(
            isLoading = false,
            items = override ?: active,
            hiddenItems = hidden.sortedBy { it.revealDate },
            refreshError = error,
            messages = msgs,
            archive = managed.archive,
            list = managed.list,
            editingList = managed.editing,
            isAdmin = managed.list?.role == Role.ADMIN,
            confirmingListDeletion = managed.deletion.confirming,
            confirmingListLeave = managed.deletion.confirmingLeave,
            closed = managed.deletion.closed,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        initialValue = ListDetailUiState(),
    )

    init {
        // Refresh this list once. A refresh failure is non-fatal — surface a
        // transient indicator and keep showing what's cached. Exception:
        // `LIST_NOT_FOUND` means the list was deleted upstream; forget the stale
        // binding and close the screen.
        viewModelScope.launch {
            todoItemRepository.refresh(listId).onFailure { error ->
                if ((error as? DataError.Rejected)?.code == LIST_NOT_FOUND) {
                    // Forget the binding before closing so the stale list doesn't linger in
                    // observed lists after the screen goes away.
                    listRepository.forgetList(listId)
                    deletion.update { it.copy(closed = ListDetailClosed.GONE) }
                } else {
                    refreshError.value = "Couldn't refresh from the server — showing what's cached."
                }
            }
        }
    }

    // Completing an item requests its archive; the visible acknowledgement is
    // the transient snackbar below.
    fun onCheck(item: TodoItem) {
        // The archive request runs in the background; the snackbar is queued at once, whether or
        // not the request later succeeds.
        viewModelScope.launch { todoItemRepository.requestArchive(listId, item.id) }
        enqueue { ListDetailMessage.ItemCompleted(it, item.id, item.title) }
    }

    // Optimistically lay out the moved item, persist the new key, then hand
    // layout back to the repository.
    fun onReorder(item: TodoItem, before: TodoItem?, after: TodoItem?) {
        // With both neighbours null (the list is empty apart from the moved item) the key comes
        // from between(null, null); a null on one side means the item goes to that end.
        val newKey = OrderingKeyGenerator.between(before?.orderingKey, after?.orderingKey)
        // The base is the currently shown order, which may already be a previous drag override, so
        // consecutive drags build on each other rather than on the stale repository order.
        val without = uiState.value.items.filterNot { it.id == item.id }
        // Insert the moved item just before [after]; with no [after] it lands last.
        val insertAt = after?.let { anchor -> without.indexOfFirst { it.id == anchor.id } } ?: without.size
        val reordered = without.toMutableList().apply {
            // indexOfFirst returns -1 when [after] is no longer in the visible list (e.g. it was
            // archived meanwhile); fall back to appending instead of throwing on a negative index.
            add(if (insertAt == -1) size else insertAt, item.copy(orderingKey = newKey))
        }
        // Set before the write is persisted so the item doesn't snap back while the reorder
        // round-trips.
        dragOverride.value = reordered
        viewModelScope.launch {
            // dragOverride is cleared whether the write succeeds or fails, so on failure the list
            // falls back to the repository order.
            todoItemRepository.reorderTodoItem(listId, item.id, newKey)
                .onFailure { enqueue { ListDetailMessage.ReorderFailed(it) } }
            // Either way, hand layout back to the repository.
            dragOverride.value = null
        }
    }

    // --- List management -------------------------------------------------------

    // The edit sheet opens pre-filled with the current name and emoji.
    fun onEditListClick() {
        val list = uiState.value.list ?: return
        editSheet.value = ListForm(name = list.name, emojiIcon = list.emojiIcon)
    }

    fun onEditListDismiss() {
        editSheet.value = null
    }

    fun onEditNameChange(name: String) {
        editSheet.update { it?.copy(name = name) }
    }

    fun onEditEmojiIconChange(emojiIcon: String) {
        editSheet.update { it?.copy(emojiIcon = emojiIcon) }
    }

    // Saves the trimmed name + emoji; closes the sheet on success, inline error
    // on failure.
    fun onEditListSubmit() {
        val form = editSheet.value ?: return
        // Refuse a submit while the form is invalid or a save is already in flight, so a double
        // tap can't fire two edits.
        if (!form.canSubmit) return
        editSheet.value = form.copy(submitting = true, error = null)
        viewModelScope.launch {
            // The name is trimmed only at save time; the sheet keeps the raw text the user typed.
            listRepository.editList(listId, form.name.trim(), form.emojiIcon)
                .onSuccess { editSheet.value = null }
                .onFailure {
                    // update with a null check: if the user dismissed the sheet during the save,
                    // the failure doesn't reopen it.
                    editSheet.update {
                        it?.copy(
                            submitting = false,
                            error = EDIT_FAILED_MESSAGE,
                        )
                    }
                }
        }
    }

    fun onDeleteListClick() {
        deletion.update { it.copy(confirming = true) }
    }

    fun onDeleteListDismiss() {
        deletion.update { it.copy(confirming = false) }
    }

    // On success the screen closes via [ListDetailClosed.DELETED]; failure is a
    // transient message. The dialog closes immediately.
    fun onDeleteListConfirm() {
        // The dialog closes before the request, so a slow delete leaves no confirmation on screen.
        deletion.update { it.copy(confirming = false) }
        viewModelScope.launch {
            listRepository.deleteList(listId)
                .onSuccess { deletion.update { it.copy(closed = ListDetailClosed.DELETED) } }
                .onFailure { enqueue { ListDetailMessage.DeleteListFailed(it) } }
        }
    }

    fun onLeaveListClick() {
        deletion.update { it.copy(confirmingLeave = true) }
    }

    fun onLeaveListDismiss() {
        deletion.update { it.copy(confirmingLeave = false) }
    }

    // Member self-exit. The last admin can't leave — the server rejects with
    // `LAST_ADMIN_REQUIRED`, which the failure message flags. On success the
    // screen closes via [ListDetailClosed.LEFT].
    fun onLeaveListConfirm() {
        deletion.update { it.copy(confirmingLeave = false) }
        viewModelScope.launch {
            listRepository.leaveList(listId)
                .onSuccess { deletion.update { it.copy(closed = ListDetailClosed.LEFT) } }
                .onFailure { error ->
                    val lastAdmin = (error as? DataError.Rejected)?.code == LAST_ADMIN_REQUIRED
                    enqueue { ListDetailMessage.LeaveListFailed(it, lastAdmin = lastAdmin) }
                }
        }
    }

    // Open or close the archive section. Opening loads the first page; closing
    // clears the loaded pages so a reopen starts fresh. No reactive observation
    // here — just fetched pages.
    fun onShowArchivedChange(shown: Boolean) {
        // Bumped on both open and close so any page fetched under the old generation is dropped
        // when it lands.
        archiveGeneration++ // invalidate any in-flight page from the previous session
        archive.value =
            if (shown) ArchiveSection(shown = true, canLoadMore = true) else ArchiveSection()
        if (shown) loadArchivePage(cursor = null)
    }

    // Fetch the next (older) page, if more can be loaded.
    fun onLoadMoreArchived() {
        val current = archive.value
        // canLoadMore follows the last page's cursor, so after the last page nothing is re-requested;
        // while a page is loading its cursor isn't fetched a second time.
        if (current.canLoadMore && !current.loading) loadArchivePage(cursor = current.nextCursor)
    }

    private fun loadArchivePage(cursor: String?) {
        val generation = archiveGeneration
        // Clearing the error here lets a retry after a failed page show only the spinner.
        archive.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val result = archiveRepository.loadPage(listId, cursor)
            // The generation was captured before the suspend call; if the section was toggled
            // while loading, the counter moved on and this page belongs to a discarded session, so
            // it must not touch the fresh state.
            if (generation != archiveGeneration) return@launch // section toggled away — discard
            result
                .onSuccess { page ->
                    archive.update { s ->
                        s.copy(
                            loading = false,
                            items = s.items + page.items,
                            nextCursor = page.nextCursor,
                            canLoadMore = page.nextCursor != null,
                        )
                    }
                }
                .onFailure {
                    archive.update { s ->
                        s.copy(
                            loading = false,
                            error = "Couldn't load the archive — check your connection and try again.",
                        )
                    }
                }
        }
    }

    // One-shot re-sort of this list by the chosen criterion. There's no
    // optimistic drag override here — we just report the outcome as a snackbar
    // message (an Undo affordance on success).
    fun onResort(criterion: ResortCriterion) {
        viewModelScope.launch {
            todoItemRepository.resortTodoItems(listId, criterion)
                .onSuccess { enqueue { ListDetailMessage.ResortApplied(it, criterion) } }
                .onFailure { enqueue { ListDetailMessage.ResortFailed(it) } }
        }
    }

    // Resolve a snackbar: drop it, and if the user tapped Undo run the matching
    // inverse — restoring an archived item or restoring the prior order of a
    // list re-sort.
    fun onMessageShown(message: ListDetailMessage, undoRequested: Boolean) {
        // Undo runs only for the two undoable kinds; for every kind the message is still removed
        // below.
        if (undoRequested && message is ListDetailMessage.ItemCompleted) {
            viewModelScope.launch { todoItemRepository.undoArchive(message.todoItemId) }
        }
        if (undoRequested && message is ListDetailMessage.ResortApplied) {
            viewModelScope.launch { todoItemRepository.undoResort(listId) }
        }
        // Removal is by id, so dismissing one message never drops another that was enqueued
        // meanwhile.
        messages.update { current -> current.filterNot { it.id == message.id } }
    }

    private fun enqueue(make: (Long) -> ListDetailMessage) {
        // Ids grow from 0 and are never reused for the life of this view model, keeping each
        // message distinct even when two have the same content.
        val message = make(nextMessageId++)
        messages.update { it + message }
    }

    private companion object {
        /**
         * Keeps the upstream flows alive 5 s after the last subscriber leaves, enough to survive a
         * configuration change without re-subscribing.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L

        // Server codes mirrored here so the view model branches on a name
        // rather than a bare string.
        const val LIST_NOT_FOUND = "LIST_NOT_FOUND"
        const val LAST_ADMIN_REQUIRED = "LAST_ADMIN_REQUIRED"

        // Inline error shown in the edit sheet when saving fails.
        const val EDIT_FAILED_MESSAGE = "Couldn't save — check your connection and try again."
    }

    // The pending-destructive-confirmation flags and the latched terminal close.
    // [confirming] covers the list delete; [confirmingLeave] the member's
    // self-exit.
    private data class ListDeletion(
        val confirming: Boolean = false,
        val confirmingLeave: Boolean = false,
        val closed: ListDetailClosed? = null,
    )

    // Bundles the list-management writes into one combine input so uiState
    // stays a flat five-way combine.
    private data class ListSection(
        val archive: ArchiveSection,
        val deletion: ListDeletion,
        val list: TodoList?,
        val editing: ListForm?,
    )
}
