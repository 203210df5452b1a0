package com.cynoro.client.core

import com.cynoro.client.BuildConfig
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.sync.Change
import com.cynoro.client.core.data.sync.ChangeQueue
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.data.sync.TodoItemField
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.signInNewAccount
import com.cynoro.client.stopApp
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI

/**
 * The change queue through the app's repositories. Going offline is a restart of the app's Koin graph against
 * another address ([restartApp]); the shared stand-in keeps running.
 */
@RunWith(CynoroTestRunner::class)
class SyncTest {
    private val koin get() = GlobalContext.get()
    private val items get() = koin.get<TodoItemRepository>()
    private val queue get() = koin.get<ChangeQueue>()
    /**
     * Offline servers are made on the same host, so only the port changes between restarts.
     */
    private val host = URI(BuildConfig.API_BASE_URL).host

    @After fun stop() = stopApp()

    /**
     * Tokens carry over a restart, so the session reaches LoggedIn by itself. This only waits up
     * to 10 s for that.
     */
    private fun awaitLoggedIn() =
        runBlocking { withTimeout(10_000) { koin.get<SessionManager>().state.first { it is SessionState.LoggedIn } } }

    private fun restartAgainst(url: String) {
        restartApp(url)
        awaitLoggedIn()
    }

    @Before fun start() = restartApp()

    /**
     * The new account has no lists, so the first non-empty emission holds exactly the one created
     * here.
     */
    private fun newList(): ListId = runBlocking {
        awaitLoggedIn()
        koin.get<ListRepository>().createList("Groceries", "🛒").getOrThrow()
        withTimeout(10_000) { koin.get<ListRepository>().observeLists().first { it.isNotEmpty() } }.single().id
    }

    /** Another server on this host that answers every request with [handler]; the caller stops it. */
    private fun serverAnswering(handler: HttpHandler): HttpServer =
        HttpServer.create(InetSocketAddress(host, 0), 0).apply { createContext("/", handler); start() }

    /**
     * Returns null once the row is gone, which the refusal test relies on.
     */
    private fun cached(id: String) = koin.get<CynoroDatabase>().todoItemsQueries.selectById(id).executeAsOneOrNull()

    @Test fun anItemMadeOfflineIsQueuedThenSentAndEchoed() {
        signInNewAccount()
        val listId = newList()
        // Binds a free port and closes it at once, so the restarted graph points at an address
        // where nothing listens.
        restartAgainst("http://$host:" + ServerSocket(0).use { it.localPort })
        // The create succeeds locally even though no server is reachable.
        val id = runBlocking { items.createTodoItem(listId, TodoItemDraft("Milk")).getOrThrow().value }
        runBlocking {
            assertTrue(koin.get<ChangeSync>().flush().isFailure)
            // The failed flush leaves the item's change in the queue.
            assertEquals(listOf(id), queue.all().map { it.change.todoItemId })
        }
        assertEquals("Milk", cached(id)?.title)

        restartAgainst(BuildConfig.API_BASE_URL)
        runBlocking {
            koin.get<ChangeSync>().flush().getOrThrow()
            // Back on the configured server, the same queued change goes through and the queue
            // empties.
            assertEquals(emptyList<Any>(), queue.all())
            val onServer = koin.get<TodoItemNetworkDataSource>().getTodoItem(listId.value, id)
            assertEquals("Milk", onServer.title)
            // The cached row carries the server's createdAt, so the server's answer was written
            // back to the cache.
            assertEquals(onServer.createdAt, cached(id)?.createdAt)
        }
    }

    @Test fun queuedChangesCoalesceBeforeTheyAreSent() {
        signInNewAccount()
        val listId = newList()
        restartAgainst("http://$host:" + ServerSocket(0).use { it.localPort })
        runBlocking {
            val dropped = items.createTodoItem(listId, TodoItemDraft("Tea")).getOrThrow()
            val kept = items.createTodoItem(listId, TodoItemDraft("Cake")).getOrThrow()
            items.updateTodoItem(listId, kept, TodoItemDraft("Pie")).getOrThrow()
            items.updateTodoItem(listId, kept, TodoItemDraft("Tart")).getOrThrow()
            // Deleting an item the server never saw cancels its queued create; a later edit replaces an earlier one.
            items.deleteTodoItem(listId, dropped).getOrThrow()
            assertTrue(koin.get<ChangeSync>().flush().isFailure)
            // Three calls on kept leave two entries: the create keeps its first title, Cake, and
            // the two edits collapse into one Set carrying Tart.
            assertEquals(
                listOf(Change.CreateTodoItem(listId.value, kept.value, "Cake"), Change.SetTodoItem(listId.value, kept.value, TodoItemField.Title("Tart"))),
                queue.all().map { it.change },
            )
        }

        restartAgainst(BuildConfig.API_BASE_URL)
        runBlocking {
            koin.get<ChangeSync>().flush().getOrThrow()
            // Only Tart reaches the server, and Tea never does.
            assertEquals(listOf("Tart"), koin.get<TodoItemNetworkDataSource>().getTodoItems(listId.value).map { it.title })
        }
    }

    @Test fun aChangeTheServerLeavesUnansweredStillLeavesTheQueue() {
        signInNewAccount()
        val listId = newList()
        val terse = serverAnswering {
            // Every request gets 200 with an empty results array: the batch is accepted, but no
            // result names the item.
            val body = """{"results":[]}""".toByteArray()
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        try {
            restartAgainst("http://$host:${terse.address.port}")
            runBlocking {
                items.createTodoItem(listId, TodoItemDraft("Jam")).getOrThrow()
                // The timeout fails the test if the flush never returns.
                withTimeout(10_000) { koin.get<ChangeSync>().flush().getOrThrow() }
                assertEquals(emptyList<Any>(), queue.all())
            }
        } finally {
            // stop(0) returns without waiting for open exchanges, and the finally block runs even
            // when an assertion fails.
            terse.stop(0)
        }
    }

    @Test fun aPermanentRefusalIsDroppedAndReportedATransientOneStaysQueued() {
        signInNewAccount()
        val listId = newList()
        // A 503 with length -1 has no body. The flush fails and the change stays queued, as the
        // assertions below check.
        val busy = serverAnswering { it.sendResponseHeaders(503, -1); it.close() }
        val kept = try {
            restartAgainst("http://$host:${busy.address.port}")
            runBlocking {
                val id = items.createTodoItem(listId, TodoItemDraft("Bread")).getOrThrow().value
                assertTrue(koin.get<ChangeSync>().flush().isFailure)
                assertEquals(listOf(id), queue.all().map { it.change.todoItemId })
                id
            }
        } finally {
            busy.stop(0)
        }

        restartAgainst(BuildConfig.API_BASE_URL)
        runBlocking {
            // UNDISPATCHED starts collecting before the create below, so the refusal its sync
            // reports is not missed.
            val refusals = async(start = CoroutineStart.UNDISPATCHED) { koin.get<ChangeSync>().refusals.first() }
            // The server refuses an assignee who is not on the list (400).
            val refused = items.createTodoItem(listId, TodoItemDraft("Eggs", assigneeId = UserId("stranger"))).getOrThrow().value
            // refusals emits a count, and exactly one change was refused here.
            assertEquals(1, withTimeout(10_000) { refusals.await() })
            // The refused item is removed from the local cache too.
            assertNull(cached(refused))
            // Bread, queued while the server answered 503, is still queued. Only the refused Eggs
            // change left the queue.
            assertEquals(listOf(kept), queue.all().map { it.change.todoItemId })
        }
    }
}
