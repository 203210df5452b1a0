package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Generic network response body that holds only a message.
 */
@Serializable
internal data class MessageResponseBody(val message: String)
