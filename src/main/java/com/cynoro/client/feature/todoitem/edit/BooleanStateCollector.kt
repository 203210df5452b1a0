package com.cynoro.client.feature.todoitem.edit

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Each emitted value becomes memberPickerLoading in the UI state; nothing else is touched.
 */
internal class BooleanStateCollector(private val viewModel: TodoItemEditViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.update { it.copy(memberPickerLoading = value) }
    }
}
