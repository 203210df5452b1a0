package com.cynoro.client.feature.todoitem.edit

/** Ссылка на [TodoItemEditActions.onTitleChange] для экрана редактирования. */
private class TitleChangeReference(
    private val actions: TodoItemEditActions,
) : (String) -> Unit {
    /**
     * Passes the title unchanged, with no trimming or validation here.
     */
    override fun invoke(title: String) = actions.onTitleChange(title)
}
