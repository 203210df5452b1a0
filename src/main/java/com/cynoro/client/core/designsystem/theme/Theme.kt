/*
 * Applies the app's Material 3 theme. CynoroTheme picks light or dark, following the system
 * setting by default, and cynoroColorScheme builds the matching scheme from the seed color, which
 * is combined with the shared shapes and typography.
 */
package com.cynoro.client.core.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamicColorScheme

@Composable
fun CynoroTheme(
    isDarkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Keyed on isDarkTheme, so the palette is regenerated only when dark mode changes, not on
    // every recomposition.
    val colorScheme = remember(isDarkTheme) { cynoroColorScheme(isDarkTheme) }

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = CynoroShapes,
        typography = CynoroTypography,
        content = content,
    )
}

/**
 * Every colour role comes from CynoroSeedColor, so both light and dark schemes change with that one
 * value.
 */
fun cynoroColorScheme(isDark: Boolean): ColorScheme = dynamicColorScheme(
    seedColor = CynoroSeedColor,
    isDark = isDark,
    style = PaletteStyle.TonalSpot,
)
