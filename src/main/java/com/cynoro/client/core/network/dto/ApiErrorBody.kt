/*
 * Serializable error body: a code, a message and optional details holding any JSON values.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiErrorBody(
    val code: String,
    val message: String,
    val details: Map<String, JsonElement>? = null,
)
