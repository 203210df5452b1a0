package com.cynoro.client.feature.todoitem.edit

import kotlinx.datetime.LocalDate

/** Ссылка на [TodoItemEditActions.onDueDateChange] для экрана редактирования. */
private class DueDateChangeReference(
    private val actions: TodoItemEditActions,
) : (LocalDate?) -> Unit {
    /**
     * A null date is forwarded as is to onDueDateChange.
     */
    override fun invoke(date: LocalDate?) = actions.onDueDateChange(date)
}
