package com.cynoro.client.feature.todoitem

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.KoinStop
import com.cynoro.client.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(CynoroTestRunner::class)
class TodoItemAttachmentsTest {
    @get:Rule(order = 0) val koin = KoinStop()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun addsAnAttachmentAndOpensIt() {
        compose.openSeededItem()
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.waitFor("Add attachments")
        compose.onNodeWithText("Add attachments").performScrollTo().performClick()
        compose.pickFiles("notes.txt")
        // The picked file's delete button appearing shows that the file has joined the form's
        // attachments.
        compose.waitForDescription("Delete notes.txt")
        compose.onNodeWithText("Save").performClick()
        // The form title disappearing is the sign that Save finished and the view screen is back.
        compose.waitGone("Edit TodoItem")
        compose.waitFor("notes.txt", substring = true)
        val app = shadowOf(compose.activity.application)
        // Drains every activity started so far, so the peek below can only see one started by
        // tapping the attachment.
        while (app.nextStartedActivity != null) Unit
        compose.onNodeWithText("notes.txt", substring = true).performScrollTo().performClick()
        compose.waitOffScreen { app.peekNextStartedActivity() != null }
        // Opening an attachment is expected to hand the file on with a view intent.
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)
    }

    @Test fun draftAttachmentsStopAtFiveAndUploadWithTheNewItem() {
        val listId = compose.openNewItemForm()
        compose.onNodeWithText("Title").performTextInput("Scan receipts")
        compose.onNodeWithText("Add attachments").performScrollTo().performClick()
        // Picks six files, r0.txt to r5.txt, in one go; the limit of five keeps r0 to r4 and names
        // r5.txt in the error.
        compose.pickFiles(*Array(6) { "r$it.txt" })
        compose.waitFor("A TodoItem can have at most 5 attachments — r5.txt wasn't added.")
        // With five attachments held, the add button is gone.
        compose.onNodeWithText("Add attachments").assertDoesNotExist()
        compose.onNodeWithText("Save").performClick()
        compose.waitGone("Add subitem")
        // single() requires exactly one item on the server; the names are sorted so the upload
        // order does not matter.
        assertEquals((0..4).map { "r$it.txt" }, serverItems(listId).single().attachments.map { it.fileName }.sorted())
    }

    @Test fun reportsAFileTypeTheServerRefuses() {
        compose.openSeededItem()
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.waitFor("Add attachments")
        compose.onNodeWithText("Add attachments").performScrollTo().performClick()
        compose.pickFiles("setup.exe")
        compose.waitFor("setup.exe isn't a supported file type.")
        // No delete button means the refused file was not kept in the form.
        compose.onNodeWithContentDescription("Delete setup.exe").assertDoesNotExist()
    }
}
