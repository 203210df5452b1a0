package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.auth.AuthTokens

/**
 * Sign-in and token calls; they go through the public client, without a bearer token.
 */
interface AuthNetworkDataSource {
    /** Returns the server's message; the account still has to be verified by e-mail. */
    suspend fun register(email: String, password: String, displayName: String): String
    suspend fun login(email: String, password: String): AuthTokens
    suspend fun refresh(refreshToken: String): AuthTokens
    suspend fun logout(refreshToken: String)
    /** True when verified, false when the server rejects the token. */
    suspend fun verifyEmail(token: String): Boolean
}
