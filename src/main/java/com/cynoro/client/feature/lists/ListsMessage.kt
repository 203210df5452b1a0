package com.cynoro.client.feature.lists

/**
 * One-shot events for the Lists screen, each carrying an [id] to tell repeated events apart.
 */
sealed interface ListsMessage {
    /**
     * Lets the screen tell two otherwise equal events of the same kind apart, so a repeat still
     * shows.
     */
    val id: Long

    data class ReorderFailed(override val id: Long) : ListsMessage

    data class InvitationGone(override val id: Long) : ListsMessage

    data class InvitationFailed(override val id: Long) : ListsMessage

    data class ListGone(override val id: Long) : ListsMessage
}
