package com.cynoro.client.core.network.auth

/**
 * Keeps the tokens between app starts; [TokenManager] calls it under its lock.
 */
interface TokenStorage {
    suspend fun loadTokens(): AuthTokens?

    suspend fun saveTokens(tokens: AuthTokens)

    suspend fun clearTokens()
}
