package com.cynoro.client

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cynoro.client.core.data.di.ApplicationScope
import com.cynoro.client.notification.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.shadows.ShadowLooper

/**
 * Stops Koin, which closes the database, once the app-wide scope's work (a flush's cache writes, the notification
 * runtime's syncs) has ended: cut off by the close, a transaction would keep the lock, and reads and writes after it
 * would fail.
 */
fun stopApp() {
    // Cancelling and joining the app scope's job waits for every child coroutine to end before
    // Koin closes the database. getOrNull skips this when no graph is running, so a second call
    // only stops Koin again.
    GlobalContext.getOrNull()?.let { runBlocking { it.get<CoroutineScope>(ApplicationScope).coroutineContext.job.cancelAndJoin() } }
    stopKoin()
}

/** Stops the app ([stopApp]) after the test; as the outer rule, once the activity is gone: the screens read the database until then. */
class KoinStop : ExternalResource() {
    override fun after() = stopApp()
}

/**
 * Stops the app ([stopApp]) only after [compose] has closed the activity and left its test scope, so
 * background work still running can't fail the test on a closed database.
 */
fun stoppingKoinAfter(compose: TestRule): RuleChain = RuleChain.outerRule(KoinStop()).around(compose)

/**
 * Hands [intent] (a link, a notification's or the widget's tap) to the running MainActivity, as Android
 * does to a singleTop activity on top. The launch intent is put back, as ActivityScenario finds its activity by it.
 */
fun Activity.deliver(intent: Intent) {
    val launch = this.intent
    // onNewIntent may replace the activity's intent through setIntent, so the launch intent saved
    // above is put back after it.
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(this, intent)
    this.intent = launch
}

/** The background sync, as WorkManager runs SyncWorker when it falls due; waits, running the main looper, until it ends. */
fun AndroidComposeTestRule<*, *>.runSync() {
    val work = OneTimeWorkRequest.from(SyncWorker::class.java)
    val workManager = WorkManager.getInstance(activity.application)
    workManager.enqueue(work)
    // Robolectric runs the main looper only when told to. Idling it on every poll lets the
    // worker's main-thread work proceed. waitUntil throws after 10 s.
    waitUntil(10_000) { ShadowLooper.idleMainLooper(); workManager.getWorkInfoById(work.id).get()?.state?.isFinished == true }
}

/** A finger on this node (a "Drag to reorder" handle), moved [dy] pixels in ten steps (negative is up), then lifted. */
fun SemanticsNodeInteraction.dragBy(dy: Float) = performTouchInput {
    down(center)
    // dy is split into ten equal moves, e.g. -300 gives ten 30-pixel steps up. The reorder gesture
    // sees each position in between, not one jump.
    repeat(10) { moveBy(Offset(0f, dy / 10)) }
    up()
}
