package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Subitem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SubitemsCollector(private val viewModel: TodoItemEditViewModel) :
    FlowCollector<List<Subitem>> {
    /**
     * Replaces the whole subitem list; an empty emission clears the checklist shown.
     */
    override suspend fun emit(value: List<Subitem>) {
        viewModel._uiState.update { it.copy(subitems = value) }
    }
}
