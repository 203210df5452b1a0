package com.cynoro.client.feature.todoitem.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.UserId
import kotlinx.datetime.LocalDate

/** Shared composable lambda instances used by the todo item edit screen. */
public object TodoItemEditSlots {
    internal val titleFieldLabel: @Composable () -> Unit = { Text("Title") }

    internal val descriptionFieldLabel: @Composable () -> Unit = { Text("Description (markdown supported)") }

    /**
     * Uses the same Close icon as deleteSubitemIcon, so only the content description tells the two
     * actions apart for accessibility services.
     */
    internal val clearDueDateIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "Clear due date") }

    /**
     * Typed with a RowScope receiver, unlike the plain labels, so it can only be passed to slots
     * whose content runs inside a row, such as button content.
     */
    internal val datePickerOkText: @Composable RowScope.() -> Unit = { Text("OK") }

    internal val datePickerCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * Shows the same text as datePickerOkText but is a separate instance, so changing the date
     * picker text leaves the time picker unchanged.
     */
    internal val timePickerOkText: @Composable RowScope.() -> Unit = { Text("OK") }

    internal val timePickerCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val noPriorityLabel: @Composable () -> Unit = { Text("None") }

    /**
     * Also a RowScope lambda, for the same reason as the picker button texts.
     */
    internal val allowExactAlarmsButtonText: @Composable RowScope.() -> Unit = { Text("Allow exact alarms") }

    internal val unassignedItemText: @Composable () -> Unit = { Text("Unassigned") }

    internal val deleteSubitemIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "Delete subitem") }

    internal val addSubitemFieldLabel: @Composable () -> Unit = { Text("Add subitem") }

    /**
     * Same icon family as the delete icon, but the Add glyph marks the opposite action.
     */
    internal val addSubitemIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Add, contentDescription = "Add subitem") }

    /**
     * The preview renders create mode, with one draft subitem. The assigneeId matches the
     * first member's id, so the assignee resolves against the members list. The trailing empty
     * lambda ignores its callback.
     */
    internal val todoItemEditScreenPreview: @Composable () -> Unit = {
        val state = TodoItemEditUiState(isCreateMode = true, title = "Buy groceries", dueDate = LocalDate(2026, 9, 20), priority = Priority.MEDIUM, assigneeId = UserId("1"), members = listOf(
            Member(userId = UserId("1"), displayName = "Alice", email = "alice@example.com", role = Role.ADMIN),
            Member(userId = UserId("2"), displayName = "Bob", email = "bob@example.com", role = Role.EDITOR),
        ), draftSubitems = listOf(DraftSubitem(localId = 0L, title = "Eggs")))
        TodoItemEditScreen(state, PreviewActions, {})
    }
}
