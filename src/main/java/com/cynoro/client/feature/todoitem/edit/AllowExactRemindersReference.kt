package com.cynoro.client.feature.todoitem.edit

/** Ссылка на [TodoItemEditActions.onAllowExactReminders] для экрана редактирования. */
private class AllowExactRemindersReference(
    private val actions: TodoItemEditActions,
) : () -> Unit {
    /**
     * Takes no argument, and every call is forwarded to onAllowExactReminders.
     */
    override fun invoke() = actions.onAllowExactReminders()
}
