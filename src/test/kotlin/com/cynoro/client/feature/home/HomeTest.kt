/*
 * Tests the Home tab under Robolectric and also provides AppRule helpers that SettingsTest
 * imports. signInWithTwoLists seeds a new account through the app's own Koin repositories and
 * waits for the UI to show the lists. The tests then switch tabs, sort menus, filters and search,
 * and check order by on-screen position. The expected orders come from the dates and priorities in
 * signInWithTwoLists' KDoc.
 */
package com.cynoro.client.feature.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.stoppingKoinAfter
import com.cynoro.client.signInNewAccount
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import kotlin.time.Clock

/**
 * Accepts any Compose rule that runs a ComponentActivity, so the helpers below work with
 * MainActivity's rule.
 */
typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * Waits up to 10 seconds for at least one node with this text. Set substring for labels that carry
 * extra text, such as "Errands ·".
 */
fun AppRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [titles] stand on screen from top to bottom in this order. */
fun AppRule.waitForOrder(vararg titles: String) = waitUntil(10_000) {
    // Gets the vertical position of the first node showing each title, or null while that title is
    // off screen or not yet composed.
    val tops = titles.map { onAllNodesWithText(it).fetchSemanticsNodes().firstOrNull()?.positionInRoot?.y }
    // Passes only when every title is on screen and each one sits strictly below the one before
    // it. The !! runs only after all tops were found non-null.
    tops.all { it != null } && tops.zipWithNext().all { (a, b) -> a!! < b!! }
}

/**
 * Signs in a new account with two lists: Chores holds "Wash car" (high, in 13 days) and "Pay rent"
 * (low, today), Errands holds "Buy milk" (medium, in 2 days, assigned to the account). By due
 * date: Pay rent, Buy milk, Wash car; by priority: Wash car, Buy milk, Pay rent; by urgency at the
 * default weights (half each, 14 days ahead): Buy milk, Wash car, Pay rent.
 */
fun AppRule.signInWithTwoLists(name: String = "Homer"): String {
    // signInNewAccount returns the new account's email, which is also this helper's result.
    val email = signInNewAccount(name)
    // Waits for the empty Lists state before seeding, so a signed-in session and its repositories
    // exist by then.
    waitFor("No Lists yet", substring = true)
    // Writes go through the same Koin container the running app uses, so the UI sees them as its
    // own data.
    val koin = GlobalContext.get()
    // Due dates are relative to the device's today, so the expected orders hold on any day.
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    runBlocking {
        // Assumes the session is logged in by now; any other state makes the cast throw.
        val me = (koin.get<SessionManager>().state.value as SessionState.LoggedIn).userId
        val lists = koin.get<ListRepository>()
        lists.createList("Chores", "🧹").getOrThrow()
        lists.createList("Errands", "🛒").getOrThrow()
        // Waits until both new lists are observed, then maps each name to its id. Two lists with
        // the same name would collapse into one entry.
        val ids = lists.observeLists().first { it.size == 2 }.associate { it.name to it.id }
        val items = koin.get<TodoItemRepository>()
        fun draft(title: String, days: Int, priority: Priority) =
            TodoItemDraft(title, dueDate = today.plus(DatePeriod(days = days)), priority = priority)
        items.createTodoItem(ids.getValue("Chores"), draft("Wash car", 13, Priority.HIGH)).getOrThrow()
        items.createTodoItem(ids.getValue("Chores"), draft("Pay rent", 0, Priority.LOW)).getOrThrow()
        // Buy milk is the only item assigned to the signed-in account, which is what the Mine
        // filter keeps.
        items.createTodoItem(ids.getValue("Errands"), draft("Buy milk", 2, Priority.MEDIUM).copy(assigneeId = me)).getOrThrow()
    }
    // Errands shows once the seeded lists have reached the UI.
    waitFor("Errands", substring = true)
    return email
}

fun AppRule.openTab(label: String) {
    // Requiring a click action picks the tab itself rather than other text with the same words,
    // such as a screen title.
    onNode(hasText(label) and hasClickAction()).performClick()
}

/**
 * Opens the sort menu, waits for the option to be composed, then taps it. mode is the option's
 * label after "Sort by ".
 */
fun AppRule.sortBy(mode: String) {
    onNodeWithContentDescription("Sort").performClick()
    waitFor("Sort by $mode")
    onNodeWithText("Sort by $mode").performClick()
}

@RunWith(CynoroTestRunner::class)
class HomeTest {
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = stoppingKoinAfter(compose)

    @Test fun listsTheItemsOfEveryListByDueDateAndOpensOne() {
        compose.signInWithTwoLists()
        compose.openTab("Home")
        compose.waitForOrder("Pay rent", "Buy milk", "Wash car")
        // Each item row names its list followed by " ·", so two rows belong to Chores.
        compose.onAllNodesWithText("Chores ·", substring = true).assertCountEquals(2)
        compose.onNodeWithText("Errands ·", substring = true).assertExists()
        // An item opens in its own view: its title in the top bar and as the heading.
        compose.onNodeWithText("Pay rent").performClick()
        // Two nodes with the title, in the top bar and as the heading, mean the item's own view is
        // open.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pay rent").fetchSemanticsNodes().size == 2 }
        // The Mine filter belongs to Home, so its absence confirms Home was left.
        compose.onNodeWithText("Mine").assertDoesNotExist()
    }

    @Test fun sortsByPriorityAndByUrgency() {
        compose.signInWithTwoLists()
        compose.openTab("Home")
        compose.waitForOrder("Pay rent", "Buy milk", "Wash car")
        compose.sortBy("Priority")
        // HIGH, MEDIUM, LOW.
        compose.waitForOrder("Wash car", "Buy milk", "Pay rent")
        compose.sortBy("Due Date")
        compose.waitForOrder("Pay rent", "Buy milk", "Wash car")
        compose.sortBy("Urgency")
        // At half weight each, Buy milk, due in 2 days, outranks Wash car, which is HIGH but due
        // in 13.
        compose.waitForOrder("Buy milk", "Wash car", "Pay rent")
    }

    @Test fun searchAndMineNarrowTheList() {
        compose.signInWithTwoLists()
        compose.openTab("Home")
        compose.waitFor("Wash car")
        compose.onNodeWithText("Mine").performClick()
        // Mine drops Wash car and Pay rent, which are assigned to no one.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Wash car").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Buy milk").assertExists()
        compose.onNodeWithText("Pay rent").assertDoesNotExist()
        // Tapping Mine again turns the filter off and brings back every item.
        compose.onNodeWithText("Mine").performClick()
        compose.waitFor("Wash car")
        compose.onNodeWithContentDescription("Search").performClick()
        // "RENT" matches "Pay rent", so the search ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("RENT")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Wash car").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Pay rent").assertExists()
        compose.onNodeWithText("Buy milk").assertDoesNotExist()
        // Closing the search drops its query.
        compose.onNodeWithContentDescription("Close search").performClick()
        compose.waitFor("Wash car")
    }
}
