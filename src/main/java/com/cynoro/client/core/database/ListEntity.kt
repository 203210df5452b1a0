/*
 * List row whose updatedAt column is stored as text through the Adapter's converter.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class ListEntity(
    val id: String,
    val name: String,
    val emojiIcon: String,
    val updatedAt: Instant,
) {
    public class Adapter(
        public val updatedAtAdapter: ColumnAdapter<Instant, String>,
    )
}
