package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.TodoItemId

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Encoded strings must split on SEPARATOR into exactly these part counts; an id containing ":"
 * changes the count and fails to decode.
 */
private const val INVITATIONS = "invitations"
private const val ITEM_PARTS = 3
private const val ITEM_PREFIX = "item"
private const val LIST_PARTS = 2
private const val LIST_PREFIX = "list"
private const val SEPARATOR = ":"

/**
 * Holds the target of a tapped notification until the app has navigated to it.
 */
class NotificationTapRouter {
    /**
     * Holds one target at a time; a newer open replaces an unconsumed one.
     */
    private val _pending = MutableStateFlow<NotificationTarget?>(null)
    val pending: StateFlow<NotificationTarget?> = _pending

    /** Queues a target for navigation. */
    fun open(target: NotificationTarget) {
        _pending.value = target
    }

    /** Clears the target once the caller has acted on it so it is not revisited. */
    fun consumed(target: NotificationTarget) {
        // Clears only when the pending target still equals [target], so a newer tap arriving
        // meanwhile is kept.
        _pending.update { if (it == target) null else it }
    }
}

/** Encodes this target as a string that [decodeNotificationTarget] reads back. */
fun NotificationTarget.encode(): String = when (this) {
    is NotificationTarget.ShowTodoItem -> "$ITEM_PREFIX$SEPARATOR${listId.value}$SEPARATOR${todoItemId.value}"
    is NotificationTarget.ShowList -> "$LIST_PREFIX$SEPARATOR${listId.value}"
    // Encoded as a bare word with no separator, so it splits into one part.
    NotificationTarget.ShowInvitations -> INVITATIONS
}

/** Reads a target written by [encode]; null when [encoded] is null or not recognised. */
fun decodeNotificationTarget(encoded: String?): NotificationTarget? {
    // "item:L1:T9" splits into three parts and decodes to ShowTodoItem(L1, T9).
    val parts = encoded?.split(SEPARATOR) ?: return null
    return when {
        parts.size == ITEM_PARTS && parts[0] == ITEM_PREFIX ->
            NotificationTarget.ShowTodoItem(ListId(parts[1]), TodoItemId(parts[2]))
        parts.size == LIST_PARTS && parts[0] == LIST_PREFIX ->
            NotificationTarget.ShowList(ListId(parts[1]))
        // Compared whole, since a one-part split never matches the prefixed cases.
        encoded == INVITATIONS -> NotificationTarget.ShowInvitations
        else -> null
    }
}
