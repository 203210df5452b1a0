package com.cynoro.client.core.data.session

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.clearAllTables
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.auth.JwtUtil
import com.cynoro.client.core.network.auth.TokenManager
import com.cynoro.client.core.network.auth.TokenState
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Default [SessionManager]. Translates [TokenState] into a domain [SessionState] and wipes
 * the local database cache on login/logout so data from one account never leaks into another.
 */
class DefaultSessionManager(
    private val tokenManager: TokenManager,
    private val authDataSource: AuthNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val applicationScope: CoroutineScope,
) : SessionManager {

    /**
     * Starts eagerly with Loading so readers get a value before the first token update arrives; a
     * present token whose access token has no readable subject maps to LoggedOut rather than
     * LoggedIn.
     */
    override val state: StateFlow<SessionState> = tokenManager.state
        .map { it.toSessionState() }
        .stateIn(applicationScope, SharingStarted.Eagerly, SessionState.Loading)

    init {
        // Restore persisted tokens in the background on [ioDispatcher]; the restored state
        // flows into [state] the same as any other token update.
        applicationScope.launch { withContext(ioDispatcher) { tokenManager.initialize() } }

        // A session can end without going through [logout]. Watching [TokenState] catches
        // every path: as soon as a present session transitions to Absent, the cache holds a
        // stale account's data and is cleared.
        applicationScope.launch { clearCacheWhenSessionIsRevoked() }
    }

    override suspend fun register(email: String, password: String, displayName: String): Result<Unit> =
        try {
            authDataSource.register(email, password, displayName)
            Result.success(Unit)
        } catch (c: CancellationException) {
            // Rethrown so cancellation of the caller is not reported as a failed registration.
            throw c
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun login(email: String, password: String): Result<Unit> =
        try {
            val tokens = authDataSource.login(email, password)
            // Wipe the previous account's cache before persisting the new identity.
            withContext(ioDispatcher) { database.clearAllTables() }
            tokenManager.store(tokens)
            Result.success(Unit)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun logout() {
        // Read before clear(), which turns the state Absent and would leave nothing to revoke.
        val refreshToken = (tokenManager.state.value as? TokenState.Present)?.tokens?.refreshToken
        withContext(ioDispatcher) {
            // Clear local state first; server-side revocation follows.
            tokenManager.clear()
            database.clearAllTables()
        }
        // Best-effort server-side revocation in the background; failures are ignored.
        if (refreshToken != null) {
            // Runs on applicationScope so revocation outlives the caller's coroutine; the Result
            // is discarded.
            applicationScope.launch {
                try {
                    authDataSource.logout(refreshToken)
                    Result.success(Unit)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    Result.failure(e.toDataError())
                }
            }
        }
    }

    private suspend fun clearCacheWhenSessionIsRevoked() {
        var hadSession = false
        tokenManager.state.collect { state ->
            when (state) {
                is TokenState.Present -> hadSession = true
                TokenState.Absent -> {
                    if (hadSession) {
                        // Only a Present-to-Absent transition clears here; an Absent reached
                        // straight from Unknown at startup leaves the cache untouched. After
                        // logout or login this may clear an already empty database a second time,
                        // which is harmless.
                        withContext(ioDispatcher) { database.clearAllTables() }
                    }
                    hadSession = false
                }
                // Leaves hadSession unchanged, so a session seen before an Unknown still counts
                // when Absent follows.
                TokenState.Unknown -> Unit // Restoring persisted tokens; not a revocation.
            }
        }
    }

    private fun TokenState.toSessionState(): SessionState = when (this) {
        // Unknown means tokens are still being restored, so the session is neither in nor out yet.
        TokenState.Unknown -> SessionState.Loading
        TokenState.Absent -> SessionState.LoggedOut
        is TokenState.Present ->
            JwtUtil.subject(tokens.accessToken)?.let { SessionState.LoggedIn(UserId(it)) }
                ?: SessionState.LoggedOut
    }
}
