package com.cynoro.client.core.data.session

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

/**
 * Pending link — the counter gives every newly opened token a distinct id, so a token
 * opened again after being closed never equals an earlier StateFlow value.
 */
class DefaultEmailVerification(private val network: AuthNetworkDataSource) : EmailVerification {

    private val _pending = MutableStateFlow<VerificationLink?>(null)
    override val pending: StateFlow<VerificationLink?> = _pending

    private val _verified = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val verified: Flow<Unit> = _verified.asSharedFlow()

    private var openings = 0L

    override fun open(token: String) {
        _pending.update { current ->
            // A different token replaces the pending one; the same token pending is left alone.
            if (current?.token == token) current
            else VerificationLink(token, ++openings)
        }
    }

    override suspend fun verify(token: String): Result<VerificationOutcome> =
        try {
            val verified = network.verifyEmail(token)
            Result.success(
                if (verified) VerificationOutcome.VERIFIED else VerificationOutcome.LINK_INVALID,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override fun close(token: String, verified: Boolean) {
        // Only if it is still ours — a different token may have claimed the slot meanwhile.
        _pending.update { current -> if (current?.token == token) null else current }
        if (verified) _verified.tryEmit(Unit)
    }
}
