/*
 * Serializable result for one change: its index, status, and an optional code that defaults to
 * null.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChangeResultBody(
    val index: Int,
    val status: ChangeStatus,
    val code: String? = null,
)
