package com.cynoro.client.feature.home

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.UserAvatar
import com.cynoro.client.core.designsystem.component.todoItemSubtitle
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.TodoList
import kotlin.time.Instant

@Composable
fun HomeScreen(onOpenTodoItem: (ListId, TodoItemId) -> Unit, viewModel: HomeViewModel = koinViewModel()) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates pause while the screen is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    HomeScreen(
        uiState = state,
        onSortModeSelected = viewModel::onSortModeSelected,
        onSearchToggle = viewModel::onSearchToggle,
        onSearchQueryChange = viewModel::onSearchQueryChange,
        onOpenTodoItem = { item -> onOpenTodoItem(item.listId, item.id) },
        onMineOnlyToggle = viewModel::onMineOnlyToggle,
    )
}

/**
 * Stateless overload. onMineOnlyToggle defaults to a no-op, so callers such as the preview can
 * leave it out.
 */
@Composable
fun HomeScreen(
    uiState: HomeUiState,
    onSortModeSelected: (HomeSortMode) -> Unit,
    onSearchToggle: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onOpenTodoItem: (TodoItem) -> Unit,
    onMineOnlyToggle: () -> Unit = {},
) {
    Scaffold(
        topBar = {
            AppTopBar(
                title = "Home",
                actions = {
                    IconButton(onClick = onSearchToggle) {
                        // Both the icon and its content description switch on searchExpanded, so
                        // one button opens and closes the search field. The view model decides the
                        // new state.
                        Icon(
                            imageVector = if (uiState.searchExpanded) Icons.Outlined.Close else Icons.Outlined.Search,
                            contentDescription = if (uiState.searchExpanded) {
                                "Close search"
                            } else {
                                "Search"
                            },
                        )
                    }
                    SortMenuButton(onSortModeSelected)
                },
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Shown above the content, not in place of it, so any items already loaded stay
            // visible next to the error.
            uiState.refreshError?.let { errorMessage ->
                Text(
                    text = errorMessage,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // The field is controlled. Its value is always uiState.searchQuery, so typed text only
            // appears after the view model updates the state through onSearchQueryChange.
            if (uiState.searchExpanded) {
                OutlinedTextField(
                    value = uiState.searchQuery,
                    onValueChange = onSearchQueryChange,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = { Text("Search TodoItems") },
                    singleLine = true,
                )
            }

            // The chip's selected look comes from uiState.mineOnly alone, and toggling it is left
            // to the caller.
            FilterChip(
                selected = uiState.mineOnly,
                onClick = onMineOnlyToggle,
                label = { Text("Mine") },
                modifier = Modifier.padding(horizontal = 16.dp),
            )

            HomeContent(uiState, onOpenTodoItem)
        }
    }
}

@Composable
private fun HomeContent(uiState: HomeUiState, onOpenTodoItem: (TodoItem) -> Unit) {
    // Branch order matters. Example: mineOnly is true, the query is "milk" and there are no items.
    // The mineOnly branch fails because the query is not blank, and the next branch shows No
    // results for "milk". With a blank query, the same state shows the nothing-assigned message
    // instead.
    when {
        // While loading, nothing is drawn in the content area, not even an empty message.
        uiState.isLoading -> Unit
        uiState.items.isEmpty() && uiState.mineOnly && uiState.searchQuery.isBlank() -> {
            NothingAssignedMessage()
        }
        uiState.items.isEmpty() && uiState.searchQuery.isNotBlank() -> {
            NoSearchResultsMessage(uiState.searchQuery)
        }
        uiState.items.isEmpty() -> EmptyHomeMessage()
        else -> LazyColumn(
            contentPadding = PaddingValues(16.dp, 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by item id lets Compose move existing rows when sorting or filtering reorders
            // them. LazyColumn throws if two items share a key, so ids must be unique in
            // uiState.items.
            items(uiState.items, key = { homeItem -> homeItem.item.id.value }) { homeItem ->
                HomeTodoItemRow(homeItem = homeItem, onOpen = { onOpenTodoItem(homeItem.item) })
            }
        }
    }
}

@Composable
private fun SortMenuButton(onSortModeSelected: (HomeSortMode) -> Unit) {
    // The open state is local UI state, not part of HomeUiState. It resets to closed whenever this
    // button leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(imageVector = Icons.AutoMirrored.Outlined.Sort, contentDescription = "Sort")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // One menu entry is created for each HomeSortMode constant, in declaration order.
            // Picking one closes the menu before reporting the mode, and the current mode is not
            // marked.
            HomeSortMode.entries.forEach { mode ->
                DropdownMenuItem(
                    text = { Text("Sort by ${mode.displayName()}") },
                    onClick = {
                        expanded = false
                        onSortModeSelected(mode)
                    },
                )
            }
        }
    }
}

/**
 * The when has no else branch, so adding a HomeSortMode constant will not compile until it gets a
 * label here.
 */
private fun HomeSortMode.displayName(): String = when (this) {
    HomeSortMode.DUE_DATE -> "Due Date"
    HomeSortMode.PRIORITY -> "Priority"
    HomeSortMode.URGENCY -> "Urgency"
}

@Composable
private fun EmptyHomeMessage() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("No TodoItems yet — add one from a List.")
    }
}

@Composable
private fun NothingAssignedMessage() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Nothing assigned to you — tap Mine to see everything.")
    }
}

@Composable
private fun NoSearchResultsMessage(query: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("No results for \"$query\"")
    }
}

@Composable
private fun HomeTodoItemRow(homeItem: HomeTodoItem, onOpen: () -> Unit) {
    val item = homeItem.item
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rows whose list is not known fall back to a plain bullet in place of the list's
            // emoji.
            Text(
                text = homeItem.list?.emojiIcon ?: "•",
                modifier = Modifier.padding(end = 12.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(text = item.title, style = MaterialTheme.typography.bodyLarge)
                // Only the non-null parts are joined. Example: "Groceries" plus a subtitle "High"
                // gives "Groceries · High". If both parts are null the joined text is blank,
                // takeIf turns it into null, and no subtitle line is drawn.
                val subtitleText = listOfNotNull(
                    homeItem.list?.name,
                    todoItemSubtitle(
                        dueDate = item.dueDate,
                        dueTime = item.dueTime,
                        priority = item.priority,
                    ),
                ).joinToString(" · ").takeIf { text -> text.isNotBlank() }
                subtitleText?.let { subtitle ->
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The avatar is drawn only when an assignee id is set. A missing assignee name becomes
            // an empty string.
            item.assigneeId?.let { assigneeId ->
                UserAvatar(
                    userId = assigneeId.value,
                    name = item.assigneeName.orEmpty(),
                    avatarVersion = item.assigneeAvatarVersion,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
    }
}

@Preview
@Composable
private fun HomeScreenPreview() {
    // The fixed epoch timestamp keeps the preview's output the same on every render.
    val now = Instant.fromEpochSeconds(0)
    val groceries = TodoList(ListId("l1"), "Groceries", "🛒", Role.ADMIN, "a0")
    val home = TodoList(ListId("l2"), "Home", "🏠", Role.ADMIN, "a1")

    // Local helper that fills the same nulls, creator and timestamps for each sample item, so each
    // call only sets id, list, title and priority.
    fun item(id: String, listId: ListId, title: String, priority: Priority?) =
        TodoItem(TodoItemId(id), listId, title, null, null, null, priority, "a0", now, now)

    CynoroTheme {
        // Two items are shown: one with a HIGH priority and one with no priority, each attached to
        // its own list.
        HomeScreen(
            uiState = HomeUiState(
                isLoading = false,
                items = listOf(
                    HomeTodoItem(
                        item = item(id = "1", listId = groceries.id, title = "Buy milk", priority = Priority.HIGH),
                        list = groceries,
                    ),
                    HomeTodoItem(
                        item = item(id = "2", listId = home.id, title = "Water plants", priority = null),
                        list = home,
                    ),
                ),
            ),
            onSortModeSelected = {},
            onSearchToggle = {},
            onSearchQueryChange = {},
            onOpenTodoItem = {},
        )
    }
}
