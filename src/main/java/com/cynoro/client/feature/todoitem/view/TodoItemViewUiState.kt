package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.TodoItem

/**
 * The defaults describe the initial state: still loading, with no item or error and attachments
 * not yet openable.
 */
data class TodoItemViewUiState(
    val isLoading: Boolean = true,
    val item: TodoItem? = null,
    val subitems: List<Subitem> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val canOpenAttachments: Boolean = false,
    val errorMessage: String? = null,
    val confirmingDelete: Boolean = false,
    val isDeleted: Boolean = false,
    val isReadOnly: Boolean = false,
)
