package com.cynoro.client.feature.listdetail.members

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role

/**
 * Composable item content that renders the member at an index as a MemberRow.
 */
class MemberItemContent(
    private val items: List<Member>,
    private val uiState: MembersUiState,
    private val onChangeRole: (Member, Role) -> Unit,
    private val onRemoveRequest: (Member) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each lambda below captures this member, so callbacks report the row's own member rather
        // than a later index.
        val member = items[index]
        MemberRow(
            member = member,
            canManage = uiState.canManage,
            onChangeRole = { onChangeRole(member, it) },
            onRemove = { onRemoveRequest(member) },
        )
    }
}
