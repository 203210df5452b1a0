package com.cynoro.client.feature.todoitem

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextInput
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.KoinStop
import com.cynoro.client.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(CynoroTestRunner::class)
class TodoItemEditTest {
    @get:Rule(order = 0) val koin = KoinStop()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun createsAnItemWithDueDatePriorityRepeatAndSubitems() {
        val listId = compose.openNewItemForm()
        // Save stays disabled while the title is empty.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Title").performTextInput("Water plants")
        // onNode needs exactly one match, so the repeat switch is the only toggleable node in a
        // fresh form.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("A repeating TodoItem needs a due date.").assertExists()
        // A repeat without a due date keeps Save disabled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Set due date").performScrollTo().performClick()
        // Picks the day label containing " 15, ", so the saved due date falls on day 15, as
        // asserted below.
        compose.onNodeWithText(" 15, ", substring = true).performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("High").performScrollTo().performClick()
        // Each title is typed into the field labelled "Add subitem" and then added with the button
        // that has the same content description.
        listOf("Fill can", "Pour").forEach { title ->
            compose.onNodeWithText("Add subitem").performScrollTo().performTextInput(title)
            compose.onNodeWithContentDescription("Add subitem").performClick()
        }
        compose.onNodeWithText("Save").performClick()
        compose.waitGone("Add subitem")

        val saved = serverItems(listId).single()
        // No interval was chosen, so WEEKS is the unit the form saves for a newly switched-on
        // repeat.
        assertEquals(listOf("Water plants", "15", "HIGH", "WEEKS"), listOf(saved.title, saved.dueDate?.day.toString(), saved.priority?.name, saved.repeat?.intervalUnit?.name))
        assertEquals(listOf("Fill can", "Pour"), serverSubitems(listId, saved.id).map { it.title })
    }

    @Test fun editsTheTitle() {
        val listId = compose.openSeededItem()
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.waitFor("Edit TodoItem")
        compose.onNodeWithText("Title").performTextReplacement("Water the plants")
        compose.onNodeWithText("Save").performClick()
        compose.waitGone("Edit TodoItem")
        assertEquals("Water the plants", serverItems(listId).single().title)
    }

    @Test fun stopsRepeatingWhenRepeatIsSwitchedOff() {
        val listId = compose.openSeededItem()
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.waitFor("Edit TodoItem")
        // The first toggleable node is the repeat switch; the warning text checked next confirms
        // it.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onNodeWithText("Saving stops this TodoItem from repeating.").assertExists()
        compose.onNodeWithText("Save").performClick()
        compose.waitGone("Edit TodoItem")
        val saved = serverItems(listId).single()
        // Switching repeat off clears it on the server and leaves the priority as HIGH.
        assertEquals(listOf(null, "HIGH"), listOf(saved.repeat, saved.priority?.name))
    }

    @Test fun renamesAndDeletesSavedSubitemsInTheForm() {
        val listId = compose.openSeededItem()
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.waitFor("Edit TodoItem")
        compose.onNodeWithText("Fill can").performScrollTo().performTextReplacement("Fill the can")
        // The IME action commits the rename.
        compose.onNodeWithText("Fill the can").performImeAction()
        // Index 1 is the second saved subitem, "Pour".
        compose.onAllNodesWithContentDescription("Delete subitem")[1].performScrollTo().performClick()
        compose.waitGone("Pour")
        // Polls the server until the rename has landed and the deleted subitem is gone.
        compose.waitOffScreen { serverSubitems(listId, serverItems(listId).single().id).map { it.title } == listOf("Fill the can") }
    }
}
