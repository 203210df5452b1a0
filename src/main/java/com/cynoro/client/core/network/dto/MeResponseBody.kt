/*
 * Decodes a user record via kotlinx.serialization; only avatarVersion may be absent, becoming
 * null.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
public data class MeResponseBody(
    val id: String,
    val email: String,
    val displayName: String,
    val avatarVersion: Long? = null,
)
