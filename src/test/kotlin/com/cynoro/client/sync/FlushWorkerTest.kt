/*
 * Takes an item created while the server is down through the app's hand-off to WorkManager, and
 * then runs the queued work with WorkManager's test driver. The test WorkManager is set up before
 * each test. After each test the app is stopped first and the work database is closed second.
 * Success means the worker finishes as SUCCEEDED, the pending change count drops to zero, and the
 * server returns the item.
 */
package com.cynoro.client.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.signInNewAccount
import com.cynoro.client.stopApp
import com.cynoro.stubs.TestServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

/** The queue flush as WorkManager runs it (its test driver standing in for the OS), from the app's start. */
@RunWith(CynoroTestRunner::class)
class FlushWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Getters, so each use reads the Koin context and WorkManager that are current at that moment.
     */
    private val koin get() = GlobalContext.get()
    private val workManager get() = WorkManager.getInstance(app)

    @Before fun testWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    /**
     * Stops the app before closing the work database and clearing WorkManager's delegate, so
     * nothing keeps using them.
     */
    @After fun stop() {
        stopApp()
        WorkManagerTestInitHelper.closeWorkDatabase()
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Polls every 20 ms for up to 10 s and returns the first non-null value; past the deadline,
     * check throws IllegalStateException("timed out").
     */
    private fun <T : Any> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test fun aChangeMadeOfflineIsFlushedWhenTheWorkerRuns() {
        signInNewAccount()
        val listId = runBlocking {
            koin.get<ListRepository>().createList("Groceries", "🛒").getOrThrow()
            koin.get<ListRepository>().observeLists().first { it.isNotEmpty() }.single().id
        }
        // Offline: the server is down while the item is made, so the app's own flush fails and hands over to WorkManager.
        TestServer.server.stop()
        val work = try {
            val id = runBlocking { koin.get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("Milk")).getOrThrow() }
            // Waits until exactly one work entry exists under the unique name
            // "flush-change-queue"; the pair keeps the item id for the server check.
            id to await { workManager.getWorkInfosForUniqueWork("flush-change-queue").get().singleOrNull() }
        } finally {
            TestServer.server.start()
        }
        // The work is queued, not yet run, until the driver releases it.
        assertEquals(WorkInfo.State.ENQUEUED, work.second.state)

        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            // Marks the constraints and the initial delay as met, so the worker runs now.
            setAllConstraintsMet(work.second.id)
            setInitialDelayMet(work.second.id)
        }
        // takeIf keeps polling until the work reaches a finished state, which must be SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, await { workManager.getWorkInfoById(work.second.id).get()?.state?.takeIf { it.isFinished } })
        runBlocking {
            assertEquals(0, koin.get<ChangeSync>().observePendingCount().first())
            // The item is read back from the server under the id the repository returned.
            assertEquals("Milk", koin.get<TodoItemNetworkDataSource>().getTodoItem(listId.value, work.first.value).title)
        }
    }
}
