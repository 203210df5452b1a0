package com.cynoro.client.feature.todoitem.edit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cynoro.client.core.designsystem.component.AttachmentRow
import com.cynoro.client.core.designsystem.component.formatFileSize
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentKind

/**
 * The edit screen's Attachments section.
 *
 * Persisted attachments (`uiState.attachments`) can each be removed: the row's close button
 * opens a confirm dialog before the delete is passed to [AttachmentEditActions]. Draft
 * attachments are removed directly, uploads in progress are listed, and the "Add attachments"
 * button is shown when adding is supported and the limit isn't reached.
 */
@Composable
fun AttachmentsSection(
    uiState: TodoItemEditUiState,
    actions: AttachmentEditActions,
) {
    // The persisted attachment whose delete the user is confirming; null = no dialog open.
    var attachmentPendingDelete by remember { mutableStateOf<Attachment?>(null) }

    Column {
        Text(
            text = "Attachments",
            style = MaterialTheme.typography.labelLarge,
        )

        // Persisted attachments are not deleted on tap; the close button only records which one to
        // confirm, and the dialog below does the delete.
        for (attachment in uiState.attachments) {
            AttachmentRow(
                fileName = attachment.fileName,
                kind = attachment.kind,
                sizeLabel = formatFileSize(attachment.sizeBytes),
                trailing = {
                    IconButton(onClick = { attachmentPendingDelete = attachment }) {
                        Icon(Icons.Outlined.Close, contentDescription = "Delete ${attachment.fileName}")
                    }
                },
            )
        }

        // Draft attachments are removed directly, without a confirm dialog.
        for (draft in uiState.draftAttachments) {
            AttachmentRow(
                fileName = draft.file.name,
                kind = kindOf(draft.file.contentType),
                sizeLabel = formatFileSize(draft.file.sizeBytes),
                trailing = {
                    IconButton(onClick = { actions.onRemoveDraftAttachment(draft.localId) }) {
                        Icon(Icons.Outlined.Close, contentDescription = "Remove ${draft.file.name}")
                    }
                },
            )
        }

        // Files currently uploading.
        for (uploadingName in uiState.uploading) {
            // Uploading entries carry only a name, so the kind is fixed to DOCUMENT and a progress
            // spinner replaces the size and close button.
            AttachmentRow(
                fileName = uploadingName,
                kind = AttachmentKind.DOCUMENT,
                sizeLabel = "Uploading…",
                trailing = {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                },
            )
        }

        Spacer(Modifier.height(4.dp))

        // Where adding attachments isn't supported, explain rather than show a dead button;
        // attachments already on the item stay listed above.
        if (!uiState.attachmentsSupported) {
            Hint("Adding attachments isn't available on this device yet.")
        } else if (uiState.attachmentCount >= Attachment.MAX_PER_TODO_ITEM) {
            Hint("A TodoItem can have at most 5 attachments.")
        } else {
            // Here adding is supported and the count is below the limit, but canAddAttachments can still
            // disable the button, so both conditions apply.
            TextButton(
                onClick = actions::onAddAttachments,
                enabled = uiState.canAddAttachments,
            ) {
                // The icon is decorative beside the "Add attachments" label, so it has no content
                // description of its own.
                Icon(Icons.Outlined.AttachFile, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("Add attachments")
            }
        }
    }

    // Read the state into a local val so the dialog lambdas capture a fixed, non-null attachment;
    // the delegated property can be reset to null before a click runs.
    val pending = attachmentPendingDelete
    if (pending != null) {
        // The dialog sits outside the Column, so opening it does not change the section's layout.
        AlertDialog(
            onDismissRequest = { attachmentPendingDelete = null },
            title = { Text("Delete ${pending.fileName}?") },
            text = { Text("The file is removed from the storage container and from this TodoItem.") },
            confirmButton = {
                TextButton(onClick = {
                    attachmentPendingDelete = null
                    actions.onDeleteAttachment(pending.id)
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { attachmentPendingDelete = null }) { Text("Cancel") }
            },
        )
    }
}

// Map the file's MIME type to an attachment kind: anything image/* is an image,
// application/pdf is a PDF, and everything else (including an unknown type) is a document.
private fun kindOf(contentType: String?): AttachmentKind = when {
    // A missing MIME type falls back to DOCUMENT, the same as any unrecognised type.
    contentType == null -> AttachmentKind.DOCUMENT
    // Any image subtype matches, e.g. "image/png" or "image/jpeg" both give IMAGE.
    contentType.startsWith("image/") -> AttachmentKind.IMAGE
    // Only the exact string "application/pdf" gives PDF; a value with parameters, e.g.
    // "application/pdf; x=y", falls through to DOCUMENT.
    contentType == "application/pdf" -> AttachmentKind.PDF
    else -> AttachmentKind.DOCUMENT
}

@Composable
private fun Hint(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
