/*
 * Draws a ListForm in a modal sheet and keeps no state of its own. Each edit, pick or tap goes out
 * through ListFormActions, and the sheet shows the change only once the caller passes back an
 * updated ListForm.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bottom sheet that creates or edits a List: the name, the emoji, an inline error and the
 * confirm / cancel buttons. Confirm is enabled only while [ListForm.canSubmit].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListFormSheet(
    title: String,
    confirmLabel: String,
    state: ListForm,
    actions: ListFormActions,
) {
    // Swiping the sheet away or tapping outside it calls onDismiss, the same callback that Cancel
    // uses.
    ModalBottomSheet(onDismissRequest = actions.onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the same emojiIcon that EmojiPicker below marks as selected.
                Text(
                    text = state.emojiIcon,
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(end = 12.dp),
                )
                // value is state.name, so typed text appears only after the caller feeds the
                // change back through state.
                OutlinedTextField(
                    value = state.name,
                    onValueChange = actions.onNameChange,
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
            }
            EmojiPicker(selected = state.emojiIcon, onSelect = actions.onEmojiIconChange)
            // Shown only while error is non-null; nothing here clears it.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel only calls onDismiss; it doesn't reset the form.
                TextButton(onClick = actions.onDismiss) { Text("Cancel") }
                // canSubmit is false while submitting, so a second tap during a save is ignored,
                // and a blank name can't be sent.
                Button(onClick = actions.onSubmit, enabled = state.canSubmit) {
                    // While the save runs, the spinner replaces the label, at 18 dp so it fits the
                    // button.
                    if (state.submitting) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(confirmLabel)
                    }
                }
            }
        }
    }
}
