package com.cynoro.client

import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.CheckBox
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import com.cynoro.client.feature.todoitem.pick
import com.cynoro.client.widget.WidgetHost
import com.cynoro.stubs.TestServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The start command's launcher (README): Robolectric hosts the app as a launcher would start it,
 * CynoroApplication from the manifest, then MainActivity, against the stand-in server. It prints
 * what the screen shows, saves target/screen.png, then reads steps from standard input (README), playing
 * the phone's parts that Robolectric has no screen for: touch, back, pickers, notifications, the widget.
 */
@RunWith(CynoroTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen: the list form's sheet is taller than Robolectric's default
class AppRunner {
    /**
     * This is the only rule: unlike the tests, no stoppingKoinAfter wraps it.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy, so the host is made only once the activity exists.
     */
    private val widget by lazy { WidgetHost(compose.activity.application, 1) }
    /**
     * Set by a bare "widget" step. Until then show() prints no widget section.
     */
    private var widgetPlaced = false
    private val notifications get() =
        shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun run() {
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            // End of input (null) ends the run, as "quit" does.
            val line = input.readLine()?.trim() ?: break
            // Splits at the first space only, so "type Name=Milk and eggs" keeps the whole rest. A
            // lone word gets "" as its argument.
            val (command, argument) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // A failing step prints the first line of its message and the loop goes on.
            // runCatching is inline, so "quit"'s return leaves run() itself.
            runCatching {
                when (command) {
                    "quit" -> return
                    "tap" -> onTopmost(hasText(argument) or hasContentDescription(argument)).run {
                        // performScrollTo needs a scrollable ancestor, so only nodes inside one
                        // are scrolled to first.
                        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
                        performClick()
                    }
                    "tapat" -> argument.split(',').map(String::toFloat).let { (x, y) ->
                        windows().onLast().performTouchInput { click(Offset(x, y)) }
                    }
                    "type" -> onTopmost(hasText(argument.substringBefore('=')))
                        .performTextReplacement(argument.substringAfter('='))
                    "drag" -> compose.onAllNodes(hasText(argument.substringBeforeLast(' '))).fetchSemanticsNodes().map { it.boundsInRoot }.let { rows ->
                        compose.onNode(
                            hasContentDescription("Drag to reorder") and
                                SemanticsMatcher("level with it") { rows.any { row -> it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top } },
                            useUnmergedTree = true,
                        ).dragBy(argument.substringAfterLast(' ').toFloat())
                    }
                    "back" -> Espresso.pressBackUnconditionally()
                    "pick" -> compose.pick(*argument.split(' ').toTypedArray(), dir = File("target/picked").absoluteFile)
                        .let { println("answered ${it.action}") }
                    "open" -> compose.activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(argument)))
                    "notifications" -> notifications.forEach {
                        // A notification without a title or text prints "null" in its place.
                        println("${it.extras.getCharSequence(EXTRA_TITLE)}: ${it.extras.getCharSequence(EXTRA_TEXT)}")
                    }
                    "notification" -> compose.activity.deliver(shadowOf(notifications.first {
                        // The first notification whose text contains the argument. first throws
                        // when none does, and the error is printed. The content intent's saved
                        // Intent is what a tap would deliver.
                        it.extras.getCharSequence(EXTRA_TEXT)?.contains(argument) == true
                    }.contentIntent).savedIntent)
                    "sync" -> compose.runSync()
                    "widget" -> if (argument.isEmpty()) widget.place().also { widgetPlaced = true } else {
                        // "tap check" takes the widget's first checkbox; any other argument names
                        // a row by its text after "tap ". Nothing is delivered when tap returns
                        // null.
                        val row = if (argument == "tap check") widget.views().first { it is CheckBox } else widget.view(argument.removePrefix("tap "))
                        widget.tap(row)?.let(compose.activity::deliver)
                    }
                    "offline" -> TestServer.server.stop()
                    "online" -> TestServer.server.start()
                    "show" -> Unit
                    else -> println(
                        "steps: tap <text or icon description> | tapat <x>,<y> | type <field label>=<text> | drag <text> <dy> | back | pick <file> ... | " +
                            "open <link> | notifications | notification <text> | sync | widget [tap <text>|tap check] | offline | online | show | quit",
                    )
                }
            }.onFailure { println("error: ${it.message?.lineSequence()?.first()}") }
            // Runs after every step, failed ones too.
            show()
        }
    }

    /** Every window, the topmost (a menu, sheet or dialog above the screen) last. */
    private fun windows() = compose.onAllNodes(isRoot(), useUnmergedTree = true)

    /** The node that [matcher] finds in the topmost window that holds one; the last of those, drawn over the others. */
    private fun onTopmost(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Root ids in window order: a node's window is its root's index here.
        val roots = windows().fetchSemanticsNodes().map { it.id }
        val found = compose.onAllNodes(matcher)
        val nodes = found.fetchSemanticsNodes()
        // Each match's window index, found by climbing parents to its root.
        val window = nodes.map { node -> roots.indexOf(generateSequence(node) { it.parent }.last().id) }
        // The highest window index wins, and its last match: e.g. window = [0, 2, 2] picks
        // found[2]. With no match, maxOrNull is null and onNode(matcher) is returned, so the step
        // fails with the test API's own not-found message.
        return found[window.lastIndexOf(window.maxOrNull() ?: return compose.onNode(matcher))]
    }

    private fun show() {
        // Network answers arrive on other threads: give them a moment before reading the screen. The main
        // looper's clock, which Robolectric holds still, moves with it, so that delayed work (Glance's) comes due.
        repeat(10) { Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); compose.waitForIdle() }
        println("=== SCREEN ===")
        // A sheet, menu or dialog is a window of its own: every window is printed, the topmost saved.
        windows().fetchSemanticsNodes().forEach { print(it) }
        // Only the topmost window is captured.
        val bitmap = windows().onLast().captureToImage().asAndroidBitmap()
        // PNG is lossless; the quality argument has no effect on it.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // What the app hands to other apps (an attachment to view) has no screen here: it is printed.
        generateSequence { shadowOf(compose.activity.application).nextStartedActivity }.forEach { println("=== STARTED === $it") }
        if (widgetPlaced) println("=== WIDGET ===\n" + widget.texts().joinToString("\n"))
    }

    /** A node's text or description, a switch's or checkbox's state, a slider's value, and where to tap it (tapat). */
    private fun print(node: SemanticsNode, indent: String = "") {
        // Text wins over editable text. A field's content is shown in brackets.
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()
        val state = node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { "[${it.name.lowercase()}]" }
            ?: node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { "[value ${it.current}]" }
        val clickable = SemanticsActions.OnClick in node.config
        // The centre in root pixels: bounds 0..100 by 40..88 give "@50,64".
        val at = node.boundsInRoot.center.let { "@${it.x.roundToInt()},${it.y.roundToInt()}" }
        // Coordinates are shown only for clickable or stateful nodes. A node with nothing to show
        // is skipped, but its children are still printed, two spaces deeper per level.
        val shown = listOfNotNull(text, description?.let { "($it)" }, state, "[tap]".takeIf { clickable }, at.takeIf { clickable || state != null })
        if (shown.isNotEmpty()) println(indent + shown.joinToString(" "))
        node.children.forEach { print(it, "$indent  ") }
    }
}
