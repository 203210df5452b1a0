package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Network response body for the user's preferences.
 */
@Serializable
data class PreferencesResponseBody(
    val urgencyBalance: Int,
    val urgencyLookAheadDays: Int,
)
