package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.error.DataError
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Pushes the [ChangeQueue] to the server and settles whatever comes back. */
class QueueFlusher(
    private val queue: ChangeQueue,
    private val sender: ChangeSender,
    private val cache: CacheWriter,
    private val refetcher: Refetcher,
    private val scope: CoroutineScope,
    private val background: BackgroundSyncScheduler,
) : ChangeSync {
    /** Only one flush at a time. */
    private val lock = Mutex()
    /**
     * Spare buffer lets emit return without waiting for slow collectors until eight counts are
     * pending.
     */
    private val _refusals = MutableSharedFlow<Int>(extraBufferCapacity = 8)

    /** Consecutive unreachable flushes; the retry delay doubles each time. */
    private var failedAttempts = 0

    /** The one wake-up waiting to run, if any. */
    private var wakeUp: Job? = null

    override val refusals: Flow<Int> = _refusals.asSharedFlow()

    override fun observePendingCount(): Flow<Int> = queue.observeCount()

    /** Schedules a flush on the flusher's own scope, so it outlives the caller. */
    fun requestFlush() {
        scope.launch { flush() }
    }

    override suspend fun flush(): Result<Unit> = lock.withLock {
        var refused = 0
        var unreachable = false

        var readyBatch = nextBatch()
        // Once a batch comes back unreachable the loop stops and its changes stay queued for the
        // retry.
        while (readyBatch.isNotEmpty() && !unreachable) {
            val outcome = sender.sendBatch(readyBatch)
            unreachable = outcome.unreachable
            // An unreachable batch is never settled, so none of its entries are removed from the
            // queue.
            if (!unreachable) refused += settle(readyBatch, outcome)
            readyBatch = nextBatch()
        }

        // Reapply the changes still queued on top of the cache.
        cache.reapply(queue.all())

        // Report how many changes the server refused.
        if (refused > 0) _refusals.emit(refused)
        scheduleNext(unreachable)

        if (unreachable) {
            Result.failure(DataError.Offline(IllegalStateException("Server unreachable")))
        } else {
            Result.success(Unit)
        }
    }

    /**
     * Reads the queue again each time, so entries removed by settle are not sent twice.
     */
    private suspend fun nextBatch(): List<QueuedChange> = queue.ready().take(BATCH_SIZE)

    /** Forgets a change whose target is gone, otherwise reverts it and reports the refusal. */
    suspend fun onRefused(change: Change, code: String) {
        if (code in Refetcher.GONE_CODES) {
            refetcher.forget(change)
            return
        }
        refetcher.revert(change)
        _refusals.emit(1)
    }

    /** Accepts what was kept and drops what was refused, repairing the cache as it goes. */
    private suspend fun settle(batch: List<QueuedChange>, outcome: BatchOutcome): Int {
        for (item in outcome.state.todoItems) cache.storeTodoItem(item, true)
        for (subitem in outcome.state.subitems) cache.storeSubitem(subitem)

        var refused = 0
        // zip stops at the shorter list, so entries without a per-change result are removed here,
        // never counted or reverted.
        batch.drop(outcome.perChange.size).forEach { queue.remove(it.seq) }
        batch.zip(outcome.perChange).forEach { (entry, result) ->
            queue.remove(entry.seq)
            if (result is SendOutcome.Refused) {
                // Refusals whose target is gone are forgotten and not counted as refusals.
                if (result.code in Refetcher.GONE_CODES) {
                    refetcher.forget(entry.change)
                } else {
                    refetcher.revert(entry.change)
                    refused++
                }
            }
        }

        // Drop the items the server reports as removed.
        outcome.state.removedTodoItems.forEach { cache.removeTodoItem(it) }
        outcome.state.removedSubitems.forEach { cache.removeSubitem(it) }

        // Refetch every list holding a repeating item that came back archived.
        outcome.state.todoItems
            .filter { it.archivedAt != null && it.repeat != null }
            .map { it.listId }
            .distinct()
            .forEach { refetcher.refetchList(it) }
        return refused
    }

    /**
     * Decides when the next push should happen: the backoff retry when the server was
     * unreachable or the next release of a held change, whichever comes first.
     */
    private suspend fun scheduleNext(unreachable: Boolean) {
        // Only one pending wake-up may exist; cancelling first keeps repeated flushes from
        // stacking timers.
        wakeUp?.cancel()

        // Read before the ready check below, so a held change released after the last batch was
        // read is either still waiting here or found ready there, and never left without a wake-up.
        val nextRelease = queue.untilNextRelease()
        // Any reachable flush resets the backoff, so the next outage starts again from the first
        // retry delay; a change released since the last batch goes out at once.
        val retryIn = if (unreachable) backoff(++failedAttempts) else run {
            failedAttempts = 0
            Duration.ZERO.takeIf { queue.ready().isNotEmpty() }
        }
        // With nothing to retry and nothing held, no wake-up or background job is scheduled.
        val nextDue = listOfNotNull(retryIn, nextRelease).minOrNull()
        nextDue ?: return

        background.schedule(nextDue)
        // The wake-up clears itself before flushing, since that flush calls scheduleNext and would
        // otherwise cancel its own running job.
        wakeUp = scope.launch {
            delay(nextDue)
            wakeUp = null
            flush()
        }
    }

    private fun backoff(attempt: Int): Duration =
        (FIRST_RETRY * (1 shl (attempt - 1).coerceAtMost(MAX_DOUBLINGS))).coerceAtMost(MAX_RETRY)

    private companion object {
        const val BATCH_SIZE = 100

        val FIRST_RETRY = 15.seconds
        const val MAX_DOUBLINGS = 6
        val MAX_RETRY = 10.minutes
    }
}
