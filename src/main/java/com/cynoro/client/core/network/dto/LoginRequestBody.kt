package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Credentials for `/auth/login`.
 */
@Serializable
internal data class LoginRequestBody(val email: String, val password: String)
