package com.cynoro.client.feature.todoitem.edit

import androidx.lifecycle.viewModelScope
import kotlin.Result
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Runs a subitem write in the view model's scope and shows a local error message when it fails.
 */
private fun TodoItemEditViewModel.writeSubitem(write: suspend () -> Result<Unit>) {
    // The write is tied to viewModelScope, so it is cancelled when the view model is cleared.
    viewModelScope.launch {
        val result = write()
        // Only failure changes state; success leaves any earlier error message in place for the
        // user to see.
        if (result.isFailure) {
            _uiState.update {
                it.copy(
                    errorMessage = "Couldn't update the checklist \u2014 check your connection and try again.",
                )
            }
        }
    }
}
