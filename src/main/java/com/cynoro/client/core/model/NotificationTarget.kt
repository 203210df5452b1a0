package com.cynoro.client.core.model

/** Where a notification tap navigates. The payload carries ids only. */
sealed interface NotificationTarget {
    /**
     * Only ids are carried, so a tap can navigate without the full item loaded.
     */
    data class ShowList(val listId: ListId) : NotificationTarget
    data class ShowTodoItem(val listId: ListId, val todoItemId: TodoItemId) : NotificationTarget
    /**
     * A data object, because showing invitations needs no id.
     */
    data object ShowInvitations : NotificationTarget
}
