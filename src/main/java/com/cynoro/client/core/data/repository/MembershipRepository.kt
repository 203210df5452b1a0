package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role

/**
 * Every call reports failure through Result instead of throwing, so callers must check it before
 * using the members, invites or Unit it carries.
 */
interface MembershipRepository {
    suspend fun getMembers(listId: String): Result<List<Member>>
    suspend fun getInvites(listId: String): Result<List<Invite>>
    suspend fun invite(listId: String, email: String, role: Role): Result<Unit>
    suspend fun changeRole(listId: String, userId: String, role: Role): Result<Unit>
    suspend fun remove(listId: String, userId: String): Result<Unit>
    suspend fun revokeInvite(listId: String, inviteId: String): Result<Unit>
}
