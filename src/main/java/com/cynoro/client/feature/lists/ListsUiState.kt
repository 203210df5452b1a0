package com.cynoro.client.feature.lists

import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.TodoList

/**
 * State starts as loading with empty lists; messages queue one-shot events until the screen
 * handles them.
 */
data class ListsUiState(
    val isLoading: Boolean = true,
    val lists: List<TodoList> = emptyList(),
    /** Non-null when the last refresh failed. */
    val refreshError: String? = null,
    /** Non-null while the create-list sheet is open, holding the draft being edited. */
    val createSheet: ListForm? = null,
    val messages: List<ListsMessage> = emptyList(),
    val invitations: List<Invite> = emptyList(),
    /** Invitation ids with a response in flight. */
    val responding: Set<String> = emptySet(),
)
