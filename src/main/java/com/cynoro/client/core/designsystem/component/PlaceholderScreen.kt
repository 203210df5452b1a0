/*
 * Centers a single text note in a box that fills the space it is given, with no state or
 * interaction.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Minimal stand-in screen that shows a centered note. */
@Composable
fun PlaceholderScreen(note: String, modifier: Modifier = Modifier) {
    // fillMaxSize is chained after the caller's modifier, so the caller's modifiers come first in
    // the chain.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(note)
    }
}
