package com.cynoro.client.feature.listdetail.members

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.UserId

/**
 * Shared composable lambdas for the members screen: button and dialog labels and a sample screen.
 */
object MembersSlots {
    /**
     * Sample screen with loading finished, one Admin and one Editor, and canManage true so
     * admin-only controls show; every callback is a no-op, so taps change nothing.
     */
    internal val membersScreenPreview: @Composable () -> Unit = {
        MembersScreen(
            state = MembersUiState(
                isLoading = false,
                members =
                    listOf(
                        Member(UserId("1"), "Alice", "alice@example.com", Role.ADMIN),
                        Member(UserId("2"), "Bob", "bob@example.com", Role.EDITOR),
                    ),
                canManage = true,
            ),
            snackbarHostState = SnackbarHostState(),
            onInviteEmailChange = {},
            onInviteRoleChange = {},
            onInviteSubmit = {},
            onChangeRole = { _, _ -> },
            onRemoveRequest = {},
            onRevokeInvite = {},
            onRemoveConfirm = {},
        )
    }
    /**
     * This has no RowScope because the OutlinedTextField label slot takes a plain composable.
     */
    internal val emailFieldLabel: @Composable () -> Unit = {
        Text("Email address")
    }
    /**
     * Invite button label; RowScope because it fills a button content slot, unlike the plain field
     * label.
     */
    internal val inviteButtonText: @Composable RowScope.() -> Unit = {
        Text("Invite")
    }
    /**
     * RowScope lets this fill the TextButton content slot of the remove dialog's dismiss button.
     */
    internal val removeCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * This is used both by each row's Remove button and by the dialog's confirm button, so
     * changing it changes both.
     */
    internal val removeButtonText: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }
    /**
     * Body text of the remove-member confirmation; it states that removal holds until an Admin
     * sends a new invite.
     */
    internal val removeDialogText: @Composable () -> Unit = {
        Text("They lose access to this List until an Admin invites them again.")
    }
    /**
     * This is the label of the Revoke button on a pending invite. RowScope matches the TextButton
     * content slot.
     */
    internal val revokeButtonText: @Composable RowScope.() -> Unit = {
        Text("Revoke")
    }
    /**
     * Plain Remove text for a non-row slot such as a dialog title, separate from the RowScope
     * button label.
     */
    internal val removeDialogTitle: @Composable () -> Unit = {
        Text("Remove")
    }
}
