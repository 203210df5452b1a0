package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Attachment
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AttachmentsCollector(private val viewModel: TodoItemEditViewModel) :
    FlowCollector<List<Attachment>> {
    /**
     * Replaces the whole attachment list, so an empty emission clears attachments shown.
     */
    override suspend fun emit(value: List<Attachment>) {
        viewModel._uiState.update { it.copy(attachments = value) }
    }
}
