package com.cynoro.client.feature.todoitem

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.signInNewAccount
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import java.io.File
import org.junit.Assert.assertEquals
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/**
 * Any compose rule over a ComponentActivity, so every test class can use these helpers.
 */
typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * Exact text match unless substring is set. Passes once at least one node matches.
 */
fun AppRule.waitFor(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

fun AppRule.waitForDescription(description: String) = waitUntil(10_000) {
    onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
}

fun AppRule.waitGone(text: String) = waitUntil(10_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
}

/** Waits for what no screen shows (server state, started activities), running the main thread meanwhile. */
fun AppRule.waitOffScreen(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Signs in a new account and makes a list "Chores" through the app's ListRepository; returns its id. */
fun AppRule.signInWithList(): ListId {
    signInNewAccount()
    // Waits for the account's empty state, so the list made below is the only one.
    waitFor("No Lists yet", substring = true)
    val lists = GlobalContext.get().get<ListRepository>()
    return runBlocking {
        lists.createList("Chores", "🧹").getOrThrow()
        // The account had no lists, so the first non-empty emission holds just "Chores".
        lists.observeLists().first { it.isNotEmpty() }.single().id
    }.also { waitFor("Chores", substring = true) }
}

/** A list, and the item form opened from its add button; returns the list's id. */
fun AppRule.openNewItemForm(): ListId = signInWithList().also {
    // The row shows more than the name, such as the emoji, so a substring match is needed.
    onNodeWithText("Chores", substring = true).performClick()
    waitForDescription("New TodoItem")
    onNodeWithContentDescription("New TodoItem").performClick()
    // This label is only on the item form, so it shows the form is open.
    waitFor("Add attachments")
}

/** A list with one item as the edit form would save it, opened from the list detail's row. */
fun AppRule.openSeededItem(): ListId {
    val listId = signInWithList()
    runBlocking {
        // Made through the repository rather than the form. An interval count of 2 is what the
        // view shows as "every 2 weeks".
        GlobalContext.get().get<TodoItemRepository>().createTodoItem(
            listId,
            TodoItemDraft(
                title = "Water plants",
                description = "Use **rain** water",
                dueDate = LocalDate(2026, 12, 1),
                priority = Priority.HIGH,
                repeat = Repeat(intervalCount = 2),
            ),
            listOf("Fill can", "Pour"),
        ).getOrThrow()
    }
    onNodeWithText("Chores", substring = true).performClick()
    waitFor("Water plants", substring = true)
    onNodeWithText("Water plants", substring = true).performClick()
    // Subitems show only on the item's own screen, so this waits for that screen.
    waitFor("Fill can")
    return listId
}

/** The list's items as the server holds them, read through the app's network code. */
fun serverItems(listId: ListId) = runBlocking { GlobalContext.get().get<TodoItemNetworkDataSource>().getTodoItems(listId.value) }

fun serverSubitems(listId: ListId, todoItemId: String) =
    runBlocking { GlobalContext.get().get<SubitemNetworkDataSource>().getSubitems(listId.value, todoItemId) }

/**
 * Answers the system picker that the app started last (open-document, photo picker, create-document) with
 * these files, put in [dir]: a path is copied in, a bare name is made as a small text file. Returns the picker's intent.
 */
fun AppRule.pick(vararg files: String, dir: File = activity.cacheDir): Intent {
    // Robolectric's shadow of the activity, which records the intents it started for a result.
    val activity = shadowOf(activity)
    var picker: Intent? = null
    waitOffScreen {
        // Each read takes the intent off the queue. The elvis keeps a picker found on an earlier
        // poll when a later poll finds none.
        picker = generateSequence { activity.nextStartedActivityForResult?.intent }
            .lastOrNull { it.action in listOf(Intent.ACTION_OPEN_DOCUMENT, MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_CREATE_DOCUMENT) } ?: picker
        picker != null
    }
    dir.mkdirs()
    val uris = files.map { name ->
        val source = File(name)
        val file = File(dir, source.name)
        // A name that is also an existing file is copied. Otherwise a file holding "content of
        // <name>" is written. A second file of the same name replaces the first.
        if (source.isFile) source.copyTo(file, overwrite = true) else file.writeText("content of $name")
        Uri.fromFile(file)
    }
    // The first file is both the data and the clip's first item, and the rest follow as extra
    // items. An empty files list throws here.
    val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    // The wait above ends only once a picker is found, so picker is set here.
    return picker!!.also { activity.receiveResult(it, Activity.RESULT_OK, Intent().setData(uris.first()).apply { clipData = clip }) }
}

/** Answers the system document picker that the app started with files of these names. */
fun AppRule.pickFiles(vararg names: String) = assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(*names).action)
