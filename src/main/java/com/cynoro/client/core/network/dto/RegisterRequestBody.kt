package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * A new account for `/auth/register`.
 */
@Serializable
internal data class RegisterRequestBody(val email: String, val password: String, val displayName: String)
