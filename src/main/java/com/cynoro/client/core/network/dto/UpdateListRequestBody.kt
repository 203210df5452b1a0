/*
 * Serializable update body for a list, where every field is optional and defaults to null.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateListRequestBody(
    val orderingKey: String? = null,
    val name: String? = null,
    val emojiIcon: String? = null,
)
