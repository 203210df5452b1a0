package com.cynoro.client.feature.todoitem.view

/**
 * A named function object so the dialog holds a stable callback that forwards to onDeleteDismiss.
 */
internal class TodoItemViewDeleteDismissAction(private val viewModel: TodoItemViewViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.onDeleteDismiss()
    }
}
