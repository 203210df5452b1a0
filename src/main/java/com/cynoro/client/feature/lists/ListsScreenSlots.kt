package com.cynoro.client.feature.lists

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.TodoList

/**
 * Composable contents used by the lists screen and its preview.
 */
internal val listsTopBar: @Composable () -> Unit = {
    AppTopBar(title = "Lists")
}

/**
 * The content description names the action for accessibility services. Keep it meaningful if the
 * icon changes.
 */
internal val newListIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = "New List",
    )
}

/**
 * Preview data uses fixed ids and ordering keys. Both lists carry the ADMIN role, so the
 * preview never shows non-admin rendering.
 */
internal val listsScreenPreview: @Composable () -> Unit = {
    val uiState = ListsUiState(
        isLoading = false,
        lists = listOf(
            TodoList(
                id = ListId("1"), name = "Groceries", emojiIcon = "🛒",
                role = Role.ADMIN, orderingKey = "a0",
            ),
            TodoList(
                id = ListId("2"), name = "Home", emojiIcon = "🏠",
                role = Role.ADMIN, orderingKey = "a1",
            ),
        ),
    )

    val snackbarHost = remember { SnackbarHostState() }

    ListsScreen(
        uiState = uiState,
        snackbarHostState = snackbarHost,
        onOpenList = {},
        onCreateListClick = {},
        onReorder = { _: TodoList, _, _ -> },
    )
}
