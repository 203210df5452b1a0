package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Modèle réponse réseau pour les préférences utilisateur notables.
 */
@Serializable
data class PreferencesResponseBody(
    val urgencyBalance: Int,
    val urgencyLookAheadDays: Int,
)
