package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Local accessor for the number of unsynced ("pending") local changes.
 *
 * Supplied through [androidx.compose.runtime.CompositionLocalProvider]; defaults to `0`
 * when no provider is present.
 */
val LocalPendingChanges = compositionLocalOf { 0 }

/**
 * Shows a small indicator for how many changes are waiting to sync to the server, and stays
 * hidden when everything is already synced (`count <= 0`). Tapping the icon opens a dropdown
 * with the pending-changes label.
 */
@Composable
fun PendingSyncIndicator(count: Int) {
    // Returning before remember means no menu state exists while hidden, so when the count drops
    // to zero and rises again the dropdown starts closed.
    if (count <= 0) return
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The icon has no content description, so the count is only readable by opening the menu.
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.CloudUpload, contentDescription = null)
        }
        // Dismissing by tapping outside or pressing back resets expanded; the menu never closes
        // itself when the count changes while it is open.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            Text(
                text = pendingChangesLabel(count),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Label for the pending-changes count, singular for exactly one change. */
fun pendingChangesLabel(count: Int): String =
    if (count == 1) "1 change waiting to sync" else "$count changes waiting to sync"
