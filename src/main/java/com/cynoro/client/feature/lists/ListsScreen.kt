package com.cynoro.client.feature.lists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import com.cynoro.client.core.designsystem.component.ListFormActions
import com.cynoro.client.core.designsystem.component.ListFormSheet
import com.cynoro.client.core.designsystem.component.dragHandle
import com.cynoro.client.core.designsystem.component.dragReorderRow
import com.cynoro.client.core.designsystem.component.rememberDragReorderState
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoList

/**
 * Every List the Member belongs to. A row tap opens that List, the FAB opens the create-List
 * sheet, the section above the rows answers Invitations, and the drag handle reorders the rows.
 * A thin stateful entry that connects [ListsViewModel] to the stateless body, showing a snackbar
 * for each message — a refused reorder, a List that vanished, or an Invitation that could not be
 * answered.
 */
@Composable
fun ListsScreen(
    onOpenList: (ListId) -> Unit,
    viewModel: ListsViewModel = koinViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // A refused reorder, a List that vanished mid-operation, or an Invitation that raced are each
    // surfaced as a snackbar, then acknowledged so it isn't shown again. The `when` is exhaustive
    // over the sealed ListsMessage, so adding a new terminal outcome is a compile error until it
    // gets its text here.
    val pendingMessage = uiState.messages.firstOrNull()
    // Keyed on the head of the queue, so the effect restarts only when the front message changes.
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message acknowledged. If the screen leaves composition first, the coroutine is cancelled
    // before onMessageShown runs, so the message stays queued and is shown again on return.
    LaunchedEffect(pendingMessage) {
        val message = pendingMessage ?: return@LaunchedEffect
        val text = when (message) {
            is ListsMessage.ReorderFailed -> "Couldn't move that List — check your connection and try again."
            is ListsMessage.ListGone -> "That List no longer exists."
            is ListsMessage.InvitationGone -> "That invitation was withdrawn or has expired."
            is ListsMessage.InvitationFailed -> "Couldn't answer the invitation — check your connection and try again."
        }
        snackbarHostState.showSnackbar(text)
        // Acknowledging removes this message from the front, and the new head re-keys the effect.
        // Queued messages are therefore shown one at a time, in order, never stacked.
        viewModel.onMessageShown(message)
    }

    // The stateless overload takes plain callbacks instead of the ViewModel. This keeps it usable
    // from the preview below with no injected dependencies.
    ListsScreen(
        uiState = uiState,
        snackbarHostState = snackbarHostState,
        onOpenList = onOpenList,
        onCreateListClick = viewModel::onCreateListClick,
        onReorder = viewModel::onReorder,
        invitationActions = InvitationActions(onAccept = viewModel::onAcceptInvite, onDecline = viewModel::onDeclineInvite),
    )

    // The create-List sheet is composed here as an overlay, only while there is one to show.
    uiState.createSheet?.let { sheet ->
        ListFormSheet(
            title = "New List",
            confirmLabel = "Create",
            state = sheet,
            actions = ListFormActions(
                onNameChange = viewModel::onNameChange,
                onEmojiIconChange = viewModel::onEmojiIconChange,
                onSubmit = viewModel::onCreateSubmit,
                onDismiss = viewModel::onCreateSheetDismiss,
            ),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListsScreen(
    uiState: ListsUiState,
    snackbarHostState: SnackbarHostState,
    onOpenList: (ListId) -> Unit,
    onCreateListClick: () -> Unit,
    onReorder: (TodoList, TodoList?, TodoList?) -> Unit,
    invitationActions: InvitationActions = InvitationActions(),
) {
    // The snackbar host lives in the Scaffold so messages sit above the FAB and inside the insets.
    // The stateful entry owns the host state and drives it.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Lists") }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreateListClick) {
                // The add icon has no visible label, so this description is its only accessible
                // name.
                Icon(Icons.Outlined.Add, contentDescription = "Create List")
            }
        },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // A failed re-fetch is shown inline; once it clears, the message disappears.
            uiState.refreshError?.let { error ->
                Text(
                    text = error,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The pending invitations section sits above the Member's rows.
            InvitationsSection(
                invitations = uiState.invitations,
                responding = uiState.responding,
                actions = invitationActions,
            )
            when {
                // Nothing is rendered in the body while loading.
                uiState.isLoading -> Unit
                // The empty message appears only once loading has finished, so an unloaded
                // collection never flashes "No Lists yet".
                uiState.lists.isEmpty() -> EmptyListsMessage()
                else -> {
                    val lists = uiState.lists
                    // The drag state is built from the same list that the rows render. onReorder
                    // receives the moved List and what are presumably its new neighbours, either
                    // of which can be null at the ends of the list.
                    val dragState = rememberDragReorderState(
                        items = lists,
                        keyOf = { it.id.value },
                        onReorder = onReorder,
                    )
                    LazyColumn(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The key must match keyOf above and the ids passed to dragReorderRow and
                        // dragHandle. The drag state tracks rows by that id, and a mismatch would
                        // leave a dragged row with no matching item.
                        items(uiState.lists, key = { it.id.value }) { list ->
                            ListRow(
                                list = list,
                                onClick = { onOpenList(list.id) },
                                // Drag starts from the handle only, so a tap on the row body
                                // still opens the List.
                                modifier = Modifier.dragReorderRow(dragState, list.id.value),
                                dragHandleModifier = Modifier.dragHandle(dragState, list.id.value),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyListsMessage() {
    // fillMaxSize inside the Column uses the space left below the error text and the invitations,
    // so the message centres in that remaining area.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("No Lists yet — tap + to create one.")
    }
}

/**
 * One List in the collection: icon, name, and a drag handle. The row body opens the List
 * via [onClick]; the drag is only initiated from the handle ([dragHandleModifier]), so a tap on the
 * body and a drag on the handle stay distinct.
 */
@Composable
private fun ListRow(
    list: TodoList,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dragHandleModifier: Modifier = Modifier,
) {
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The emoji is drawn as text, so an emoji made of several code points renders as a
            // single glyph.
            Text(text = list.emojiIcon, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.width(12.dp))
            Text(
                text = list.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Only this icon receives the drag modifier. A press on the rest of the card stays a
            // click, which opens the List.
            Icon(
                Icons.Outlined.DragHandle,
                contentDescription = "Drag to reorder",
                modifier = dragHandleModifier,
            )
        }
    }
}

@Preview
@Composable
private fun ListsScreenPreview() {
    // The preview shows the settled, empty state, with loading finished and no Lists. It renders
    // the empty message plus whatever InvitationsSection draws for its defaults.
    CynoroTheme {
        ListsScreen(
            uiState = ListsUiState(isLoading = false),
            snackbarHostState = remember { SnackbarHostState() },
            onOpenList = {},
            onCreateListClick = {},
            onReorder = { _, _, _ -> },
        )
    }
}
