package com.cynoro.client.feature.lists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.TodoList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ListsViewModel(
    private val listRepository: ListRepository,
    private val invitationRepository: InvitationRepository,
) : ViewModel() {

    // Ids of the invites whose accept/decline is still in flight.
    private val responding = MutableStateFlow<Set<String>>(emptySet())

    // A failed refresh leaves the cached snapshot on screen and surfaces this error banner
    // instead of failing the screen.
    private val refreshError = MutableStateFlow<String?>(null)

    // The Create List bottom sheet (null = not shown).
    private val createSheet = MutableStateFlow<ListForm?>(null)

    // Transient reorder override: non-null while a reorder is in flight, holding the locally
    // reordered lists so the change shows immediately; cleared once the server call returns.
    private val dragOverride = MutableStateFlow<List<TodoList>?>(null)

    // One-shot messages waiting to be shown; each gets a monotonic id.
    private val messages = MutableStateFlow<List<ListsMessage>>(emptyList())
    private var nextMessageId = 0L

    /**
     * The nested combines keep the outer combine at five flows. Each inner one merges a repository
     * flow with its local overlay.
     */
    val uiState: StateFlow<ListsUiState> = combine(
        combine(listRepository.observeLists(), dragOverride) { observed, override ->
            override ?: observed
        },
        refreshError,
        createSheet,
        messages,
        combine(invitationRepository.observeInvitations(), responding) { invitations, ids ->
            invitations to ids
        },
    ) { lists, error, sheet, pending, invitations ->
        ListsUiState(
            isLoading = false,
            lists = lists,
            refreshError = error,
            createSheet = sheet,
            messages = pending,
            invitations = invitations.first,
            responding = invitations.second,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        initialValue = ListsUiState(),
    )

    init {
        // Reconcile lists and invitations with the server as soon as the screen opens.
        viewModelScope.launch {
            listRepository.refresh().onFailure {
                refreshError.value = "Couldn't refresh from the server — showing what's cached."
            }
        }
        // A failed invitation refresh is not reported and leaves whatever is cached.
        viewModelScope.launch { invitationRepository.refresh() }
    }

    fun onAcceptInvite(invite: Invite) = respond(invite) { invitationRepository.accept(invite) }

    fun onDeclineInvite(invite: Invite) = respond(invite) { invitationRepository.decline(invite) }

    // Marks the invite as in flight while `answer` runs. A rejection with INVITE_NOT_FOUND means
    // the invite was already resolved; any other failure is reported as a failed response.
    private fun respond(invite: Invite, answer: suspend () -> Result<Unit>) {
        // The invite is marked before the coroutine starts, so the UI sees it as in flight
        // straight away.
        responding.update { it + invite.id }
        viewModelScope.launch {
            answer().onFailure { error ->
                val alreadyResolved = (error as? DataError.Rejected)?.code == INVITE_NOT_FOUND
                // The ids only have to be unique within this ViewModel.
                val id = nextMessageId++
                messages.update {
                    it + if (alreadyResolved) {
                        ListsMessage.InvitationGone(id = id)
                    } else {
                        ListsMessage.InvitationFailed(id = id)
                    }
                }
            }
            // Only clears the in-flight marker; uiState.invitations stays driven by the
            // repository.
            responding.update { it - invite.id }
        }
    }

    /** Opens the Create List sheet with a default form. */
    fun onCreateListClick() {
        createSheet.value = ListForm()
    }

    fun onCreateSheetDismiss() {
        createSheet.value = null
    }

    fun onNameChange(name: String) {
        // Edits are ignored while no sheet is open.
        createSheet.update { it?.copy(name = name) }
    }

    fun onEmojiIconChange(emojiIcon: String) {
        createSheet.update { it?.copy(emojiIcon = emojiIcon) }
    }

    fun onCreateSubmit() {
        // Submitting does nothing when the sheet is closed or the form can't be submitted.
        val sheet = createSheet.value ?: return
        if (!sheet.canSubmit) return
        createSheet.value = sheet.copy(submitting = true, error = null)
        viewModelScope.launch {
            // This uses the form as it was captured at submit time, with the name trimmed.
            listRepository.createList(sheet.name.trim(), sheet.emojiIcon)
                .onSuccess { createSheet.value = null }
                .onFailure { createSheet.update { it?.copy(submitting = false, error = CREATE_FAILED_MESSAGE) } }
        }
    }

    // `before`/`after` are the new neighbours on either side of `list` (null at either end).
    // The new ordering key is computed between theirs, and the locally reordered lists are shown
    // until the server call returns; on failure the observed order comes back once the override
    // clears.
    fun onReorder(list: TodoList, before: TodoList?, after: TodoList?) {
        // The key falls between the neighbours' keys, with null standing for an open end, so only
        // the moved list needs a new key on the server.
        val newKey = OrderingKeyGenerator.between(before?.orderingKey, after?.orderingKey)
        // This reads the current screen state, which may already include an earlier override, so
        // the preview builds on what the user sees.
        val current = uiState.value.lists
        val without = current.filterNot { it.id == list.id }
        // The moved list goes in just before `after`. If `after` is null or no longer in the
        // lists, it goes at the end. For example, with [A, B, C], moving C with before = A and
        // after = B gives without = [A, B], afterIndex = 1 and preview = [A, C, B].
        val afterIndex = after?.let { anchor -> without.indexOfFirst { it.id == anchor.id } } ?: -1
        val preview = without.toMutableList().apply {
            add(if (afterIndex == -1) size else afterIndex, list.copy(orderingKey = newKey))
        }
        dragOverride.value = preview
        viewModelScope.launch {
            listRepository.reorderList(list.id, newKey)
                .onFailure {
                    messages.update { pending ->
                        pending + ListsMessage.ReorderFailed(id = nextMessageId++)
                    }
                }
            // The override is cleared whether the call succeeded or failed. From then on the
            // repository's order is shown again.
            dragOverride.value = null
        }
    }

    /** Queues a message telling the user that a List is gone. */
    fun onListGone() {
        messages.update { it + ListsMessage.ListGone(id = nextMessageId++) }
    }

    fun onMessageShown(message: ListsMessage) {
        // Messages are removed by id, not by equality, so two messages of the same kind stay
        // distinct.
        messages.update { pending -> pending.filterNot { it.id == message.id } }
    }

    private companion object {
        const val INVITE_NOT_FOUND = "INVITE_NOT_FOUND"
        const val CREATE_FAILED_MESSAGE =
            "Couldn't create the List — check your connection and try again."
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
