package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoList

/**
 * Render state of one List: its active [items], the [hiddenItems] that appear later, the
 * archive, and the list-management sheet, dialogs and close reason.
 */
data class ListDetailUiState(
    val isLoading: Boolean = true,
    val items: List<TodoItem> = emptyList(),
    val hiddenItems: List<TodoItem> = emptyList(),
    val refreshError: String? = null,
    val messages: List<ListDetailMessage> = emptyList(),
    val archive: ArchiveSection = ArchiveSection(),
    val list: TodoList? = null,
    val editingList: ListForm? = null,
    val isAdmin: Boolean = false,
    val confirmingListDeletion: Boolean = false,
    val confirmingListLeave: Boolean = false,
    val closed: ListDetailClosed? = null,
)

/**
 * The archive section: [shown] while open, the pages loaded so far, and whether a further page
 * ([nextCursor]) can be loaded.
 */
data class ArchiveSection(
    val shown: Boolean = false,
    val items: List<TodoItem> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val nextCursor: String? = null,
    val canLoadMore: Boolean = false,
)
