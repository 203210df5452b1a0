package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.UserId

/** Ссылка на [TodoItemEditActions.onAssigneeChange] для экрана редактирования. */
private class AssigneeChangeReference(
    private val actions: TodoItemEditActions,
) : (UserId?) -> Unit {
    /**
     * A null userId is forwarded unchanged to onAssigneeChange.
     */
    override fun invoke(userId: UserId?) = actions.onAssigneeChange(userId)
}
