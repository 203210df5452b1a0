/*
 * Holds one immutable snapshot of the members screen: lists, permissions, invite form, pending
 * removal, messages and whether the list is gone.
 */
package com.cynoro.client.feature.listdetail.members

import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.Member

/**
 * Defaults describe the state before any load: isLoading starts true, lists are empty and no
 * error, candidate or message is set.
 */
data class MembersUiState(
    val isLoading: Boolean = true,
    val members: List<Member> = emptyList(),
    val invites: List<Invite> = emptyList(),
    val canManage: Boolean = false,
    val loadError: String? = null,
    val invite: InviteFormState = InviteFormState(),
    val removeCandidate: Member? = null,
    val message: String? = null,
    val listGone: Boolean = false,
)
