package com.cynoro.client.core.network.dto

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A stored attachment's metadata; the content is fetched separately.
 */
@Serializable
data class AttachmentResponseBody(
    val id: String,
    val todoItemId: String,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val createdAt: Instant,
)
