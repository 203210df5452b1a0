package com.cynoro.client.core.network.auth

/**
 * Token lifecycle held by [TokenManager]: not loaded from storage yet, none stored, or present.
 */
sealed interface TokenState {
    data object Unknown : TokenState

    data object Absent : TokenState

    data class Present(val tokens: AuthTokens) : TokenState
}
