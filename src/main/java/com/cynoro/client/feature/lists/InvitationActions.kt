package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.Invite

/**
 * Callback bundle for invitation list interactions.
 */
class InvitationActions(
    val onAccept: (Invite) -> Unit = {},
    val onDecline: (Invite) -> Unit = {},
)
