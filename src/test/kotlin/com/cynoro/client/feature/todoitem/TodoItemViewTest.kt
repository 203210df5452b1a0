package com.cynoro.client.feature.todoitem

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.KoinStop
import com.cynoro.client.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(CynoroTestRunner::class)
class TodoItemViewTest {
    @get:Rule(order = 0) val koin = KoinStop()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun showsTheFieldsAndTheMarkdownDescription() {
        compose.openSeededItem()
        compose.onNodeWithText("2026-12-01 · High").assertExists()
        compose.onNodeWithText("Repeats every 2 weeks · fixed").assertExists()
        // The markdown is rendered, which can come a moment after the rest of the view: the asterisks are gone.
        compose.waitFor("Use rain water", substring = true)
        compose.onNodeWithText("Pour").assertExists()
    }

    @Test fun ticksASubitem() {
        val listId = compose.openSeededItem()
        // The first toggleable node is the first subitem's checkbox, so the server should report
        // [true, false].
        val box = compose.onAllNodes(isToggleable())[0]
        box.assertIsOff().performClick()
        compose.waitOffScreen { serverSubitems(listId, serverItems(listId).single().id).map { it.done } == listOf(true, false) }
        // The box stays ticked after the server write.
        box.assertIsOn()
    }

    @Test fun deletesTheItem() {
        val listId = compose.openSeededItem()
        compose.onNodeWithContentDescription("Delete").performClick()
        // Tapping the icon only opens a confirmation; the dialog's button carries the text
        // "Delete".
        compose.waitFor("It will be gone for good, and it stops repeating.")
        compose.onNodeWithText("Delete").performClick()
        // Returning to the list named Chores and losing the item's subitems show that the view
        // closed.
        compose.waitFor("Chores", substring = true)
        compose.waitGone("Fill can")
        // The item must also disappear on the server.
        compose.waitOffScreen { serverItems(listId).isEmpty() }
    }
}
