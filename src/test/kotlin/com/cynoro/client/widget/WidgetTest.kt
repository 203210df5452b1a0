package com.cynoro.client.widget

import android.view.View
import android.widget.CheckBox
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.deliver
import com.cynoro.client.signInNewAccount
import com.cynoro.client.stopApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

/** The home-screen widget placed on a Robolectric launcher (AppWidgetManager's shadow), tapped as a user would. */
@RunWith(CynoroTestRunner::class)
class WidgetTest {
    /** The outer rule: once the activity is gone (the screens read the database until then), stops the app, then its WorkManager. */
    @get:Rule(order = 0) val stop = object : ExternalResource() {
        // Rule order 0 is the outer rule, so after() runs once the compose rule has finished the
        // activity.
        override fun after() {
            stopApp()
            WorkManagerTestInitHelper.closeWorkDatabase()
            WorkManagerImpl.setDelegate(null)
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** A WorkManager (which runs Glance's sessions) and a widget id of this test's own: both outlive a test's app. */
    @Before fun freshWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)
    /**
     * JUnit makes one instance per test, so each test takes the next id from the companion
     * counter.
     */
    private val widget = nextWidget++

    private val app get() = compose.activity.application
    /**
     * Lazy, because compose.activity exists only once the rule has started.
     */
    private val host by lazy { WidgetHost(app, widget) }
    private val koin get() = GlobalContext.get()

    /** Signs in with "Alpha" (high priority, due in 30 days) and "Bravo" (due tomorrow) in 🏠 Home; places the widget. */
    private fun board() {
        signInNewAccount()
        runBlocking {
            koin.get<ListRepository>().createList("Home", "🏠").getOrThrow()
            val list = koin.get<ListRepository>().observeLists().first { it.isNotEmpty() }.single().id
            val today = CynoroWidget.today()
            val items = koin.get<TodoItemRepository>()
            items.createTodoItem(list, TodoItemDraft("Alpha", dueDate = today.plus(DatePeriod(days = 30)), priority = Priority.HIGH)).getOrThrow()
            items.createTodoItem(list, TodoItemDraft("Bravo", dueDate = today.plus(DatePeriod(days = 1)))).getOrThrow()
        }
        host.place()
        // Bravo's row is waited for so that both items have been shown before the test goes on.
        waitFor("🏠 Bravo")
    }

    /**
     * containsAll ignores order and extra texts; exact order is checked elsewhere.
     */
    private fun waitFor(vararg shown: String) = compose.waitUntil(20_000) { host.texts().containsAll(shown.toList()) }

    @Test fun composesTheHeaderAndTheRowsInTheSortMode() {
        board()
        assertEquals(
            listOf("Cynoro · 2 to do", "⚡ Urgency", "🏠 Alpha", "Due ${CynoroWidget.today().plus(DatePeriod(days = 30))}",
                "🏠 Bravo", "Due ${CynoroWidget.today().plus(DatePeriod(days = 1))}"),
            host.texts(),
        )
    }

    @Test fun theSortChipCyclesTheMode() {
        board()
        // URGENCY is the last mode, so the first tap wraps around to the first one.
        host.tap(host.view("⚡ Urgency"))
        // The filter keeps only the chip and the rows. Under due date, Bravo (1 day) comes before
        // Alpha (30 days).
        compose.waitUntil(20_000) { host.texts().filter { it.startsWith("📅") || it.startsWith("🏠") } == listOf("📅 Due date", "🏠 Bravo", "🏠 Alpha") }
        host.tap(host.view("📅 Due date"))
        // Under priority, Alpha (HIGH) comes before Bravo, which has no priority.
        compose.waitUntil(20_000) { host.texts().filter { it.startsWith("❗") || it.startsWith("🏠") } == listOf("❗ Priority", "🏠 Alpha", "🏠 Bravo") }
    }

    @Test fun theCheckboxCompletesAndUndoRestores() {
        board()
        // The nearest ancestor holding a CheckBox is Alpha's row, so the tap hits Alpha's box and
        // not Bravo's.
        val row = host.view("🏠 Alpha").let { generateSequence(it) { v -> v.parent as? View }.first { v -> host.views(v).any { c -> c is CheckBox } } }
        host.tap(host.views(row).first { it is CheckBox })
        waitFor("Cynoro · 1 to do", "Alpha · Completed", "Undo")
        host.tap(host.view("Undo"))
        waitFor("Cynoro · 2 to do", "🏠 Alpha")
    }

    @Test fun tappingARowOpensItsItem() {
        board()
        // The !! fails the test when the tap never reaches MainActivity.
        val open = host.tap(host.view("🏠 Bravo"))!!
        assertEquals("com.cynoro.client.OPEN_NOTIFICATION", open.action)
        // MainActivity is on top (singleTop): the tap reaches it as a new intent.
        compose.runOnUiThread { compose.activity.deliver(open) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bravo").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun followsSignInAndSignOut() {
        host.place()
        waitFor("Sign in to Cynoro")
        signInNewAccount()
        // A new account has no items, so the count is 0.
        waitFor("Cynoro · 0 to do", "Nothing to do — all caught up ✓")
        runBlocking { koin.get<SessionManager>().logout() }
        waitFor("Sign in to Cynoro")
    }

    private companion object {
        var nextWidget = 1
    }
}
