/*
 * Draws the pending Invitations as cards. Each card names the List, shows the inviter when known
 * and the offered role, and has Decline and Accept buttons that pass the Invite to
 * InvitationActions. Whether the buttons are enabled is decided per Invite from the responding
 * set, so answering one leaves the others usable.
 */
package com.cynoro.client.feature.lists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.model.Invite

/**
 * The pending Invitations, each with Accept and Decline; both are disabled while an answer to
 * that Invitation is in flight ([responding] holds its id). Draws nothing when there are none.
 */
@Composable
fun InvitationsSection(
    invitations: List<Invite>,
    responding: Set<String>,
    actions: InvitationActions,
) {
    // Returning before the Column means an empty list takes no space at all, not even the heading
    // or padding.
    if (invitations.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Invitations", style = MaterialTheme.typography.titleMedium)
        invitations.forEach { invite ->
            val answering = invite.id in responding
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("${invite.listEmojiIcon} ${invite.listName}", style = MaterialTheme.typography.bodyLarge)
                    // With an inviterName the line reads "From " plus the name, a middle dot, then
                    // the lowercased role name. When inviterName is null, listOfNotNull drops it
                    // and only the role remains.
                    Text(
                        text = listOfNotNull(invite.inviterName?.let { "From $it" }, invite.role.name.lowercase())
                            .joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        // Both buttons are disabled together while this Invite's id is in
                        // responding, so no second answer can be sent until the id leaves the set.
                        OutlinedButton(
                            onClick = { actions.onDecline(invite) },
                            enabled = !answering,
                            content = declineButtonContent,
                        )
                        Button(
                            onClick = { actions.onAccept(invite) },
                            enabled = !answering,
                            content = acceptButtonContent,
                        )
                    }
                }
            }
        }
    }
}
