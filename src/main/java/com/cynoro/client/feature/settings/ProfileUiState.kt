package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.Profile

/** The profile card: the account (null until loaded), photo support, a save in flight, the last error. */
data class ProfileUiState(
    val profile: Profile? = null,
    val canPickPhoto: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
)
