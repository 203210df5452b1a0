/*
 * Holds the current auth tokens in a state flow that is loaded lazily from storage and replaced on
 * store, clear or refresh. Every write to that state and to storage happens under one mutex, so
 * concurrent callers that hit an expiring or rejected token see one refresh and reuse its result.
 * Requests take tokens through tokensForRequest, and refreshAfterUnauthorized is called after the
 * server rejects an access token.
 */
package com.cynoro.client.core.network.auth

import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import com.cynoro.client.core.network.error.ApiError
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TokenManager(
    private val storage: TokenStorage,
    private val authDataSource: AuthNetworkDataSource,
    private val clock: Clock = Clock.System,
) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow<TokenState>(TokenState.Unknown)
    val state: StateFlow<TokenState> = _state.asStateFlow()

    suspend fun initialize() {
        // Fast path skips the lock once loaded; the check repeats under the lock so two concurrent
        // first calls read storage only once.
        if (_state.value != TokenState.Unknown) return
        mutex.withLock {
            if (_state.value != TokenState.Unknown) return
            val loaded = storage.loadTokens()
            _state.value = if (loaded != null) TokenState.Present(loaded) else TokenState.Absent
        }
    }

    suspend fun store(tokens: AuthTokens) {
        mutex.withLock {
            storage.saveTokens(tokens)
            _state.value = TokenState.Present(tokens)
        }
    }

    suspend fun clear() {
        mutex.withLock {
            storage.clearTokens()
            _state.value = TokenState.Absent
        }
    }

    suspend fun tokensForRequest(): AuthTokens? {
        initialize()
        val current = currentTokens() ?: return null
        // Tokens not near expiry are returned without taking the lock, so they never wait behind a
        // refresh in progress.
        if (!isExpiring(current)) return current
        return mutex.withLock {
            val latest = currentTokens() ?: return@withLock null
            // Re-reads under the lock so tokens another caller just refreshed are reused; when the
            // refresh fails, the stale tokens are returned instead of null.
            if (!isExpiring(latest)) latest else refreshLocked(latest) ?: latest
        }
    }

    suspend fun refreshAfterUnauthorized(rejectedAccessToken: String?): AuthTokens? =
        mutex.withLock {
            val latest = currentTokens() ?: return@withLock null
            // Tokens were already replaced since the rejected request was sent.
            if (latest.accessToken != rejectedAccessToken) return@withLock latest
            refreshLocked(latest)
        }

    private suspend fun refreshLocked(stale: AuthTokens): AuthTokens? {
        val fresh = try {
            authDataSource.refresh(stale.refreshToken).also { storage.saveTokens(it) }
        } catch (e: ApiError.Http) {
            // Only a 401 from refresh discards the stored tokens and sets Absent; other API errors
            // keep the tokens and just return null.
            if (e.status == HTTP_UNAUTHORIZED) {
                storage.clearTokens()
                _state.value = TokenState.Absent
            }
            return null
        } catch (e: ApiError) {
            return null
        }
        _state.value = TokenState.Present(fresh)
        return fresh
    }

    /**
     * Gives null for both Unknown and Absent.
     */
    private fun currentTokens(): AuthTokens? = (_state.value as? TokenState.Present)?.tokens

    private fun isExpiring(tokens: AuthTokens): Boolean {
        // An access token with no readable expiry counts as never expiring, so it is refreshed
        // only after a rejection.
        val expiresAt = JwtUtil.expiresAt(tokens.accessToken) ?: return false
        // Example: an expiry 20 seconds from now falls inside the 30-second buffer, so the token
        // counts as expiring.
        return expiresAt <= clock.now() + CLOCK_SKEW_BUFFER
    }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
        val CLOCK_SKEW_BUFFER = 30.seconds
    }
}
