package com.cynoro.client.feature.listdetail.members

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cynoro.client.core.model.Invite

/**
 * Composable item content that renders the invite at an index as an InviteRow.
 */
class InviteItemContent(
    private val items: List<Invite>,
    private val uiState: MembersUiState,
    private val onRevokeInvite: (Invite) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The revoke lambda captures this invite, so it reports the row's own invite.
        val invite = items[index]
        InviteRow(
            invite = invite,
            canManage = uiState.canManage,
            onRevoke = { onRevokeInvite(invite) },
        )
    }
}
