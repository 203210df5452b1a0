package com.cynoro.client.core.data.notification

import app.cash.sqldelight.coroutines.asFlow
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.database.SelectListsForUser
import com.cynoro.client.core.database.TodoItemEntity
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.NotificationEvent
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toInstant

/**
 * The notification detector: a one-shot run that compares the current data
 * to the set of already-notified keys and posts only the new events through
 * [NotificationPoster]. [nextReminderAt] tells when the next due reminder falls.
 */
class NotificationEngine(
    private val database: CynoroDatabase,
    private val sessionManager: SessionManager,
    private val settings: NotificationSettingsRepository,
    private val poster: NotificationPoster,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: NotificationClock,
) {
    /** One detection tick. [freshSync] is true when this tick follows a real pull, which authorizes a first-ever baseline (see [detect]). */
    suspend fun run(freshSync: Boolean) {
        val me = signedInUser() ?: return

        // Settings are read before switching to the IO dispatcher so detect receives a fixed
        // snapshot and getValue finds every category.
        val enabled = NotificationCategory.entries.associateWith { settings.isEnabled(it) }
        val events = withContext(ioDispatcher) { detect(me, freshSync, enabled) }
        // Posting happens after record has committed, so a failure while posting does not repeat
        // these events on the next tick.
        events.forEach { event -> poster.post(event) }
    }

    /**
     * The next instant the reminder wake path must run, or null when none
     * needs scheduling: reminders off, nobody signed in, or no future due
     * moment left.
     */
    suspend fun nextReminderAt(): Instant? {
        val me = signedInUser() ?: return null
        if (!settings.isEnabled(NotificationCategory.DUE_DATE_REMINDER)) return null
        val now = clock.now()
        // Items due exactly now are excluded, since those are handled by the detection tick.
        return withContext(ioDispatcher) {
            database.todoItemsQueries.selectAll()
                .executeAsList()
                .filter { isForRecipient(it, me) }
                .mapNotNull { dueMoment(it.dueDate, it.dueTime) }
                .filter { it > now }
                .minOrNull()
        }
    }

    /**
     * A reactive version of [nextReminderAt]: recomputed whenever the to-do
     * items, the notification settings or the session change, emitting only
     * distinct results.
     */
    fun observeNextReminder(): Flow<Instant?> {
        // The table contents are ignored; each emission only triggers a full recomputation.
        val inputs = combine(
            database.todoItemsQueries.selectAll().asFlow(),
            settings.observeEnabled(),
            sessionManager.state,
        ) { _, _, _ -> Unit }
        return inputs
            .mapLatest { nextReminderAt() }
            .distinctUntilChanged()
            .flowOn(ioDispatcher)
    }

    /** All event detection and key bookkeeping. */
    private fun detect(
        me: UserId,
        freshSync: Boolean,
        enabled: Map<NotificationCategory, Boolean>,
    ): List<NotificationEvent> {
        val alreadyBaselined = database.settingsQueries.selectByKey(BASELINED_KEY).executeAsOneOrNull() != null
        // Without a baseline and without a fresh pull, local data may be stale or partial, so
        // recording it could later show old items as new; nothing is read or written in that case.
        if (!alreadyBaselined && !freshSync) return emptyList() // only a fresh sync may take the baseline

        val current = currentCandidates(me)
        val notified = database.notificationsQueries.selectAllNotifiedKeys().executeAsList().toSet()
        val new = current.keys - notified
        // Dropping keys that no longer apply means an item that disappears and returns, or a due
        // moment that changes, is announced again.
        val gone = notified - current.keys

        // Keys are recorded even on the baseline run, so everything present at that moment is
        // treated as already notified and never shown later.
        record(gone = gone, new = new, takeBaseline = !alreadyBaselined)

        return when {
            // The baseline run yields no events, so a first sign-in does not flood the user with
            // everything that already exists.
            !alreadyBaselined -> emptyList() // the first run only records the baseline
            else -> eventsToShow(newKeys = new, current = current, enabled = enabled)
        }
    }

    /** Every notification candidate the current data yields, keyed by notification key. */
    private fun currentCandidates(me: UserId): Map<String, Candidate> {
        val lists = database.membershipsQueries.selectListsForUser(me.value).executeAsList()
        val listNames = lists.associate { it.id to it.name }
        return buildMap {
            lists.forEach { put(listArrived(it)) }
            database.invitationsQueries.selectAll().executeAsList().forEach { put(invited(it)) }
            database.todoItemsQueries.selectAll().executeAsList().forEach { item ->
                dueReminder(item, me, listNames)?.let { put(it) }
                assignment(item, me, listNames)?.let { put(it) }
            }
        }
    }

    /** A list the user belongs to yields a key but no event of its own. */
    private fun listArrived(list: SelectListsForUser) =
        Candidate(list.id, null, "list:${list.id}")

    /** A pending invitation to a list. */
    private fun invited(invite: InvitationEntity) =
        Candidate(
            listId = invite.listId,
            event = NotificationEvent(
                key = "invite:${invite.id}",
                category = NotificationCategory.INVITATIONS,
                title = "Invited to a List",
                body = listOfNotNull(
                    "${invite.listEmojiIcon} ${invite.listName}",
                    invite.inviterName?.let { "from $it" },
                ).joinToString(" · "),
                target = NotificationTarget.ShowInvitations,
            ),
        )

    /** A reminder once the item's due moment has passed, for items assigned to nobody or to [me]. */
    private fun dueReminder(item: TodoItemEntity, me: UserId, listNames: Map<String, String>): Candidate? {
        val due = dueMoment(item.dueDate, item.dueTime) ?: return null
        // Only due moments already passed count; future ones are left to nextReminderAt, and the
        // key is recorded only once the reminder fires.
        if (due > clock.now() || !isForRecipient(item, me)) return null

        return Candidate(
            listId = item.listId,
            event = event(
                item = item,
                key = "due:${item.id}:$due",
                category = NotificationCategory.DUE_DATE_REMINDER,
                title = "Due now",
                listNames = listNames
            ),
        )
    }

    private fun assignment(item: TodoItemEntity, me: UserId, listNames: Map<String, String>): Candidate? {
        // Only items assigned to the user count; unassigned items yield no assignment event.
        if (item.assigneeId != me.value) return null

        return Candidate(
            listId = item.listId,
            event = event(item, assignmentKey(item.id, item.seriesId), NotificationCategory.ASSIGNMENT, "Assigned to you", listNames),
        )
    }

    private fun event(
        item: TodoItemEntity,
        key: String,
        category: NotificationCategory,
        title: String,
        listNames: Map<String, String>,
    ) = NotificationEvent(
        key = key,
        category = category,
        title = title,
        body = "${item.title} in ${listNames[item.listId] ?: "a List"}",
        target = NotificationTarget.ShowTodoItem(ListId(item.listId), TodoItemId(item.id)),
    )

    /** Forgets keys that no longer apply, stores the new ones and, when asked, marks the baseline as taken, in one transaction. */
    private fun record(gone: Set<String>, new: Set<String>, takeBaseline: Boolean) {
        // One transaction keeps deletes, inserts and the baseline mark together; a failure leaves
        // the previous key set intact.
        database.transaction {
            gone.forEach { database.notificationsQueries.deleteNotifiedKey(it) }
            new.forEach { database.notificationsQueries.insertNotifiedKey(it) }
            if (takeBaseline) database.settingsQueries.upsert(BASELINED_KEY, "true")
        }
    }

    private fun eventsToShow(
        newKeys: Set<String>,
        current: Map<String, Candidate>,
        enabled: Map<NotificationCategory, Boolean>,
    ): List<NotificationEvent> {
        // Events of a list that newly arrives in this tick are not shown,
        // except invitations; disabled categories are dropped.
        val listsArrivingNow = newKeys.filter { it.startsWith("list:") }
            .map { current.getValue(it).listId }
            .toSet()
        return newKeys.map { current.getValue(it) }
            .filterNot { it.listId in listsArrivingNow && it.event?.category != NotificationCategory.INVITATIONS }
            .mapNotNull { it.event }
            .filter { enabled.getValue(it.category) }
    }

    private fun signedInUser(): UserId? =
        (sessionManager.state.value as? SessionState.LoggedIn)?.userId

    private fun isForRecipient(item: TodoItemEntity, me: UserId): Boolean =
        item.assigneeId == null || item.assigneeId == me.value

    // Date-only items fall due at DATE_ONLY_REMINDER_TIME in the clock's time zone.
    private fun dueMoment(date: LocalDate?, time: LocalTime?): Instant? =
        date?.let { LocalDateTime(it, time ?: DATE_ONLY_REMINDER_TIME).toInstant(clock.timeZone()) }

    /**
     * A later candidate with the same key replaces an earlier one.
     */
    private fun MutableMap<String, Candidate>.put(candidate: Candidate) {
        put(candidate.key, candidate)
    }

    /**
     * The key defaults to the event's key, so a Candidate built without an explicit key must carry
     * a non-null event or construction throws; only list-arrival candidates pass a key and a null
     * event.
     */
    private class Candidate(val listId: String, val event: NotificationEvent?, val key: String = checkNotNull(event).key)

    private companion object {
        /** Settings row marking that the event baseline was taken. */
        const val BASELINED_KEY = "notifications.baselined"

        /** Date-only reminders fire at a fixed local 09:00. */
        val DATE_ONLY_REMINDER_TIME = LocalTime(9, 0)
    }
}
