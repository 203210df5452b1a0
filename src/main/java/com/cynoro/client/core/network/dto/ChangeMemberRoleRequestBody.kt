/*
 * Request body that carries a member's new role, serialized by kotlinx.serialization under the
 * property name role.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlinx.serialization.Serializable

@Serializable
data class ChangeMemberRoleRequestBody(
    val role: Role,
)
