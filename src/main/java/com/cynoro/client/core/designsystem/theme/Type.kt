package com.cynoro.client.core.designsystem.theme

import androidx.compose.material3.Typography

/** Material's default type scale in the platform's fonts; the app ships no font files. */
val CynoroTypography = Typography()
