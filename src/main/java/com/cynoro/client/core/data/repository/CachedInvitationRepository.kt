package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.network.datasource.InviteNetworkDataSource
import com.cynoro.client.core.network.dto.InviteResponseBody
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Offline-first pending invitations: `refresh()` mirrors the server's pending set into the
 * local invitations table, and reads are Flows from SQLDelight.
 *
 * Acting on an invite deletes its local row, so the answered invite disappears
 * on the next emission.
 */
public class CachedInvitationRepository(
    private val network: InviteNetworkDataSource,
    private val database: CynoroDatabase,
    private val listRepository: ListRepository,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: Clock = Clock.System,
) : InvitationRepository {

    override fun observeInvitations(): Flow<List<Invite>> =
        database.invitationsQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map(::toModel).filter { it.expiresAt > clock.now() } }

    override suspend fun refresh(): Result<Unit> = try {
        // The network call runs before the transaction, so no database work is held open while
        // waiting on the server. A failed fetch leaves the cache untouched.
        val invites = network.getMyInvites()
        withContext(ioDispatcher) {
            // Delete and re-insert run in one transaction, so observers never see an empty table
            // between the two steps. If any insert fails, the old rows are kept.
            database.transaction {
                database.invitationsQueries.deleteAll()
                invites.forEach(::cache)
            }
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun accept(invite: Invite): Result<Unit> = settle(invite) {
        network.acceptInvite(invite.id)
        // Pull the lists so the new membership shows on the device too.
        listRepository.refresh()
    }

    override suspend fun decline(invite: Invite): Result<Unit> = settle(invite) {
        network.declineInvite(invite.id)
    }

    /**
     * Drops the local row once the server has a definitive answer: success, or an
     * INVITE_NOT_FOUND (the invite is gone and will never resolve). Other failures
     * leave it in place.
     */
    private suspend fun settle(invite: Invite, call: suspend () -> Unit): Result<Unit> {
        val result = try {
            call()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }
        // Only a success or an INVITE_NOT_FOUND rejection counts as final. Network errors and
        // other rejections keep the row, so the invite stays visible and can be retried.
        val clear = result.isSuccess ||
            (result.exceptionOrNull() as? DataError.Rejected)?.code == INVITE_NOT_FOUND
        if (clear) withContext(ioDispatcher) { database.invitationsQueries.deleteById(invite.id) }
        return result
    }

    private fun cache(body: InviteResponseBody) = database.invitationsQueries.insert(
        id = body.id,
        listId = body.listId,
        listName = body.listName,
        listEmojiIcon = body.listEmojiIcon,
        email = body.email,
        role = body.role,
        inviterName = body.inviterName,
        expiresAt = body.expiresAt,
    )

    private fun toModel(entity: InvitationEntity) = Invite(
        id = entity.id,
        listId = ListId(entity.listId),
        listName = entity.listName,
        listEmojiIcon = entity.listEmojiIcon,
        email = entity.email,
        role = entity.role,
        inviterName = entity.inviterName,
        expiresAt = entity.expiresAt,
    )

    private companion object {
        const val INVITE_NOT_FOUND: String = "INVITE_NOT_FOUND"
    }
}
