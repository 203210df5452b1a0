package com.cynoro.client.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * The Cynoro brand seed color. Everything else — light/dark, the tonal roles — is derived
 * from it (Material You). Change this one value to retheme the whole app.
 */
val CynoroSeedColor = Color(0xFF00637C)
