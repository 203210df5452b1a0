/*
 * Serializable request body that carries a name and an emoji icon string.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateListRequestBody(
    val name: String,
    val emojiIcon: String,
)
