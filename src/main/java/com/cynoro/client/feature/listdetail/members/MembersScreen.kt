/*
 * Shows the Members and pending invites of one List and, when the state allows management, the
 * controls to change roles, remove Members, revoke invites and send an invite. The stateful
 * MembersScreen collects MembersViewModel's uiState. It turns listGone and message into one-off
 * effects, then passes the state and view-model method references to the stateless overload.
 * MemberRow, InviteRow and the private InviteForm each get only the part of the state they draw,
 * and report choices back through callbacks. Removal takes two steps: a row only requests it, and
 * a dialog driven by state.removeCandidate confirms or dismisses it.
 */
package com.cynoro.client.feature.listdetail.members

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.UserAvatar
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The Members of one List through [MembersViewModel]: shows each discreet message once, and
 * leaves through [onListGone] when the List is no longer there.
 */
@Composable
fun MembersScreen(
    viewModel: MembersViewModel,
    onBack: () -> Unit,
    onListGone: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so no
    // updates are gathered while the screen is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The host is remembered so the snackbar queue and the snackbar on screen survive
    // recomposition; the stateless body only receives it.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on listGone, so the effect runs again only when the flag changes, and onListGone is
    // called once when it turns true rather than on every recomposition.
    LaunchedEffect(state.listGone) {
        if (state.listGone) onListGone()
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
    // onMessageShown called. If the message changes while one is showing, the new key cancels this
    // run and starts another for the new text.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.onMessageShown()
    }
    // The stateless overload depends only on the state and these callbacks, not on the view model.
    MembersScreen(
        state = state,
        snackbarHostState = snackbarHostState,
        onInviteEmailChange = viewModel::onInviteEmailChange,
        onInviteRoleChange = viewModel::onInviteRoleChange,
        onInviteSubmit = viewModel::onInviteSubmit,
        onChangeRole = viewModel::onChangeRole,
        onRemoveRequest = viewModel::onRemoveRequest,
        onRevokeInvite = viewModel::onRevokeInvite,
        onRemoveConfirm = viewModel::onRemoveConfirm,
        onRemoveDismiss = viewModel::onRemoveDismiss,
        onBack = onBack,
    )
}

/** Stateless body: Members, pending invites and, for an Admin, the invite form and controls. */
@Composable
fun MembersScreen(
    state: MembersUiState,
    snackbarHostState: SnackbarHostState,
    onInviteEmailChange: (String) -> Unit,
    onInviteRoleChange: (Role) -> Unit,
    onInviteSubmit: () -> Unit,
    onChangeRole: (Member, Role) -> Unit,
    onRemoveRequest: (Member) -> Unit,
    onRevokeInvite: (Invite) -> Unit,
    onRemoveConfirm: () -> Unit,
    onRemoveDismiss: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    Scaffold(
        topBar = { AppTopBar(title = "Members", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { inner ->
        if (state.isLoading) {
            // While loading, only a centred spinner shows and the return skips the list. The
            // remove dialog below sits outside the Scaffold, so it is still drawn if
            // removeCandidate is set.
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A load error is added as the first row, above whatever Members the state still
            // holds, instead of replacing them.
            state.loadError?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error) }
            }
            // Rows are keyed by user id, so each row's remembered menu state stays with its Member
            // when the list changes. LazyColumn keys must be unique across all items, this section
            // included.
            items(state.members, key = { it.userId.value }) { member ->
                MemberRow(
                    member = member,
                    canManage = state.canManage,
                    onChangeRole = { onChangeRole(member, it) },
                    onRemove = { onRemoveRequest(member) },
                )
            }
            // The heading and the invite rows appear only when at least one invite is pending.
            if (state.invites.isNotEmpty()) {
                item { Text("Pending invitations", style = MaterialTheme.typography.labelLarge) }
                // Invite ids are keys in the same LazyColumn as the Member user ids, so the two
                // must not collide.
                items(state.invites, key = { it.id }) { invite ->
                    InviteRow(invite = invite, canManage = state.canManage, onRevoke = { onRevokeInvite(invite) })
                }
            }
            // The invite form is the last row, so it scrolls with the list, and only a managing
            // user gets it.
            if (state.canManage) {
                item {
                    InviteForm(state.invite, onInviteEmailChange, onInviteRoleChange, onInviteSubmit)
                }
            }
        }
    }
    // The dialog follows removeCandidate alone. It stays up until the state no longer holds a
    // candidate, whatever onRemoveConfirm or onRemoveDismiss do.
    state.removeCandidate?.let { member ->
        AlertDialog(
            onDismissRequest = onRemoveDismiss,
            confirmButton = { TextButton(onClick = onRemoveConfirm, content = MembersSlots.removeButtonText) },
            dismissButton = { TextButton(onClick = onRemoveDismiss, content = MembersSlots.removeCancelButtonText) },
            title = MembersSlots.removeDialogTitle,
            text = {
                Column {
                    // The Member's name goes above the fixed dialog text, so the dialog names who
                    // would be removed.
                    Text(member.displayName, style = MaterialTheme.typography.titleMedium)
                    MembersSlots.removeDialogText()
                }
            },
        )
    }
}

/** One Member: avatar, name, e-mail and role; an Admin can change the role or remove them. */
@Composable
fun MemberRow(
    member: Member,
    canManage: Boolean,
    onChangeRole: (Role) -> Unit,
    onRemove: () -> Unit,
) {
    // The menu's open flag is local to the row and remembered per row; it is lost if the row
    // leaves composition.
    var roleMenuOpen by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(member.userId.value, member.displayName, member.avatarVersion, modifier = Modifier.padding(end = 12.dp))
        // weight(1f) gives the text column all the width left after the avatar and the trailing
        // controls.
        Column(Modifier.weight(1f)) {
            Text(member.displayName, style = MaterialTheme.typography.bodyLarge)
            Text(member.email, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // With canManage, the role becomes a button that opens a menu, and a remove button is
        // added; otherwise the role is plain text.
        if (canManage) {
            Box {
                TextButton(onClick = { roleMenuOpen = true }) { Text(member.role.label()) }
                DropdownMenu(expanded = roleMenuOpen, onDismissRequest = { roleMenuOpen = false }) {
                    // Every Role is listed, including the current one. Picking the current role
                    // only closes the menu and does not call onChangeRole.
                    Role.entries.forEach { role ->
                        DropdownMenuItem(
                            text = { Text(role.label()) },
                            onClick = {
                                roleMenuOpen = false
                                if (role != member.role) onChangeRole(role)
                            },
                        )
                    }
                }
            }
            // This only asks for removal; the confirmation happens in the screen's dialog.
            TextButton(onClick = onRemove, content = MembersSlots.removeButtonText)
        } else {
            Text(member.role.label(), style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** One pending invite: e-mail, role and expiry; an Admin can revoke it. */
@Composable
fun InviteRow(
    invite: Invite,
    canManage: Boolean,
    onRevoke: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(invite.email, style = MaterialTheme.typography.bodyLarge)
            // The expiry instant is converted to a date in the device's current time zone. For
            // example, an expiry at 23:30 UTC shows as the next day on a device at UTC+2.
            Text(
                "${invite.role.label()} · expires ${invite.expiresAt.toLocalDateTime(TimeZone.currentSystemDefault()).date}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Only a managing user can revoke; other users see the invite without a button.
        if (canManage) {
            TextButton(onClick = onRevoke, content = MembersSlots.revokeButtonText)
        }
    }
}

/**
 * Stateless invite form: the e-mail field, one chip per Role and the submit button. Each keystroke
 * goes out through onEmailChange and only returns as form.email.
 */
@Composable
private fun InviteForm(
    form: InviteFormState,
    onEmailChange: (String) -> Unit,
    onRoleChange: (Role) -> Unit,
    onSubmit: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Invite someone", style = MaterialTheme.typography.labelLarge)
        // The error outline and the supporting text both follow errorMessage, so null clears both
        // together.
        OutlinedTextField(
            value = form.email,
            onValueChange = onEmailChange,
            label = MembersSlots.emailFieldLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            isError = form.errorMessage != null,
            supportingText = form.errorMessage?.let { error -> { Text(error) } },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Exactly one chip is selected, the one equal to form.role; clicking any chip, even
            // the selected one, calls onRoleChange.
            Role.entries.forEach { role ->
                FilterChip(selected = form.role == role, onClick = { onRoleChange(role) }, label = { Text(role.label()) })
            }
            // Whether submit is enabled comes only from form.canSubmit, not from the field
            // contents here.
            TextButton(onClick = onSubmit, enabled = form.canSubmit, content = MembersSlots.inviteButtonText)
        }
    }
}

/**
 * Builds the label from the enum constant's name: lowercase it, then capitalise the first letter.
 * A constant named ADMIN would show as Admin, so renaming a constant changes the text shown.
 */
private fun Role.label(): String = name.lowercase().replaceFirstChar { it.uppercase() }
