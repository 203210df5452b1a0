/*
 * Types a list's string id so it is not mixed up with other strings.
 */
package com.cynoro.client.core.model

@JvmInline
value class ListId(
    val value: String,
)
