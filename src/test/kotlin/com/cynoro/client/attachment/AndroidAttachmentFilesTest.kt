/*
 * Drives the app's AttachmentFiles and AttachmentRepository from Koin inside a running
 * MainActivity, answering the system pickers through Robolectric shadows. Picked and saved files
 * are cache files shared as content URIs through the app's FileProvider, so the code under test
 * gets the kind of URI a picker returns. Calls that start an activity run on an IO coroutine
 * through offMain while the test thread keeps idling the main looper. answering waits for the
 * activity that call starts and hands its result back. attached() signs in, creates a list and an
 * item, waits for sync, then picks and uploads a file, leaving listId and itemId set for fetch.
 */
package com.cynoro.client.attachment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.NoAppToOpenException
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.signInNewAccount
import com.cynoro.client.stoppingKoinAfter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/** AndroidAttachmentFiles on the running app: the system pickers are answered through Robolectric's activity shadow. */
@RunWith(CynoroTestRunner::class)
class AndroidAttachmentFilesTest {
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = stoppingKoinAfter(compose)

    /** Notifications are allowed up front, so the only activity started for a result is the picker. */
    @Before fun setUp() {
        // Must come before the first contentUri call, so getUriForFile builds its roots from this
        // activity's cache directory.
        forgetFileProviderRoots()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Getters rather than stored values: each access reads GlobalContext anew, so no instance
     * outlives the graph it came from.
     */
    private val koin get() = GlobalContext.get()
    private val files get() = koin.get<AttachmentFiles>()
    private val attachments get() = koin.get<AttachmentRepository>()
    /**
     * Set by attached(). fetch reads both, so it may only run after attached().
     */
    private var listId = ListId("")
    private var itemId = TodoItemId("")

    /** A content URI such as a system picker hands back, served by the app's FileProvider. */
    private fun contentUri(path: String, text: String? = null): Uri {
        // The file must sit inside a root the provider is configured to serve, or getUriForFile
        // throws IllegalArgumentException.
        val file = File(compose.activity.cacheDir, "attachments/$path").apply { parentFile!!.mkdirs() }
        // With null text nothing is written, which leaves a save target for the code under test to
        // fill.
        text?.let(file::writeText)
        return FileProvider.getUriForFile(compose.activity, "com.cynoro.client.fileprovider", file)
    }

    /**
     * Reads through the ContentResolver, so it checks what the provider serves for the URI. The
     * bytes are decoded with the platform default charset.
     */
    private fun read(uri: Uri) = compose.activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }

    /** Runs [block] off the main thread, which stays free for the work it posts there. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> offMain(answer: () -> Unit = {}, block: suspend () -> T): T {
        // runCatching keeps a failure inside the Deferred, so getOrThrow rethrows it on the test
        // thread instead of losing it on IO.
        val call = CoroutineScope(Dispatchers.IO).async { runCatching { block() } }
        answer()
        // Each poll also drains the main looper, where the code under test posts its work. The
        // test fails after 10 s.
        compose.waitUntil(10_000) { call.isCompleted.also { shadowOf(Looper.getMainLooper()).idle() } }
        // getCompleted is legal only on a finished Deferred, which the wait above ensures. It is
        // the reason for the experimental opt-in.
        return call.getCompleted().getOrThrow()
    }

    /** Runs [block]; the activity it starts gets [result] back (null: the user backed out). */
    private fun <T> answering(result: Uri?, block: suspend () -> T): T {
        // Drops starts left from earlier calls, so the next started activity is the one block
        // launches.
        val started = shadowOf(compose.activity.application).apply { clearNextStartedActivities() }
        return offMain({
            // Runs on the test thread while block is under way. It polls until block has started
            // an activity, idling the main looper so that start can happen.
            compose.waitUntil(10_000) { (started.peekNextStartedActivity() != null).also { shadowOf(Looper.getMainLooper()).idle() } }
            val data = result?.let { Intent().setData(it) }
            // A null result becomes RESULT_CANCELED with no data. A URI becomes RESULT_OK with an
            // Intent carrying it.
            shadowOf(compose.activity).receiveResult(started.nextStartedActivity, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }, block)
    }

    /** Signs in with one item and returns an attachment on it, "notes.txt" reading "hello". */
    private fun attached(): Attachment {
        signInNewAccount()
        runBlocking {
            koin.get<ListRepository>().createList("Docs", "📁").getOrThrow()
            listId = koin.get<ListRepository>().observeLists().first { it.isNotEmpty() }.single().id
            itemId = koin.get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("Read")).getOrThrow()
            koin.get<ChangeSync>().observePendingCount().first { it == 0 } // the server has the item
        }
        // single() asserts that exactly one file came back for the one URI answered.
        val picked = answering(contentUri("picked/notes.txt", "hello")) { files.pick() }.single()
        return runBlocking {
            attachments.upload(listId, itemId, picked).getOrThrow()
            // The attachment is read back from the observed list rather than taken from the upload
            // result, which also shows it was stored.
            attachments.observeAttachments(itemId).first { it.isNotEmpty() }.single()
        }
    }

    private suspend fun fetch(attachment: Attachment) = attachments.fetchContent(listId, itemId, attachment.id).getOrThrow()

    @Test fun aPickedFileIsUploadedAndListed() {
        val listed = attached()
        assertEquals("notes.txt" to "text/plain", listed.fileName to listed.contentType)
        assertEquals("hello", runBlocking { String(fetch(listed)) })
    }

    @Test fun openingStartsViewOnAContentUriWithItsType() {
        val attachment = attached()
        // open runs off main because it may suspend on the fetch lambda, which supplies the bytes
        // to share.
        offMain { files.open(attachment) { fetch(attachment) } }
        val view = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "text/plain", view.action to view.type)
        assertEquals("content", view.data!!.scheme)
        // A read grant on a content URI lets the viewing app read the file without storage access
        // of its own.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("hello", read(view.data!!))

        // Nothing on the device shows the type: the caller is told so.
        shadowOf(compose.activity.application).checkActivities(true)
        // With checkActivities on, starting an activity nothing resolves throws. The test expects
        // open to surface this as NoAppToOpenException.
        val failure = runCatching { offMain { files.open(attachment) { fetch(attachment) } } }
        assertTrue(failure.exceptionOrNull() is NoAppToOpenException)
    }

    @Test fun savingWritesItsBytesAndBackingOutFetchesNothing() {
        val attachment = attached()
        val target = contentUri("saved/copy.txt")
        assertTrue(answering(target) { files.saveToDevice(attachment) { fetch(attachment) } })
        assertEquals("hello", read(target))

        // Records whether the fetch lambda ran. Backing out of the picker must return false before
        // any fetch happens.
        var fetched = false
        assertFalse(answering(null) { files.saveToDevice(attachment) { fetched = true; fetch(attachment) } })
        assertFalse(fetched)
    }
}

/** FileProvider keeps each authority's roots for the process's life: forget those of an earlier test's app. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
