/*
 * Supplies the fixed text labels drawn inside the invitation accept and decline buttons.
 */
package com.cynoro.client.feature.lists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button contents used by the invitations section.
 */
internal val acceptButtonContent: @Composable RowScope.() -> Unit = {
    Text("Accept")
}

/**
 * Renders only the label; it handles no clicks.
 */
internal val declineButtonContent: @Composable RowScope.() -> Unit = {
    Text("Decline")
}
