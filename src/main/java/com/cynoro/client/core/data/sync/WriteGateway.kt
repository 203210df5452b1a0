package com.cynoro.client.core.data.sync

import com.cynoro.client.core.network.ServerClock
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Applies a change to the local cache first, then either sends it directly or hands it to the
 * queue. A direct send that is accepted writes the returned state back into the cache; an
 * unreachable server queues the change, and a refusal is passed on to the [QueueFlusher].
 */
class WriteGateway(
    private val queue: ChangeQueue,
    private val sender: ChangeSender,
    private val cache: CacheWriter,
    private val flusher: QueueFlusher,
    private val clock: ServerClock,
) {
    suspend fun submit(change: Change, holdFor: Duration? = null) {
        val now = clock.now()
        // The cache is updated before any send or enqueue, so the local view reflects the change
        // even when the server is unreachable or refuses it.
        cache.applyLocally(change, now)

        val enqueueHold: Instant? = holdFor?.let { now + it }

        // A held change, or one for an item that already has queued changes, goes through the queue
        // instead of being sent directly.
        if (enqueueHold != null || queue.hasPendingFor(change.todoItemId)) {
            // With a hold, the change stays queued until now plus holdFor; e.g. a 5 second hold at
            // 12:00:00 waits until 12:00:05.
            queue.enqueue(change, now, notBefore = enqueueHold)
            flusher.requestFlush()
            return
        }

        when (val outcome = sender.sendOne(change, now)) {
            is SendOutcome.Accepted -> {
                // Echoed items are marked ownWrite, so the cache can tell the answer to our own
                // edit from other server state.
                outcome.state.todoItems.forEach { cache.storeTodoItem(it, ownWrite = true) }
                outcome.state.subitems.forEach { cache.storeSubitem(it) }
                outcome.state.removedTodoItems.forEach { cache.removeTodoItem(it) }
                outcome.state.removedSubitems.forEach { cache.removeSubitem(it) }
            }
            SendOutcome.Unreachable -> {
                // Queued with no hold, so the next flush may retry it at once.
                queue.enqueue(change, now)
                flusher.requestFlush()
            }
            is SendOutcome.Refused -> flusher.onRefused(change, outcome.code)
        }
    }
}
