package com.cynoro.client.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.signInNewAccount
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The home-screen widget placed on a Robolectric launcher (AppWidgetManager's shadow), tapped as a user would. */
@RunWith(CynoroTestRunner::class)
class WidgetTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** A WorkManager (which runs Glance's sessions) and a widget id of this test's own: both outlive a test's app. */
    @Before fun freshWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)
    private val widget = nextWidget++

    @After fun stop() {
        stopKoin()
        WorkManagerTestInitHelper.closeWorkDatabase()
        WorkManagerImpl.setDelegate(null)
    }

    private val app get() = compose.activity.application
    private val koin get() = GlobalContext.get()

    /** Places the widget as a launcher does: binds an id, then the update broadcast. */
    private fun place() {
        val provider = ComponentName(app, CynoroWidgetReceiver::class.java)
        shadowOf(AppWidgetManager.getInstance(app)).run {
            setAlwaysRecreateViewsDuringUpdate(true)
            addBoundWidget(widget, AppWidgetProviderInfo().apply { this.provider = provider })
        }
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widget)))
    }

    /** Signs in with "Alpha" (high priority, due in 30 days) and "Bravo" (due tomorrow) in 🏠 Home; places the widget. */
    private fun board() {
        signInNewAccount()
        runBlocking {
            koin.get<SessionManager>().state.first { it is SessionState.LoggedIn }
            koin.get<ListRepository>().createList("Home", "🏠").getOrThrow()
            val list = koin.get<ListRepository>().observeLists().first { it.isNotEmpty() }.single().id
            val today = CynoroWidget.today()
            val items = koin.get<TodoItemRepository>()
            items.createTodoItem(list, TodoItemDraft("Alpha", dueDate = today.plus(DatePeriod(days = 30)), priority = Priority.HIGH)).getOrThrow()
            items.createTodoItem(list, TodoItemDraft("Bravo", dueDate = today.plus(DatePeriod(days = 1)))).getOrThrow()
        }
        place()
        waitFor("🏠 Bravo")
    }

    /** The widget's views, laid out as on a home screen (so its list holds its rows). */
    private fun views(view: View? = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)?.apply {
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }): List<View> = listOfNotNull(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    private fun waitFor(vararg shown: String) = compose.waitUntil(20_000) { texts().containsAll(shown.toList()) }

    private fun view(text: String) = views().first { (it as? TextView)?.text?.toString() == text }

    /** Taps [view] (or the nearest tappable view around it) and plays Glance's trampolines as Android would; returns the intent it ends at for MainActivity, if any. */
    @Suppress("UNCHECKED_CAST")
    private fun tap(view: View): Intent? {
        shadowOf(app).clearNextStartedActivities()
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() || it is CheckBox }.performClick()
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return null
            val name = next.component?.className ?: continue
            if (name == MainActivity::class.java.name) return next
            Robolectric.buildActivity(Class.forName(name) as Class<Activity>, next).create()
        }
    }

    @Test fun composesTheHeaderAndTheRowsInTheSortMode() {
        board()
        assertEquals(
            listOf("Cynoro · 2 to do", "⚡ Urgency", "🏠 Alpha", "Due ${CynoroWidget.today().plus(DatePeriod(days = 30))}",
                "🏠 Bravo", "Due ${CynoroWidget.today().plus(DatePeriod(days = 1))}"),
            texts(),
        )
    }

    @Test fun theSortChipCyclesTheMode() {
        board()
        // URGENCY is the last mode, so the first tap wraps around to the first one.
        tap(view("⚡ Urgency"))
        compose.waitUntil(20_000) { texts().filter { it.startsWith("📅") || it.startsWith("🏠") } == listOf("📅 Due date", "🏠 Bravo", "🏠 Alpha") }
        tap(view("📅 Due date"))
        compose.waitUntil(20_000) { texts().filter { it.startsWith("❗") || it.startsWith("🏠") } == listOf("❗ Priority", "🏠 Alpha", "🏠 Bravo") }
    }

    @Test fun theCheckboxCompletesAndUndoRestores() {
        board()
        val row = view("🏠 Alpha").let { generateSequence(it) { v -> v.parent as? View }.first { v -> views(v).any { c -> c is CheckBox } } }
        tap(views(row).first { it is CheckBox })
        waitFor("Cynoro · 1 to do", "Alpha · Completed", "Undo")
        tap(view("Undo"))
        waitFor("Cynoro · 2 to do", "🏠 Alpha")
    }

    @Test fun tappingARowOpensItsItem() {
        board()
        val open = tap(view("🏠 Bravo"))!!
        assertEquals("com.cynoro.client.OPEN_NOTIFICATION", open.action)
        // MainActivity is on top (singleTop): the tap reaches it as a new intent.
        val launch = compose.activity.intent
        try {
            compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, open) }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Bravo").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            compose.activity.intent = launch // the test rule finds its activity by the intent it started it with
        }
    }

    @Test fun followsSignInAndSignOut() {
        place()
        waitFor("Sign in to Cynoro")
        signInNewAccount()
        waitFor("Cynoro · 0 to do", "Nothing to do — all caught up ✓")
        runBlocking { koin.get<SessionManager>().logout() }
        waitFor("Sign in to Cynoro")
    }

    private companion object {
        var nextWidget = 1
    }
}
