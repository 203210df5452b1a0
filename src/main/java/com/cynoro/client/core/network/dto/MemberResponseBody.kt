/*
 * Decodes a member record with its Role; every field except avatarVersion must be present, and a
 * missing avatarVersion becomes null.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlinx.serialization.Serializable

@Serializable
public data class MemberResponseBody(
    val userId: String,
    val displayName: String,
    val email: String,
    val role: Role,
    val avatarVersion: Long? = null,
)
