/*
 * Draws one attachment as a row, and turns byte counts into the short size text such a row shows,
 * rounding to the nearest unit.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.model.AttachmentKind

/**
 * One attachment: an icon for its [kind], the file name and [sizeLabel], and a [trailing] slot.
 * The row takes a tap only when [onOpen] is set.
 */
@Composable
fun AttachmentRow(
    fileName: String,
    kind: AttachmentKind,
    sizeLabel: String,
    onOpen: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) {
    // clickable comes before padding, so the tap area includes the vertical padding. With no
    // onOpen, the empty Modifier adds no click handling.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The when covers every AttachmentKind, so a new kind won't compile until it gets an icon.
        // A null contentDescription leaves the icon unread, and the name carries it.
        Icon(
            imageVector = when (kind) {
                AttachmentKind.IMAGE -> Icons.Outlined.Image
                AttachmentKind.PDF -> Icons.Outlined.PictureAsPdf
                AttachmentKind.DOCUMENT -> Icons.Outlined.Description
            },
            contentDescription = null,
            modifier = Modifier.padding(end = 12.dp),
        )
        // weight(1f) gives the texts all the width left over, which keeps trailing at the end.
        Column(Modifier.weight(1f)) {
            Text(fileName, style = MaterialTheme.typography.bodyLarge)
            Text(
                sizeLabel,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        trailing()
    }
}

/** A file size for people: "512 B", "820 KB", "3.4 MB". */
fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    // Adds half a KB before dividing, to round to the nearest KB. For example, 1536 bytes gives 2
    // KB, and 1048575 bytes still gives 1024 KB.
    bytes < 1024 * 1024 -> "${(bytes + 512) / 1024} KB"
    else -> {
        // Rounds to the nearest tenth of a MB: 3565158 bytes gives 36175868 / 1048576 = 34 tenths,
        // which is shown as "3.4 MB".
        val tenths = (bytes * 10 + 512 * 1024) / (1024 * 1024)
        "${tenths / 10}.${tenths % 10} MB"
    }
}
