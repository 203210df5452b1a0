package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Modèle réponse générique côté réseau contenant uniquement un message.
 */
@Serializable
internal data class MessageResponseBody(val message: String)
