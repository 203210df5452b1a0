/*
 * Wraps an attachment's string identifier in its own inline value type.
 */
package com.cynoro.client.core.model

@JvmInline
value class AttachmentId(val value: String)
