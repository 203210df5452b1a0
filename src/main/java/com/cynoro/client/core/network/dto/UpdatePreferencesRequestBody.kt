package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

// Both fields optional; a null field is left out of the encoded body.
@Serializable
data class UpdatePreferencesRequestBody(
    val urgencyBalance: Int? = null,
    val urgencyLookAheadDays: Int? = null,
)
