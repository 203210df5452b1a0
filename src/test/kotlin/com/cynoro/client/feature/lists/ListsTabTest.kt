/*
 * Tests the Lists tab under Robolectric: creating lists, reordering them by drag, and answering
 * invitations. Accounts, lists and invitations are set up over HTTP through OtherUser or
 * newVerifiedAccount before the app signs in. Results are checked by on-screen position, by exact
 * node counts, and by what the app's ListRepository holds. The fixed 360 by 800 dp screen keeps
 * the drag distance and positions the same on each run.
 */
package com.cynoro.client.feature.lists

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.OtherUser
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.dragBy
import com.cynoro.client.newVerifiedAccount
import com.cynoro.client.signIn
import com.cynoro.client.signInNewAccount
import com.cynoro.client.stoppingKoinAfter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config

@RunWith(CynoroTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ListsTabTest {
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = stoppingKoinAfter(compose)

    /**
     * Waits until exactly count nodes show this text. A count of 0 waits for the text to
     * disappear.
     */
    private fun waitFor(text: String, count: Int = 1) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * Taps the button inside the invitation card whose child shows "📋 " and the list's name, so
     * cards with identical buttons are told apart.
     */
    private fun answer(button: String, list: String) =
        compose.onNode(hasText(button) and hasAnyAncestor(hasAnyChild(hasText("📋 $list")))).performClick()

    /**
     * Checks that Create is disabled while the name is empty, fills the name, submits, then waits
     * for the "New List" dialog to close and the list to appear.
     */
    private fun createList(name: String) {
        compose.onNodeWithContentDescription("Create List").performClick()
        compose.onNodeWithText("Create").assertIsNotEnabled()
        compose.onNodeWithText("Name").performTextInput(name)
        compose.onNodeWithText("Create").performClick()
        waitFor("New List", count = 0)
        waitFor(name)
    }

    @Test fun createsTwoLists() {
        signInNewAccount()
        waitFor("No Lists yet — tap + to create one.")
        createList("Groceries")
        createList("Chores")
        // Lists show in the order they were created.
        assertTrue(top("Groceries") < top("Chores"))
    }

    @Test fun dragsTheSecondListAboveTheFirstAndKeepsTheOrder() {
        // Both lists exist on the server before the app signs in.
        val me = OtherUser("Me").apply { createList("First"); createList("Second") }
        signIn(me.email)
        waitFor("Second")
        val lists = GlobalContext.get().get<ListRepository>()
        // Drags the second row's handle 300 px up, above the first. The unmerged tree is searched
        // so the handles are found.
        compose.onAllNodesWithContentDescription("Drag to reorder", useUnmergedTree = true)[1].dragBy(-300f)
        // The reorder's answer is handled on the main thread, which only a wait for idle lets run.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            // The repository's order, not only the screen's, must show the move.
            runBlocking { lists.observeLists().first().map { it.name } } == listOf("Second", "First")
        }
        // Reloads from the server and recomposes, so the order that stays on screen is the one the
        // server kept.
        runBlocking { lists.refresh().getOrThrow() }
        compose.waitForIdle()
        assertTrue(top("Second") < top("First"))
    }

    @Test fun acceptsOneInvitationAndDeclinesAnother() {
        val me = newVerifiedAccount("Me")
        val other = OtherUser()
        other.invite(other.createList("Trip"), me)
        other.invite(other.createList("Work"), me)
        signIn(me)
        // Both invitations show before either is answered.
        waitFor("Accept", count = 2)
        answer("Accept", "Trip")
        waitFor("Trip")
        answer("Decline", "Work")
        // The Invitations heading disappears once none are left.
        waitFor("Invitations", count = 0)
        // Only the accepted list joins the account; the declined one does not.
        assertEquals(listOf("Trip"), runBlocking { GlobalContext.get().get<ListRepository>().observeLists().first().map { it.name } })
    }

    @Test fun answeringAWithdrawnInvitationSaysSo() {
        val me = newVerifiedAccount("Me")
        val other = OtherUser()
        val list = other.createList("Trip")
        other.invite(list, me)
        signIn(me)
        waitFor("Accept")
        // The owner reads the single invitation's id and withdraws it while the app still shows
        // it, so Accept runs against a withdrawn invitation.
        val invite = Json.parseToJsonElement(other.call("GET", "lists/$list/invites")).jsonArray.single()
        other.call("DELETE", "lists/$list/invites/${invite.jsonObject.getValue("id").jsonPrimitive.content}")
        compose.onNodeWithText("Accept").performClick()
        waitFor("That invitation was withdrawn or has expired.")
        waitFor("Invitations", count = 0)
    }
}
