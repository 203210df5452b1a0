package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class PendingChangeEntity(
    val seq: Long,
    val todoItemId: String,
    val subitemId: String?,
    val kind: String,
    val fieldKey: String?,
    val payload: String,
    val changedAt: Instant,
    val notBefore: Instant?,
) {
    /**
     * Converts the changedAt and notBefore Instant columns to and from stored strings.
     */
    class Adapter(
        val changedAtAdapter: ColumnAdapter<Instant, String>,
        val notBeforeAdapter: ColumnAdapter<Instant, String>,
    )
}
