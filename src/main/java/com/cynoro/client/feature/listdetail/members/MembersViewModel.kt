package com.cynoro.client.feature.listdetail.members

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the Members screen for one List ("People with access"): the current Members, the
 * pending invites, the invite form, and the local controls (role change, revoke, remove),
 * each resolving to a discreet message on a refused attempt. The caller's role comes from
 * the observed Lists — it decides whether the admin-only controls are rendered; once the
 * List is no longer among them the screen is marked gone.
 */
class MembersViewModel(
    private val listId: ListId,
    private val membershipRepository: MembershipRepository,
    listRepository: ListRepository,
) : ViewModel() {

    /**
     * Null means the Members have never loaded, which is different from an empty List.
     */
    private val members = MutableStateFlow<List<Member>?>(null)
    private val invites = MutableStateFlow<List<Invite>>(emptyList())
    private val local = MutableStateFlow(LocalState())

    val uiState: StateFlow<MembersUiState> = combine(
        members,
        invites,
        local,
        listRepository.observeLists(),
    ) { members, invites, local, lists ->
        val role = lists.firstOrNull { it.id == listId }?.role
        // The loading state ends once the Members have loaded or a load error is set. A failed
        // reload keeps the last loaded Members visible under the error.
        MembersUiState(
            isLoading = members == null && local.loadError == null,
            members = members.orEmpty(),
            invites = invites,
            canManage = role == Role.ADMIN,
            loadError = local.loadError,
            invite = local.invite,
            removeCandidate = local.removeCandidate,
            message = local.message,
            // The List is no longer among the observed Lists: deleted, or this Member removed.
            listGone = role == null,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        initialValue = MembersUiState(),
    )

    init {
        // The load starts at construction, independent of whether uiState is being collected.
        loadMembers()
    }

    // region Invite form

    /** The form mutations update the entered values only — nothing is created locally. */
    fun onInviteEmailChange(email: String) = updateInvite { copy(email = email) }

    fun onInviteRoleChange(role: Role) = updateInvite { copy(role = role) }

    fun onInviteSubmit() {
        // The form is read once before launching. The email and role sent, and the email in the
        // success message, are taken from this copy, not from any edits typed during the request.
        val form = local.value.invite
        // Because canSubmit is checked first, a second tap while a request is in flight sends no
        // duplicate invite only if canSubmit turns false while isSubmitting is set.
        if (!form.canSubmit) return
        updateInvite { copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            membershipRepository.invite(listId, form.email.trim(), form.role)
                .onSuccess {
                    // Resetting the form also clears isSubmitting and any earlier errorMessage.
                    updateInvite { InviteFormState() }
                    local.update {
                        it.copy(message = "Invited ${form.email.trim()} — they'll join once they accept.")
                    }
                    // Reloading also refreshes the invites, so the new pending invite appears.
                    loadMembers()
                }
                .onFailure { error -> updateInvite { copy(isSubmitting = false, errorMessage = error.toInviteMessage()) } }
        }
    }

    // endregion

    // region Local controls

    fun onChangeRole(member: Member, role: Role) {
        viewModelScope.launch {
            // Role change, revoke and remove change nothing locally. The list only changes through
            // the reload after success; a refusal only sets a message.
            membershipRepository.changeRole(listId, member.userId, role)
                .onSuccess { loadMembers() }
                .onFailure { error -> local.update { it.copy(message = error.toActionMessage()) } }
        }
    }

    fun onRevokeInvite(invite: Invite) {
        viewModelScope.launch {
            membershipRepository.revokeInvite(listId, invite.id)
                .onSuccess { loadMembers() }
                .onFailure { error -> local.update { it.copy(message = error.toActionMessage()) } }
        }
    }

    fun onRemoveRequest(member: Member) = local.update { it.copy(removeCandidate = member) }

    fun onRemoveDismiss() = local.update { it.copy(removeCandidate = null) }

    fun onRemoveConfirm() {
        // Confirming with no candidate does nothing. The candidate is cleared before the request
        // starts, so the dialog closes whether the removal succeeds or fails.
        val candidate = local.value.removeCandidate ?: return
        local.update { it.copy(removeCandidate = null) }
        viewModelScope.launch {
            membershipRepository.remove(listId, candidate.userId)
                .onSuccess { loadMembers() }
                .onFailure { error -> local.update { it.copy(message = error.toActionMessage()) } }
        }
    }

    /** Dismisses the discreet message once it has been shown. */
    fun onMessageShown() = local.update { it.copy(message = null) }

    // endregion

    private fun loadMembers() {
        viewModelScope.launch {
            membershipRepository.getMembers(listId)
                .onSuccess {
                    // The loaded Members are stored before the error is cleared, so isLoading
                    // never flips back to true in between.
                    members.value = it
                    local.update { s -> s.copy(loadError = null) }
                }
                .onFailure { local.update { it.copy(loadError = LOAD_FAILED_MESSAGE) } }
            // Invite loading runs only after the Members call has returned, in the same coroutine.
            // A failed invite fetch is ignored, so the previous invites stay on screen and no
            // error is shown for them.
            membershipRepository.getInvites(listId)
                .onSuccess { invites.value = it }
        }
    }

    private fun updateInvite(transform: InviteFormState.() -> InviteFormState) =
        local.update { it.copy(invite = it.invite.transform()) }

    /** Maps a failed invite submit to a field-level message by distinct reason. */
    private fun Throwable.toInviteMessage(): String = when ((this as? DataError.Rejected)?.code) {
        "ALREADY_INVITED" -> "That address has already been invited."
        "ALREADY_A_MEMBER" -> "That person is already on this List."
        else -> INVITE_FAILED_MESSAGE
    }

    /** Maps a refused role change / revoke / remove to a discreet message. */
    private fun Throwable.toActionMessage(): String = when ((this as? DataError.Rejected)?.code) {
        "LAST_ADMIN_REQUIRED" -> "A List needs at least one Admin — promote someone else first."
        else -> ACTION_FAILED_MESSAGE
    }

    /** Local, non-view state of the Members screen, folded into MembersUiState. */
    private data class LocalState(
        val loadError: String? = null,
        val invite: InviteFormState = InviteFormState(),
        val removeCandidate: Member? = null,
        val message: String? = null,
    )

    private companion object {
        /**
         * Upstream collection keeps running for 5 s after the last subscriber leaves, so a short
         * gap such as a configuration change does not restart it.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L

        const val LOAD_FAILED_MESSAGE = "Couldn't load the Members — check your connection and try again."
        const val INVITE_FAILED_MESSAGE = "Couldn't invite them — check your connection and try again."
        const val ACTION_FAILED_MESSAGE = "Couldn't do that — check your connection and try again."
    }
}
