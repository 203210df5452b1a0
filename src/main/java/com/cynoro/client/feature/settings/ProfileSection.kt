/*
 * Renders the Settings profile card in two layers. The first overload gets a ProfileViewModel from
 * Koin, collects its uiState and passes that state plus the view model's photo handlers to the
 * second, stateless overload. The stateless overload lays out the avatar, name, email, a saving
 * spinner, the photo buttons and an optional error line, all from one state snapshot.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.UserAvatar
import org.koin.compose.viewmodel.koinViewModel

/**
 * Account-profile card in Settings: the avatar, the user's own name + email, and
 * buttons to change or remove the profile photo.
 */
@Composable
fun ProfileSection(viewModel: ProfileViewModel = koinViewModel()) {
    // Collection follows the composition's lifecycle, pausing below STARTED by default, so the
    // state is only read while the screen is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    ProfileSection(
        uiState = state,
        onChangePhoto = viewModel::onChangePhoto,
        onRemovePhoto = viewModel::onRemovePhoto,
    )
}

/** Stateless render of the profile card for an already-resolved [ProfileUiState]. */
@Composable
fun ProfileSection(
    uiState: ProfileUiState,
    onChangePhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    // With a null profile the function returns before emitting anything, so the card, including
    // any error text, stays blank until a profile arrives.
    val profile = uiState.profile ?: return
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(
                userId = profile.userId.value,
                name = profile.displayName,
                avatarVersion = profile.avatarVersion,
                size = 56.dp,
                modifier = Modifier.padding(end = 16.dp),
            )
            // Weight 1f gives name and email all leftover width, pushing the spinner to the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = profile.displayName,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = profile.email,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (uiState.isSaving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (uiState.canPickPhoto) {
                // Both buttons are disabled while isSaving is true, so a second change or remove
                // cannot start during a save.
                TextButton(onClick = onChangePhoto, enabled = !uiState.isSaving) {
                    Text("Change photo")
                }
            }
            // Remove appears only when a photo version exists, while Change depends on
            // canPickPhoto, so the row may show both buttons, one, or none.
            if (profile.avatarVersion != null) {
                TextButton(onClick = onRemovePhoto, enabled = !uiState.isSaving) {
                    Text("Remove photo")
                }
            }
        }
        // A null error shows nothing; otherwise the message sits below the buttons in the error
        // colour.
        uiState.error?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
