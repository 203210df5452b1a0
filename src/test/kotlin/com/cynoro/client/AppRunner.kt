package com.cynoro.client

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's launcher (README): Robolectric hosts the app as a launcher would start it,
 * CynoroApplication from the manifest, then MainActivity, against the stand-in server. It prints
 * what the screen shows, saves target/screen.png, then reads steps from standard input:
 * `tap <text or icon description>`, `type <field label>=<text>`, `open <link>` (a VIEW intent), `show`, `quit`.
 */
@RunWith(CynoroTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen: the list form's sheet is taller than Robolectric's default
class AppRunner {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val (command, argument) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            runCatching {
                when (command) {
                    "quit" -> return
                    "tap" -> compose.onNode(hasText(argument) or hasContentDescription(argument)).performClick()
                    "type" -> compose.onNodeWithText(argument.substringBefore('='))
                        .performTextInput(argument.substringAfter('='))
                    "open" -> compose.activity.run {
                        // The launch intent is put back, as ActivityScenario finds its activity by it on quit.
                        val launch = intent
                        InstrumentationRegistry.getInstrumentation()
                            .callActivityOnNewIntent(this, Intent(Intent.ACTION_VIEW, Uri.parse(argument)))
                        intent = launch
                    }
                    "show" -> Unit
                    else -> println("steps: tap <text or icon description> | type <field label>=<text> | open <link> | show | quit")
                }
            }.onFailure { println("error: ${it.message?.lineSequence()?.first()}") }
            show()
        }
    }

    private fun show() {
        // Network answers arrive on other threads: give them a moment before reading the screen.
        repeat(10) { Thread.sleep(100); compose.waitForIdle() }
        println("=== SCREEN ===")
        // A sheet, menu or dialog is a window of its own: every window is printed, the topmost saved.
        val windows = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        windows.fetchSemanticsNodes().forEach { print(it) }
        val bitmap = windows.onLast().captureToImage().asAndroidBitmap()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun print(node: SemanticsNode, indent: String = "") {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()
        val clickable = SemanticsActions.OnClick in node.config
        val shown = listOfNotNull(text, description?.let { "($it)" }, "[tap]".takeIf { clickable })
        if (shown.isNotEmpty()) println(indent + shown.joinToString(" "))
        node.children.forEach { print(it, "$indent  ") }
    }
}
