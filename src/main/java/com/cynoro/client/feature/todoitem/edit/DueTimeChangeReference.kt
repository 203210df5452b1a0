package com.cynoro.client.feature.todoitem.edit

import kotlinx.datetime.LocalTime

/** Ссылка на [TodoItemEditActions.onDueTimeChange] для экрана редактирования. */
private class DueTimeChangeReference(
    private val actions: TodoItemEditActions,
) : (LocalTime?) -> Unit {
    /**
     * A null time is forwarded as is to onDueTimeChange.
     */
    override fun invoke(time: LocalTime?) = actions.onDueTimeChange(time)
}
