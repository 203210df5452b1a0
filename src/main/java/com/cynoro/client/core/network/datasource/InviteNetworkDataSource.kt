package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.InviteRequestBody
import com.cynoro.client.core.network.dto.InviteResponseBody
import com.cynoro.client.core.network.dto.ListResponseBody

/**
 * Invites of one list (by list id) and invites addressed to the caller (by invite id).
 */
interface InviteNetworkDataSource {
    suspend fun createInvite(listId: String, body: InviteRequestBody): InviteResponseBody
    suspend fun getListInvites(listId: String): List<InviteResponseBody>
    suspend fun revokeInvite(listId: String, inviteId: String)
    suspend fun getMyInvites(): List<InviteResponseBody>
    /** Returns the joined list. */
    suspend fun acceptInvite(inviteId: String): ListResponseBody
    suspend fun declineInvite(inviteId: String)
}
