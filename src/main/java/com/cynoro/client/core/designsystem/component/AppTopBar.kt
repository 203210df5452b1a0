/*
 * Renders a Material 3 top bar with a title, a back arrow shown only when a back callback is
 * given, and an action row that starts with the pending-sync indicator, fed from
 * LocalPendingChanges, followed by the caller's actions.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * TopAppBar is marked experimental in Material 3, so calling it needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
  title: String,
  onBack: (() -> Unit)? = null,
  actions: @Composable RowScope.() -> Unit = {},
) {
  TopAppBar(
    title = { Text(title) },
    navigationIcon = {
      if (onBack != null) {
        // With onBack left null, the navigation slot renders nothing.
        IconButton(onClick = onBack) {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
      }
    },
    actions = {
      PendingSyncIndicator(LocalPendingChanges.current)
      actions()
    },
  )
}
