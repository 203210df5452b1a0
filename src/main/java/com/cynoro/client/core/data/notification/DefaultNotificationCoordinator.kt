package com.cynoro.client.core.data.notification

import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.sync.ChangeSync
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Syncs by pushing the change queue and pulling lists, their items and invitations, then lets
 * the [NotificationEngine] post what is due.
 */
class DefaultNotificationCoordinator(
    private val listRepository: ListRepository,
    private val todoItemRepository: TodoItemRepository,
    private val invitationRepository: InvitationRepository,
    private val engine: NotificationEngine,
    private val sessionManager: SessionManager,
    private val changeSync: ChangeSync,
) : NotificationCoordinator {
    /**
     * Signed out there is nothing to sync. The engine runs even when a step fails; it takes a
     * first baseline only after every pull succeeded. The first failure is returned.
     */
    override suspend fun syncAndNotify(): Result<Unit> {
        // The session is read once here; the steps below run to the end even if it changes
        // meanwhile.
        if (sessionManager.state.value !is SessionState.LoggedIn) return Result.success(Unit)
        // Own edits go first, so the pulls below already hold them.
        val flushed = changeSync.flush()
        // Each pull is awaited in turn and every result kept, so one failure doesn't skip the
        // rest.
        val pulls = buildList {
            add(listRepository.refresh())
            // This takes a single snapshot of the cached lists after the list refresh. An empty
            // cache pulls no items.
            listRepository.observeLists().first().forEach { add(todoItemRepository.refresh(it.id)) }
            add(invitationRepository.refresh())
        }
        // Only the pulls decide freshness, so a failed flush alone still counts as a fresh sync.
        engine.run(freshSync = pulls.all { it.isSuccess })
        // The flush result is checked first, so its failure is returned over any pull failure.
        return (listOf(flushed) + pulls).firstOrNull { it.isFailure } ?: Result.success(Unit)
    }

    /**
     * This posts from the cache without syncing, so it never takes the first baseline.
     */
    override suspend fun notifyDue() = engine.run(freshSync = false)

    override suspend fun nextReminderAt(): Instant? = engine.nextReminderAt()

    override fun observeNextReminder(): Flow<Instant?> = engine.observeNextReminder()
}
