/*
 * Inline wrapper that keeps subitem ids apart from other String values at compile time.
 */
package com.cynoro.client.core.model

@JvmInline
value class SubitemId(val value: String)
