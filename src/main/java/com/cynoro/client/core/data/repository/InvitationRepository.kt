package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Invite

import kotlinx.coroutines.flow.Flow

/**
 * Keeps the invitations addressed to the signed-in user in step with the server, and accepts or
 * declines each one.
 */
interface InvitationRepository {
    /** The cached invitations waiting for an answer. */
    fun observeInvitations(): Flow<List<Invite>>

    /**
     * Refreshes the local cache with the server.
     */
    suspend fun refresh(): Result<Unit>

    /**
     * Accepts an invitation.
     */
    suspend fun accept(invite: Invite): Result<Unit>

    /**
     * Declines an invitation.
     */
    suspend fun decline(invite: Invite): Result<Unit>
}
