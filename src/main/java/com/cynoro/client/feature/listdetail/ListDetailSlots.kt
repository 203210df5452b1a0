/*
 * Composable UI fragments are held as vals in a singleton object, so each is created once when the
 * object initializes and every read returns that same lambda instance rather than a new one per
 * recomposition. Icon and dialog-text lambdas take no receiver, while button labels use a RowScope
 * receiver to fit Material3 button content slots.
 */
package com.cynoro.client.feature.listdetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for [ListDetailScreen]: the Members, Sort and
 * New TodoItem icons, and the slot contents of the leave-confirmation and
 * delete-confirmation dialogs.
 */
object ListDetailSlots {
    /**
     * The contentDescription gives screen readers a label, since these icons show no visible text.
     */
    val membersIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.Group, contentDescription = "Members") }

    val sortIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.Sort, contentDescription = "Sort") }

    val newTodoItemIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.Add, contentDescription = "New TodoItem") }

    val leaveCancelButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = "Cancel") }

    val leaveDialogText: @Composable () -> Unit = @Composable { Text(text = "You'll lose access until an Admin invites you again.") }

    val deleteDialogTitle: @Composable () -> Unit = @Composable { Text(text = "Delete this List?") }

    val deleteDialogText: @Composable () -> Unit = @Composable { Text(text = "This permanently removes it for all its Members, including every archived TodoItem and attachment. This can't be undone.") }

    val deleteCancelButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = "Cancel") }

    /**
     * The error color is read from MaterialTheme when the text composes, so it follows whichever
     * theme is active; leaveButtonText uses it the same way.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = "Delete", color = MaterialTheme.colorScheme.error) }

    val leaveButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = "Leave", color = MaterialTheme.colorScheme.error) }
}
