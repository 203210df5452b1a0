/*
 * Wraps an item's string id in its own type, kept apart from plain strings.
 */
package com.cynoro.client.core.model

import kotlin.jvm.JvmInline

@JvmInline value class TodoItemId(val value: String)
