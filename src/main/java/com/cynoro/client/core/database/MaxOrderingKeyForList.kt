/*
 * Single-column result row; maxKey may be null, so callers must handle that.
 */
package com.cynoro.client.core.database

public data class MaxOrderingKeyForList(
    val maxKey: String?,
)
