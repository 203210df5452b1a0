/*
 * Checks the notifications and reminder alarms the app posts, under Robolectric's AlarmManager and
 * NotificationManager shadows. Each test signs in, changes data locally or through an OtherUser
 * calling the server, syncs, and then polls with waitFor, which idles the main looper so that
 * broadcasts and WorkManager jobs run. Repositories come from the global Koin context that the
 * running app set up. Posted notifications are matched by title, and their text is compared.
 */
package com.cynoro.client.notification

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.OtherUser
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.deliver
import com.cynoro.client.newVerifiedAccount
import com.cynoro.client.runSync
import com.cynoro.client.signIn
import com.cynoro.client.signInNewAccount
import com.cynoro.client.stoppingKoinAfter
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

@RunWith(CynoroTestRunner::class)
class NotificationJobsTest {
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = stoppingKoinAfter(compose)

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so each read asks the current shadow again instead of holding an old snapshot.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Granting POST_NOTIFICATIONS before each test keeps the notification permission from blocking
     * posting.
     */
    @Before fun allow() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /**
     * Picks the alarm whose PendingIntent targets ReminderAlarmReceiver, and returns null when
     * none is scheduled.
     */
    private fun reminderAlarm() = alarms.scheduledAlarms.firstOrNull {
        shadowOf(it.operation).savedIntent.component?.className == ReminderAlarmReceiver::class.java.name
    }

    /** Waits with the main looper running, as broadcasts and WorkManager need it. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Polls until a notification with this title is posted, then returns the first such
     * notification.
     */
    private fun waitForPosted(title: String): Notification {
        waitFor { posted.any { it.extras.getString(Notification.EXTRA_TITLE) == title } }
        return posted.first { it.extras.getString(Notification.EXTRA_TITLE) == title }
    }

    /**
     * The created list's id is read from the observed lists: it waits until one named [name]
     * appears and takes the first with that name.
     */
    private fun newList(name: String): ListId = runBlocking {
        get<ListRepository>().createList(name, "🏠").getOrThrow()
        get<ListRepository>().observeLists().first { lists -> lists.any { it.name == name } }.first { it.name == name }.id
    }

    private fun sync() = compose.runSync()

    /**
     * Today's date in the system time zone, the zone the due dates below use.
     */
    private fun today() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    /** When a date-only item's reminder falls: 09:00 local. */
    private fun nineOn(date: LocalDate) = LocalDateTime(date, LocalTime(9, 0)).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()

    private fun createItem(list: ListId, draft: TodoItemDraft) = runBlocking { get<TodoItemRepository>().createTodoItem(list, draft).getOrThrow() }

    /**
     * Builds the JSON body by interpolation, so [fields] must start with a comma, for example
     * ,"dueDate":"…".
     */
    private fun OtherUser.addItem(listId: String, title: String, fields: String = "") =
        call("POST", "lists/$listId/todo-items", """{"id":"${UUID.randomUUID()}","title":"$title"$fields}""")

    @Test fun anItemFallingDuePostsItsReminderWhenTheAlarmFires() {
        signInNewAccount()
        val list = newList("Home")
        // Due five seconds from now, in whole seconds, so its milliseconds can equal the alarm's
        // trigger time exactly.
        val due = Instant.fromEpochSeconds(Clock.System.now().epochSeconds + 5)
        val local = due.toLocalDateTime(TimeZone.currentSystemDefault())
        createItem(list, TodoItemDraft("Water the plants", dueDate = local.date, dueTime = local.time))
        // A date-only item for tomorrow; its reminder is the next one after the alarm fires, at
        // 09:00.
        createItem(list, TodoItemDraft("Buy seeds", dueDate = local.date.plus(1, DateTimeUnit.DAY)))
        // The alarm must first be set for the nearer of the two items.
        waitFor { reminderAlarm()?.triggerAtTime == due.toEpochMilliseconds() }
        // Waits until the due time has really passed before firing, so the item counts as due when
        // the receiver runs.
        waitFor { Clock.System.now() >= due }
        alarms.fireAlarm(reminderAlarm()!!)
        // The text is the item title, "in", and the list name.
        assertEquals("Water the plants in Home", waitForPosted("Due now").extras.getString(Notification.EXTRA_TEXT))
        // The receiver then sets the alarm for the next reminder.
        waitFor { reminderAlarm()?.triggerAtTime == nineOn(local.date.plus(1, DateTimeUnit.DAY)) }
    }

    @Test fun anInvitationAndAnAssignmentFromAnotherAccountArePostedAfterASync() {
        val email = signInNewAccount()
        sync()
        // The signed-in user's id, used below to assign the other account's item.
        val me = (get<SessionManager>().state.value as SessionState.LoggedIn).userId.value
        val other = OtherUser("Olga")
        val shared = other.createList("Chores")
        other.invite(shared, email)
        sync()
        // The text carries the list's emoji, its name, and the inviter's name.
        assertEquals("📋 Chores · from Olga", waitForPosted("Invited to a List").extras.getString(Notification.EXTRA_TEXT))
        runBlocking { get<InvitationRepository>().run { accept(observeInvitations().first().single()).getOrThrow() } }
        sync()
        // The assigneeId field makes the new item assigned to this account.
        other.addItem(shared, "Take out the bins", ",\"assigneeId\":\"$me\"")
        sync()
        assertEquals("Take out the bins in Chores", waitForPosted("Assigned to you").extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun aDisabledCategoryPostsNothing() {
        val email = signInNewAccount()
        sync()
        // Waits for the lists screen before opening Settings.
        waitFor { compose.onAllNodesWithText("Lists").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Settings").performClick()
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick() // Invitations to a List
        // Polls until the switch's change is stored as the invitations category being disabled.
        waitFor { runBlocking { !get<NotificationSettingsRepository>().isEnabled(NotificationCategory.INVITATIONS) } }
        OtherUser("Olga").run { invite(createList("Chores"), email) }
        sync()
        // The invitation still arrives; only its notification is suppressed.
        assertEquals(1, runBlocking { get<InvitationRepository>().observeInvitations().first().size })
        assertEquals(emptyList<Notification>(), posted)
    }

    @Test fun tappingANotificationOpensItsItem() {
        signInNewAccount()
        sync()
        // Due yesterday, so the sync leads to a "Due now" notification.
        createItem(newList("Home"), TodoItemDraft("Water the plants", "With the blue can", today().minus(1, DateTimeUnit.DAY)))
        sync()
        // Delivers the intent that the notification's tap would send, straight to the running
        // activity.
        compose.activity.deliver(shadowOf(waitForPosted("Due now").contentIntent).savedIntent)
        waitFor { compose.onAllNodesWithText("With the blue can").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun whatIsThereAtTheFirstSyncOrComesWithAJoinedListIsNotAnnounced() {
        val email = newVerifiedAccount()
        val other = OtherUser("Olga")
        // The other account's id, read from its own profile, so Mop can be assigned to it rather
        // than to this user.
        val otherId = Json.parseToJsonElement(other.call("GET", "me")).jsonObject.getValue("id").jsonPrimitive.content
        val chores = other.createList("Chores")
        val yesterday = ",\"dueDate\":\"${today().minus(1, DateTimeUnit.DAY)}\""
        // Sweep already exists when the list is joined, so it must not be announced.
        other.addItem(chores, "Sweep", yesterday)
        other.invite(chores, email)
        signIn(email)
        sync()
        runBlocking { get<InvitationRepository>().run { accept(observeInvitations().first().single()).getOrThrow() } }
        sync()
        other.addItem(chores, "Mop", "$yesterday,\"assigneeId\":\"$otherId\"")
        other.addItem(chores, "Dust", yesterday)
        sync()
        // Of the three overdue items, only Dust is expected to be posted.
        assertEquals(listOf("Dust in Chores"), posted.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }

    @Test fun bootAndTheExactAlarmGrantSetTheAlarmAgainAndSignOutClearsIt() {
        // Exact alarms are refused at first, so the reminder has to be set inexact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        signInNewAccount()
        val tomorrow = today().plus(1, DateTimeUnit.DAY)
        createItem(newList("Home"), TodoItemDraft("Buy seeds", dueDate = tomorrow))
        val next = nineOn(tomorrow)
        waitFor { reminderAlarm()?.triggerAtTime == next }
        // A reboot drops the alarm.
        app.getSystemService(AlarmManager::class.java)!!.cancel(reminderAlarm()!!.operation!!)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { reminderAlarm()?.triggerAtTime == next }
        // A window length of -1 marks the alarm as inexact.
        assertEquals(-1L, reminderAlarm()!!.windowLengthMs) // inexact
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Once exact alarms are allowed, this broadcast should reset the reminder as exact.
        app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
        waitFor { reminderAlarm()?.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT }
        runBlocking { get<SessionManager>().logout() }
        // Logging out must remove the reminder alarm.
        waitFor { reminderAlarm() == null }
    }
}
