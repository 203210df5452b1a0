/*
 * Declares membership operations on a list: reading members and pending invites, inviting an email
 * with a role, changing a member's role, removing a member, and revoking an invite by its String
 * id. Each call suspends and returns a Result that callers must check.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.UserId

interface MembershipRepository {
    suspend fun getMembers(listId: ListId): Result<List<Member>>
    suspend fun getInvites(listId: ListId): Result<List<Invite>>
    suspend fun invite(listId: ListId, email: String, role: Role): Result<Unit>
    suspend fun changeRole(listId: ListId, userId: UserId, role: Role): Result<Unit>
    suspend fun remove(listId: ListId, userId: UserId): Result<Unit>
    suspend fun revokeInvite(listId: ListId, inviteId: String): Result<Unit>
}
