package com.cynoro.client.feature.todoitem.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas of the todo item view screen that capture nothing, kept as shared instances.
object TodoItemViewSlots {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
     * passed straight in as button content.
     */
    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Delete")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    internal val deleteDialogTitle: @Composable () -> Unit = @Composable {
        Text("Delete this TodoItem?")
    }

    /**
     * The second argument is the icon's content description, which is what screen readers
     * announce.
     */
    internal val editIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Edit, "Edit")
    }

    internal val deleteIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Delete, "Delete")
    }

    internal val saveToDeviceLabel: @Composable () -> Unit = @Composable {
        Text("Save to device")
    }
}
