package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Priority

/** Ссылка на [TodoItemEditActions.onPriorityChange] для экрана редактирования. */
private class PriorityChangeReference(
    private val actions: TodoItemEditActions,
) : (Priority?) -> Unit {
    /**
     * A null priority is forwarded unchanged to onPriorityChange.
     */
    override fun invoke(priority: Priority?) = actions.onPriorityChange(priority)
}
