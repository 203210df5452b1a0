package com.cynoro.client.core.data.di

import com.cynoro.client.core.data.sync.BackgroundSyncScheduler
import kotlin.time.Duration

/** Does nothing (used when no platform runner is bound). */
internal object NoOpBackgroundSyncScheduler : BackgroundSyncScheduler {
    /**
     * Scheduling is ignored, so queued changes are flushed only while the app is running.
     */
    override fun schedule(after: Duration) = Unit
}
