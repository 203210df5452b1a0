package com.cynoro.client.core.data.session

import kotlinx.coroutines.flow.StateFlow

/**
 * App-scoped source of truth for the login state.
 */
interface SessionManager {
    /** [SessionState.Loading] until the initial state is resolved. */
    val state: StateFlow<SessionState>

    /** Logs in with the given credentials. */
    suspend fun login(email: String, password: String): Result<Unit>

    /** Registers a new account with e-mail, password and display name. */
    suspend fun register(email: String, password: String, displayName: String): Result<Unit>

    /** Ends the session. */
    suspend fun logout()
}
