package com.cynoro.client.feature.todoitem.edit

/** Ссылка на [TodoItemEditActions.onDescriptionChange] для экрана редактирования. */
private class DescriptionChangeReference(
    private val actions: TodoItemEditActions,
) : (String) -> Unit {
    /**
     * Passes the description unchanged, and an empty string is forwarded as is.
     */
    override fun invoke(description: String) = actions.onDescriptionChange(description)
}
