/*
 * The result of sending a batch: an outcome for each change, the server state, and whether the
 * server was reachable.
 */
package com.cynoro.client.core.data.sync

data class BatchOutcome(
    val perChange: List<SendOutcome>,
    val state: ServerState,
    val unreachable: Boolean = false,
)
