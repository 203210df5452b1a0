/*
 * Puts the member and invite network data sources behind MembershipRepository and turns each call
 * into a Result, so callers never see a thrown exception. Every public method follows one pattern:
 * call a data source with the raw id values, map any response bodies to models, and wrap the
 * outcome. CancellationException is rethrown so coroutine cancellation still propagates, while any
 * other exception becomes a failure through toDataError. Role changes and removals also refresh
 * the list repository after the server call returns.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.InviteNetworkDataSource
import com.cynoro.client.core.network.datasource.MemberNetworkDataSource
import com.cynoro.client.core.network.dto.ChangeMemberRoleRequestBody
import com.cynoro.client.core.network.dto.InviteRequestBody
import com.cynoro.client.core.network.dto.MemberResponseBody
import java.util.concurrent.CancellationException

/**
 * Membership repository with no live connection — it always hits the
 * network. It also handles the invites of a list, keyed by `listId`.
 */
class OnlineMembershipRepository(
    private val network: MemberNetworkDataSource,
    private val invites: InviteNetworkDataSource,
    private val listRepository: ListRepository,
) : MembershipRepository {

    override suspend fun getMembers(listId: ListId): Result<List<Member>> = try {
        // Each response body is mapped through toModel, so an empty list from the server gives an
        // empty success.
        Result.success(network.getMembers(listId.value).map { it.toModel() })
    } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e.toDataError()) }

    override suspend fun invite(listId: ListId, email: String, role: Role): Result<Unit> = try {
        invites.createInvite(listId.value, InviteRequestBody(email = email, role = role))
        Result.success(Unit)
    } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e.toDataError()) }

    override suspend fun getInvites(listId: ListId): Result<List<Invite>> = try {
        // Invite bodies are mapped inline: the raw list id is wrapped in ListId and every other
        // field is passed through unchanged.
        Result.success(
            invites.getListInvites(listId.value).map { body ->
                Invite(
                    id = body.id,
                    listId = ListId(body.listId),
                    listName = body.listName,
                    listEmojiIcon = body.listEmojiIcon,
                    email = body.email,
                    role = body.role,
                    inviterName = body.inviterName,
                    expiresAt = body.expiresAt,
                )
            },
        )
    } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e.toDataError()) }

    override suspend fun revokeInvite(listId: ListId, inviteId: String): Result<Unit> = try {
        invites.revokeInvite(listId.value, inviteId)
        Result.success(Unit)
    } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e.toDataError()) }

    override suspend fun changeRole(listId: ListId, userId: UserId, role: Role): Result<Unit> = try {
        network.changeMemberRole(listId.value, userId.value, ChangeMemberRoleRequestBody(role = role))
        // Runs only if the role change returned without throwing; if the refresh itself throws,
        // the call reports a failure even though the server call already went through.
        syncOwnLists()
        Result.success(Unit)
    } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e.toDataError()) }

    override suspend fun remove(listId: ListId, userId: UserId): Result<Unit> = try {
        // Same order as changeRole: the member is removed on the server first, then the lists are
        // refreshed.
        network.removeMember(listId.value, userId.value)
        syncOwnLists()
        Result.success(Unit)
    } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e.toDataError()) }

    // Refreshes the user's lists; the refresh result is ignored.
    private suspend fun syncOwnLists() {
        listRepository.refresh()
    }

    /**
     * The raw user id is wrapped in UserId, and the other fields are passed as they are.
     */
    private fun MemberResponseBody.toModel() = Member(
        userId = UserId(userId),
        displayName = displayName,
        email = email,
        role = role,
        avatarVersion = avatarVersion,
    )
}
