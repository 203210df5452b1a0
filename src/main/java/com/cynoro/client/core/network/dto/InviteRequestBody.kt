package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlinx.serialization.Serializable

/**
 * Invites an e-mail address to a list with the given role.
 */
@Serializable
data class InviteRequestBody(
    val email: String,
    val role: Role,
)
