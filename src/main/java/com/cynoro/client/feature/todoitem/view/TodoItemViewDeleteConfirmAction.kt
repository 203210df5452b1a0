package com.cynoro.client.feature.todoitem.view

/**
 * A named function object so the dialog holds a stable callback that forwards to onDeleteConfirm.
 */
internal class TodoItemViewDeleteConfirmAction(private val viewModel: TodoItemViewViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.onDeleteConfirm()
    }
}
