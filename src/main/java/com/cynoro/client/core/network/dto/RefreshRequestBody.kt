package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Body that renews the access token with the refresh token.
 */
@Serializable
internal data class RefreshRequestBody(val refreshToken: String)
