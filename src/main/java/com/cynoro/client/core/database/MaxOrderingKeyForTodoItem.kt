/*
 * Holds a single nullable string key read from one query's result row.
 */
package com.cynoro.client.core.database

data class MaxOrderingKeyForTodoItem(
    val maxKey: String?,
)
