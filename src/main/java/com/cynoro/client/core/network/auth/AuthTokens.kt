package com.cynoro.client.core.network.auth

import kotlinx.serialization.Serializable

/**
 * The access/refresh token pair, decoded as is from the `/auth/login` and `/auth/refresh` bodies.
 */
@Serializable
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
)
