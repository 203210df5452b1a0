/*
 * Tests one list's screen under Robolectric: completing with undo, the archive and its paging,
 * re-sorting, members and roles, renaming and deleting. OtherUser sets up server state over HTTP
 * outside the app, then the app signs in. Assertions read the UI, the app's Koin repositories or
 * the server through OtherUser.call. The Config pins the screen to 360 by 800 dp, so positions and
 * scrolling come out the same on each run.
 */
package com.cynoro.client.feature.listdetail

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.OtherUser
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.newVerifiedAccount
import com.cynoro.client.signIn
import com.cynoro.client.stoppingKoinAfter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(CynoroTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ListDetailTest {
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = stoppingKoinAfter(compose)

    /**
     * Looks up a dependency from the Koin container the running app uses.
     */
    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /**
     * Waits until exactly count nodes carry this text. A count of 0 waits for the text to
     * disappear.
     */
    private fun waitFor(text: String, count: Int = 1, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /**
     * fetchSemanticsNode fails unless exactly one node matches, so the text must be unique on
     * screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * Signs in an account whose list "Chores" holds [items] (title to priority) and, as an editor,
     * [member], and opens it.
     */
    private fun openList(vararg items: Pair<String, Priority?>, member: OtherUser? = null): ListId {
        // The account is built over HTTP first and only then signed into the app, so the list and
        // its items already exist on the server.
        val me = OtherUser("Me")
        val listId = me.createList("Chores")
        items.forEach { (title, priority) ->
            me.call("POST", "lists/$listId/todo-items", """{"id":"${UUID.randomUUID()}","title":"$title","priority":${priority?.let { "\"$it\"" }}}""")
        }
        // The member is invited and accepts, so the list has two members.
        member?.let { me.invite(listId, it.email); it.acceptInvites() }
        signIn(me.email)
        waitFor("Chores")
        compose.onNodeWithText("Chores").performClick()
        // Waits for the last item's row, or for the empty-state text when no items were given.
        waitFor(items.lastOrNull()?.first ?: "Nothing to do — tap + to add a TodoItem.")
        return ListId(listId)
    }

    /**
     * Taps the checkbox of the row with this title.
     */
    private fun check(title: String) = compose.onNodeWithContentDescription("Complete $title").performClick()

    private fun menu(action: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(action).performClick()
    }

    @Test fun completesAnItemAndUndoesIt() {
        // Completing hides the row and offers Undo; undoing brings the row back.
        openList("A" to null, "B" to null, "C" to null)
        check("A")
        waitFor("A", count = 0)
        waitFor("Undo")
        compose.onNodeWithText("Undo").performClick()
        waitFor("A")
    }

    @Test fun completedItemIsFoundInTheArchive() {
        val listId = openList("A" to null, "B" to null, "C" to null)
        check("A")
        // Polls the first archive page through the app's repository for up to 20 seconds, so the
        // archive is opened only after the server holds A.
        compose.waitUntil(20_000) {
            runBlocking { get<ArchiveRepository>().loadPage(listId, null) }.getOrNull()?.items?.any { it.title == "A" } == true
        }
        compose.onNodeWithText("Show archive").performClick()
        waitFor("A")
        // It opens read-only: the completion shows, Edit doesn't.
        compose.onNodeWithText("A").performClick()
        // A "Completed" label shows the item as done. The missing Edit button shows it opens
        // read-only.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Completed", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Edit").assertDoesNotExist()
    }

    @Test fun resortsByPriority() {
        // Created order is A, B, C; by priority it becomes C (HIGH), A (LOW), B (none).
        openList("A" to Priority.LOW, "B" to null, "C" to Priority.HIGH)
        // The app stamps its writes with the server's time as the Date header tells it, up to a second
        // behind: a second after the items' creation, the undo's writes can't count as older and be dropped.
        Thread.sleep(1_000)
        compose.onNodeWithContentDescription("Sort").performClick()
        compose.onNodeWithText("Sort by priority").performClick()
        waitFor("Sorted by priority")
        // The wait for idle inside the condition lets the main thread apply the new order before
        // positions are read.
        compose.waitUntil(10_000) { compose.waitForIdle(); top("C") < top("A") && top("A") < top("B") }
        compose.onNodeWithText("Undo").performClick()
        // Undo restores the created order.
        compose.waitUntil(10_000) { compose.waitForIdle(); top("A") < top("B") && top("B") < top("C") }
    }

    @Test fun theLastAdminCanNeitherLeaveNorStepDown() {
        // The member joins as an Editor, so the signed-in account is the only Admin.
        openList(member = OtherUser())
        menu("Leave List")
        compose.onNodeWithText("Leave").performClick()
        waitFor("You're the last Admin — make someone else an Admin before leaving.")
        compose.onNodeWithContentDescription("Members").performClick()
        waitFor("Editor", count = 2)
        // The first Admin label is the signed-in account's role. Choosing Editor from its popup
        // tries to step down.
        compose.onAllNodesWithText("Admin")[0].performClick()
        compose.onNode(hasText("Editor") and hasAnyAncestor(isPopup())).performClick()
        waitFor("A List needs at least one Admin — promote someone else first.")
    }

    @Test fun aListDeletedElsewhereClosesWithANotice() {
        val owner = OtherUser()
        val me = OtherUser("Me")
        val listId = owner.createList("Chores")
        owner.invite(listId, me.email)
        me.acceptInvites()
        signIn(me.email)
        waitFor("Chores")
        // The list is deleted on the server while the app still shows it, so the notice comes when
        // the app opens the list.
        owner.call("DELETE", "lists/$listId")
        compose.onNodeWithText("Chores").performClick()
        waitFor("That List no longer exists.")
        waitFor("Chores", count = 0)
    }

    @Test fun renamesTheList() {
        openList()
        menu("Edit List")
        compose.onNode(hasSetTextAction()).performTextReplacement("Errands")
        compose.onNodeWithText("Save").performClick()
        waitFor("📋 Errands")
        // single() also checks that renaming left exactly one list.
        assertEquals("Errands", runBlocking { get<ListRepository>().observeLists().first().single().name })
    }

    @Test fun invitesASecondAccount() {
        val other = OtherUser()
        openList()
        compose.onNodeWithContentDescription("Members").performClick()
        compose.onNodeWithText("Email address").performTextInput(other.email)
        compose.onNodeWithText("Invite").performClick()
        // The invitation is what that account's Lists tab shows.
        compose.waitUntil(10_000) { other.call("GET", "me/invites").contains("\"listName\":\"Chores\"") }
        compose.onNodeWithText("Email address").performTextInput(other.email)
        compose.onNodeWithText("Invite").performClick()
        waitFor("That address has already been invited.")
    }

    @Test fun changesAMembersRoleAndRemovesThem() {
        val other = OtherUser()
        openList(member = other)
        compose.onNodeWithContentDescription("Members").performClick()
        waitFor(other.email)
        // Only the member holds Editor, so the first Editor label is theirs.
        compose.onAllNodesWithText("Editor")[0].performClick()
        compose.onNode(hasText("Admin") and hasAnyAncestor(isPopup())).performClick()
        // The promotion shows in the member's own view of their lists.
        compose.waitUntil(10_000) { other.call("GET", "lists").contains("\"role\":\"ADMIN\"") }
        compose.onAllNodesWithText("Remove")[1].performClick()
        // The confirming Remove is the one inside the dialog.
        compose.onNode(hasText("Remove") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor(other.email, count = 0)
        // After removal the member belongs to no list, so the server returns an empty array.
        assertEquals("[]", other.call("GET", "lists"))
    }

    @Test fun deletesTheList() {
        openList()
        menu("Delete List")
        compose.onNodeWithText("Delete").performClick()
        waitFor("No Lists yet — tap + to create one.")
        // Deleting the only list empties the repository as well as the screen.
        assertTrue(runBlocking { get<ListRepository>().observeLists().first() }.isEmpty())
    }

    @Test fun loadMoreFetchesTheNextArchivePage() {
        val other = OtherUser()
        val list = other.createList("Done")
        // 21 archived items are one more than a page of 20, so exactly one item falls onto page 2.
        repeat(21) { n ->
            val id = UUID.randomUUID()
            other.call("POST", "lists/$list/todo-items", """{"id":"$id","title":"Done $n"}""")
            other.call("POST", "lists/$list/todo-items/$id/archive", """{"completedOn":"2025-01-01"}""")
        }
        // The invited account is created apart from the list owner, so the list reaches it only
        // through an invitation.
        val me = newVerifiedAccount()
        other.invite(list, me)
        signIn(me)
        waitFor("Accept")
        compose.onNodeWithText("Accept").performClick()
        waitFor("Done")
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Show archive").performClick()
        // The only scrollable node, which holds the archive rows.
        val column = compose.onNode(hasScrollAction())
        column.performScrollToNode(hasText("Load more"))
        compose.onNodeWithText("Load more").performClick()
        // The archive is newest first, 20 a page: the first item archived is on page 2 alone.
        compose.waitUntil(10_000) { runCatching { column.performScrollToNode(hasText("Done 0")) }.isSuccess }
        // That was the last page.
        assertTrue(runCatching { column.performScrollToNode(hasText("Load more")) }.isFailure)
    }
}
