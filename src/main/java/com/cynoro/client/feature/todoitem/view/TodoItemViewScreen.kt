package com.cynoro.client.feature.todoitem.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.AttachmentRow
import com.cynoro.client.core.designsystem.component.UserAvatar
import com.cynoro.client.core.designsystem.component.formatFileSize
import com.cynoro.client.core.designsystem.component.repeatSummary
import com.cynoro.client.core.designsystem.component.todoItemSubtitle
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import com.cynoro.client.feature.todoitem.view.TodoItemViewSlots.cancelButtonLabel
import com.cynoro.client.feature.todoitem.view.TodoItemViewSlots.deleteButtonLabel
import com.cynoro.client.feature.todoitem.view.TodoItemViewSlots.deleteDialogTitle
import com.cynoro.client.feature.todoitem.view.TodoItemViewSlots.deleteIcon
import com.cynoro.client.feature.todoitem.view.TodoItemViewSlots.editIcon
import com.cynoro.client.feature.todoitem.view.TodoItemViewSlots.saveToDeviceLabel
import com.mikepenz.markdown.m3.Markdown
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.datetime.toLocalDateTime

/** The read-only View screen for a TodoItem. */
@Composable
fun TodoItemViewScreen(
    viewModel: TodoItemViewViewModel,
    onBack: () -> Unit,
    onEdit: () -> Unit,
) {
    // The state is collected only while the lifecycle is at least STARTED, so updates that arrive
    // while the screen is in the background are applied when it returns.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Leave the screen once the item has been deleted.
    LaunchedEffect(state.isDeleted) {
        // The effect also runs on first composition with isDeleted false, so the check keeps it
        // from leaving at once; keying on isDeleted reruns it only when that flag changes.
        if (state.isDeleted) onBack()
    }
    // The view model stays out of the stateless overload, so the preview can drive it with a
    // hand-built state and empty lambdas.
    TodoItemViewScreen(
        uiState = state,
        onBack = onBack,
        onEdit = onEdit,
        onToggleSubitem = viewModel::onToggleSubitem,
        onDeleteClick = viewModel::onDeleteClick,
        onOpenAttachment = viewModel::onOpenAttachment,
        onSaveAttachment = viewModel::onSaveAttachment,
    )
    // The dialog is drawn after the content, so it sits above it. Dismissing outside and pressing
    // cancel both go to onDeleteDismiss; only the confirm button calls onDeleteConfirm. The text
    // mentions repeating only when the item has a repeat rule. A null item falls back to the plain
    // text.
    if (state.confirmingDelete) {
        AlertDialog(
            onDismissRequest = viewModel::onDeleteDismiss,
            confirmButton = {
                TextButton(onClick = viewModel::onDeleteConfirm) { deleteButtonLabel() }
            },
            dismissButton = {
                TextButton(onClick = viewModel::onDeleteDismiss) { cancelButtonLabel() }
            },
            title = deleteDialogTitle,
            text = {
                Text(
                    if (state.item?.repeat != null) {
                        "It will be gone for good, and it stops repeating."
                    } else {
                        "It will be gone for good. This can't be undone."
                    },
                )
            },
        )
    }
}

/** Stateless content; previewable. */
@Composable
fun TodoItemViewScreen(
    uiState: TodoItemViewUiState,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onToggleSubitem: (Subitem) -> Unit,
    onDeleteClick: () -> Unit,
    onOpenAttachment: (Attachment) -> Unit,
    onSaveAttachment: (Attachment) -> Unit,
) {
    // Null covers both the loading phase and an item that could not be found; uiState.isLoading
    // tells them apart below.
    val item = uiState.item
    // While item is null the top bar title is an empty string, but the back action still works.
    Scaffold(
        topBar = {
            AppTopBar(
                title = item?.title.orEmpty(),
                onBack = onBack,
                actions = {
                    // Edit and Delete are hidden on a read-only session
                    if (item != null && !uiState.isReadOnly) {
                        // Also hidden while item is null, so neither edit nor delete can be
                        // triggered before an item is shown.
                        IconButton(onClick = onEdit, content = editIcon)
                        IconButton(onClick = onDeleteClick, content = deleteIcon)
                    }
                },
            )
        },
    ) { inner ->
        when {
            // Nothing is drawn in the body while loading; only the top bar appears.
            uiState.isLoading -> Unit
            // After loading with no item, errorMessage wins if set; otherwise the fixed "no longer
            // exists" text is shown, centred in the space inside the scaffold.
            item == null -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                Text(uiState.errorMessage ?: "This TodoItem no longer exists.")
            }
            else -> TodoItemDetails(
                item = item,
                uiState = uiState,
                onToggleSubitem = onToggleSubitem,
                attachmentActions = AttachmentActions(onOpenAttachment, onSaveAttachment),
                modifier = Modifier.padding(inner),
            )
        }
    }
}

@Composable
private fun TodoItemDetails(
    item: TodoItem,
    uiState: TodoItemViewUiState,
    onToggleSubitem: (Subitem) -> Unit,
    attachmentActions: AttachmentActions,
    modifier: Modifier = Modifier,
) {
    // Padding comes before verticalScroll, so the 24dp inset stays fixed around the scrolling
    // content instead of scrolling with it.
    Column(
        modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(item.title, style = MaterialTheme.typography.headlineSmall)
        TodoItemMetaLines(item)
        // Who the item is assigned to
        item.assigneeId?.let { assigneeId ->
            Spacer(Modifier.height(4.dp))
            // This row appears only when assigneeId is set. The name can still be null: the avatar
            // then gets an empty name and the text reads "Assigned to a Member".
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(
                    userId = assigneeId.value,
                    name = item.assigneeName.orEmpty(),
                    avatarVersion = item.assigneeAvatarVersion,
                    modifier = Modifier.padding(end = 8.dp),
                )
                Text(
                    "Assigned to ${item.assigneeName ?: "a Member"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // A blank description such as "   " is skipped together with its spacer. Other text is
        // rendered as Markdown, so "For **Sunday** brunch" shows Sunday in bold.
        item.description?.takeIf { it.isNotBlank() }?.let { text ->
            Spacer(Modifier.height(16.dp))
            Markdown(text)
        }
        // Subitems come from the UI state, not from the item, so they are loaded and updated
        // separately.
        if (uiState.subitems.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("Subitems", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(4.dp))
            uiState.subitems.forEach { subitem ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A click passes the whole subitem, not the new checked value, so the view
                    // model decides the new state. On a read-only session the box still shows done
                    // or not done but cannot be changed.
                    Checkbox(
                        checked = subitem.done,
                        onCheckedChange = { onToggleSubitem(subitem) },
                        enabled = !uiState.isReadOnly,
                    )
                    Text(subitem.title)
                }
            }
        }
        // AttachmentsList decides for itself whether to draw anything, so there is no empty check
        // here.
        AttachmentsList(
            uiState = uiState,
            actions = attachmentActions,
        )
        // The same errorMessage used in the missing-item branch shows here in red below the
        // details when an item is present.
        uiState.errorMessage?.let { error ->
            Spacer(Modifier.height(16.dp))
            Text(error, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Emits up to four secondary lines in a fixed order, each preceded by its own 4dp spacer, so
 * absent lines leave no gap.
 */
@Composable
private fun TodoItemMetaLines(item: TodoItem) {
    // An archived TodoItem shows when it was completed, before the scheduling lines
    item.archivedAt?.let { archivedAt ->
        Spacer(Modifier.height(4.dp))
        // The instant is turned into a date in the device's current time zone. For example, epoch
        // second 0 reads 1970-01-01 in UTC but 1969-12-31 in a zone behind UTC.
        Text(
            "Completed ${archivedAt.toLocalDateTime(TimeZone.currentSystemDefault()).date}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    todoItemSubtitle(item.dueDate, item.dueTime, item.priority)?.let {
        Spacer(Modifier.height(4.dp))
        Text(
            it,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Only items with a repeat rule get a summary line.
    item.repeat?.let {
        Spacer(Modifier.height(4.dp))
        Text(
            repeatSummary(it),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // A currently hidden item shows the date it appears
    item.revealDate
        ?.takeIf { item.isHiddenOn(Clock.System.todayIn(TimeZone.currentSystemDefault())) }
        ?.let {
            // Reached only when revealDate is set and isHiddenOn returns true for today. Today is
            // read from the system clock in the device zone on each recomposition, and the date
            // prints in ISO form, e.g. 2026-09-20.
            Spacer(Modifier.height(4.dp))
            Text(
                "Upcoming — appears $it",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
}

// The section is left out of the layout entirely when there are no attachments.
@Composable
private fun AttachmentsList(
    uiState: TodoItemViewUiState,
    actions: AttachmentActions,
) {
    if (uiState.attachments.isEmpty()) {
        return
    }
    Spacer(Modifier.height(24.dp))
    Text("Attachments", style = MaterialTheme.typography.labelLarge)
    // Every row gets the same canOpenAttachments flag and the same shared actions object.
    uiState.attachments.forEach { attachment ->
        ViewAttachmentRow(
            attachment = attachment,
            canOpen = uiState.canOpenAttachments,
            actions = actions,
        )
    }
}

@Composable
private fun ViewAttachmentRow(
    attachment: Attachment,
    canOpen: Boolean,
    actions: AttachmentActions,
) {
    // Each row keeps its own menu flag, which starts closed.
    var menuOpen by remember { mutableStateOf(false) }
    AttachmentRow(
        fileName = attachment.fileName,
        kind = attachment.kind,
        sizeLabel = formatFileSize(attachment.sizeBytes),
        onOpen = if (canOpen) {
            { actions.open(attachment) }
        } else {
            // When opening is not allowed, null is passed instead of a no-op lambda, so
            // AttachmentRow receives no open handler at all.
            null
        },
        trailing = {
            // The trailing menu offers saving a copy of the attachment.
            if (canOpen) {
                // The same canOpen flag that guards opening also gates saving. The Box gives the
                // dropdown the button as its anchor.
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        // The file name in the description gives each row's menu button a distinct
                        // label for accessibility services.
                        Icon(Icons.Outlined.MoreVert, contentDescription = "More for ${attachment.fileName}")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The menu is closed before save is called, so it does not stay open while
                        // the save is handled.
                        DropdownMenuItem(
                            text = saveToDeviceLabel,
                            onClick = {
                                menuOpen = false
                                actions.save(attachment)
                            },
                        )
                    }
                }
            }
        },
    )
}

/**
 * Fixed epoch-zero timestamps and literal ids keep the preview the same on every render. It shows
 * an assigned item with a Markdown description and one done and one open subitem.
 */
@Preview
@Composable
private fun TodoItemViewScreenPreview() {
    val now = Instant.fromEpochSeconds(0)
    val itemId = TodoItemId("1")
    CynoroTheme {
        TodoItemViewScreen(
            uiState = TodoItemViewUiState(
                isLoading = false,
                item = TodoItem(
                    id = itemId,
                    listId = ListId("l"),
                    title = "Buy groceries",
                    description = "For **Sunday** brunch",
                    dueDate = LocalDate(2026, 9, 20),
                    dueTime = null,
                    priority = Priority.MEDIUM,
                    orderingKey = "a0",
                    createdAt = now,
                    updatedAt = now,
                    assigneeId = UserId("1"),
                    assigneeName = "Alice",
                ),
                subitems = listOf(
                    Subitem(
                        id = SubitemId("s1"),
                        todoItemId = itemId,
                        title = "Eggs",
                        done = true,
                        orderingKey = "a0",
                    ),
                    Subitem(
                        id = SubitemId("s2"),
                        todoItemId = itemId,
                        title = "Oat milk",
                        done = false,
                        orderingKey = "a1",
                    ),
                ),
            ),
            onBack = {},
            onEdit = {},
            onToggleSubitem = {},
            onDeleteClick = {},
            onOpenAttachment = {},
            onSaveAttachment = {},
        )
    }
}
