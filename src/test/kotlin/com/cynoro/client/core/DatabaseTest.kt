/*
 * Checks the generated queries of the CynoroDatabase that the Koin graph provides. Rows go into
 * lists and memberships and are read back through the per-user join. A listener confirms that
 * writes to either table re-run the join. Subitems, invitations, settings upserts and
 * clearAllTables are then checked on the same database.
 */
package com.cynoro.client.core

import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.database.SelectListsForUser
import com.cynoro.client.core.database.clearAllTables
import com.cynoro.client.core.model.Role
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import kotlin.time.Instant

/** The app's database (its own factory, Android's SQLite driver), as the app's Koin graph builds it. */
@RunWith(CynoroTestRunner::class)
class DatabaseTest {
    /**
     * The graph the test found running is stopped afterwards, so the next test gets a new one.
     */
    @After fun stop() = stopKoin()

    @Test fun writesReadsBackAndClears() {
        val db = GlobalContext.get().get<CynoroDatabase>()
        // One fixed instant serves every row, so whole rows can be compared with equals.
        val at = Instant.parse("2026-03-04T05:06:07.089Z")
        db.listsQueries.insertOrReplace("home", "Home", "🏠", at)
        db.listsQueries.insertOrReplace("work", "Work", "💼", at)
        // The fifth argument orders a user's lists: "a" sorts before "b", so work comes before
        // home for me. m3 belongs to another user and must not appear.
        db.membershipsQueries.insertOrReplace("m1", "me", "home", Role.EDITOR, "b", at)
        db.membershipsQueries.insertOrReplace("m2", "me", "work", Role.ADMIN, "a", at)
        db.membershipsQueries.insertOrReplace("m3", "other", "home", Role.ADMIN, "a", at)
        val myLists = db.membershipsQueries.selectListsForUser("me")
        var changes = 0
        // Counts invalidation notifications for this query.
        myLists.addListener { changes++ }
        // The joined rows follow the user's own order, and a write to either table re-runs the query.
        assertEquals(
            listOf(SelectListsForUser("work", "Work", "💼", Role.ADMIN, "a", at), SelectListsForUser("home", "Home", "🏠", Role.EDITOR, "b", at)),
            myLists.executeAsList(),
        )
        db.listsQueries.insertOrReplace("home", "House", "🏠", at)
        // One write to lists and one to memberships give two notifications. Home, now named House
        // with order "c", still sorts after work's "a".
        db.membershipsQueries.insertOrReplace("m1", "me", "home", Role.EDITOR, "c", at)
        assertEquals(2, changes)
        assertEquals(listOf("Work", "House"), myLists.executeAsList().map { it.name })

        db.subitemsQueries.insertOrReplace("s2", "item", "Second", false, "b", at, at)
        db.subitemsQueries.insertOrReplace("s1", "item", "First", false, "a", at, at)
        db.subitemsQueries.insertOrReplace("s3", "other-item", "Elsewhere", false, "a", at, at)
        db.subitemsQueries.updateDone(true, "s1")
        // Rows come back in order-key order rather than insert order: s1 ("a") before s2 ("b"). s3
        // belongs to another item and is excluded.
        assertEquals(listOf("First" to true, "Second" to false), db.subitemsQueries.selectForTodoItem("item").executeAsList().map { it.title to it.done })

        val invite = InvitationEntity("i1", "work", "Work", "💼", "me@example.com", Role.EDITOR, null, at)
        db.invitationsQueries.insert(invite.id, invite.listId, invite.listName, invite.listEmojiIcon, invite.email, invite.role, null, at)
        // The row read back equals the data class, so every column, including the null one, maps
        // back.
        assertEquals(listOf(invite), db.invitationsQueries.selectAll().executeAsList())

        db.settingsQueries.upsert("theme", "dark")
        db.settingsQueries.upsert("theme", "light")
        // Upserting an existing key replaces its value rather than adding a second row.
        assertEquals(listOf("light"), db.settingsQueries.selectByKey("theme").executeAsList())

        db.clearAllTables()
        assertTrue(myLists.executeAsList().isEmpty())
        assertTrue(db.subitemsQueries.selectForTodoItem("item").executeAsList().isEmpty())
        assertTrue(db.invitationsQueries.selectAll().executeAsList().isEmpty())
        assertTrue(db.settingsQueries.selectAll().executeAsList().isEmpty())
        // The other user's memberships are gone as well, so clearing is not limited to the
        // signed-in user's rows.
        assertTrue(db.membershipsQueries.selectListsForUser("other").executeAsList().isEmpty())
    }
}
