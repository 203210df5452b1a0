package com.cynoro.client.feature.settings

import kotlinx.serialization.Serializable

/** Type-safe navigation route for the settings screen. */
@Serializable
data object SettingsRoute
