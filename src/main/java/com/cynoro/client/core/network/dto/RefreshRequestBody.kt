package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Payload de renouvellement du jeton d'accès à partir du refresh token.
 */
@Serializable
internal data class RefreshRequestBody(val refreshToken: String)
