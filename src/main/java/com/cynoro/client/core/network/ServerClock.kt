package com.cynoro.client.core.network

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HttpHeaders
import io.ktor.http.fromHttpToGmtDate
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

const val CHANGED_AT_HEADER = "Cynoro-Changed-At"

/**
 * Keeps the (server − device) offset, taken from the `Date` header of each
 * response observed via [serverClockPlugin], so [now] is skewed onto the
 * server timeline.
 */
class ServerClock(private val device: Clock = Clock.System) {
    /**
     * Volatile because responses may arrive on different threads; each observation replaces the
     * offset rather than averaging it.
     */
    @Volatile private var offset: Duration = Duration.ZERO

    fun now(): Instant = device.now().plus(offset)

    /**
     * Example: server 12:00:05 and device 12:00:00 give an offset of +5s.
     */
    fun observe(serverTime: Instant) {
        offset = serverTime - device.now()
    }
}

fun serverClockPlugin(clock: ServerClock): ClientPlugin<Unit> =
    createClientPlugin("ServerClock") {
        // A missing or unparseable Date header leaves the previous offset unchanged. The header
        // has one-second precision, so the offset is only accurate to about a second.
        onResponse { response ->
            response.headers[HttpHeaders.Date]
                ?.let { runCatching { it.fromHttpToGmtDate() }.getOrNull() }
                ?.let { clock.observe(Instant.fromEpochMilliseconds(it.timestamp)) }
        }
    }
