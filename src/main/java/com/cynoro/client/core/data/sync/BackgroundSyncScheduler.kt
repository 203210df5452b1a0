/*
 * Lets sync code ask for a background sync run after a delay.
 */
package com.cynoro.client.core.data.sync

import kotlin.time.Duration

interface BackgroundSyncScheduler {

    fun schedule(after: Duration)
}
