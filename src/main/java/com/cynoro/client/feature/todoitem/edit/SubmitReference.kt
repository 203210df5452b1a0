package com.cynoro.client.feature.todoitem.edit

/** Ссылка на [TodoItemEditActions.onSubmit] для экрана редактирования. */
private class SubmitReference(
    private val actions: TodoItemEditActions,
) : () -> Unit {
    /**
     * Every invoke calls onSubmit, and repeated calls are not filtered here.
     */
    override fun invoke() = actions.onSubmit()
}
